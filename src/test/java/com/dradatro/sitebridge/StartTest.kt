package com.dradatro.sitebridge

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginAndSavesTheAddressGivenOnTheConnectScreen() {
        rule.onNodeWithText("Log in").assertExists()
        rule.onNodeWithText("Service: ${AppConfig.DEFAULT_SERVER}").performClick()
        rule.onNodeWithText("Connect to the site service").assertExists()
        rule.onNodeWithText(AppConfig.DEFAULT_SERVER).performTextReplacement(" http://127.0.0.1:8099/ ")
        rule.onNodeWithText("Connect").performClick()

        rule.onNodeWithText("Log in").assertExists()
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        assertEquals("http://127.0.0.1:8099", vm.serverAddress.value)
        val prefs = rule.activity.getSharedPreferences("site_bridge", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:8099", prefs.getString("server_address", null))
    }
}
