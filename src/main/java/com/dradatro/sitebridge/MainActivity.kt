/*
 * Hosts the Compose UI and shows one of three screens based on view-model state. The connect
 * screen appears when no server is configured or connect mode is on. Otherwise a logged-in user
 * sees the app screen, and everyone else sees the login screen.
 */
package com.dradatro.sitebridge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradatro.sitebridge.ui.AppScreen
import com.dradatro.sitebridge.ui.ConnectScreen
import com.dradatro.sitebridge.ui.LoginScreen
import com.dradatro.sitebridge.ui.theme.SiteBridgeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SiteBridgeTheme {
                val vm: MainViewModel = viewModel()
                // Collecting the flows as state means that login or connect-mode changes recompose
                // this block and switch the screen.
                val loggedIn by vm.isLoggedIn.collectAsState()
                val connectMode by vm.connectMode.collectAsState()

                when {
                    // Connect mode comes first, so even a configured, logged-in user sees the
                    // connect screen while it is true.
                    !vm.isConfigured() || connectMode -> {
                        ConnectScreen(
                            vm.serverAddress.value,
                            { vm.saveAddress(it) },
                        )
                    }
                    loggedIn -> AppScreen(vm)
                    else -> LoginScreen(vm)
                }
            }
        }
    }
}
