/*
 * Shows a centred form where the user types a service address and confirms it. The field starts
 * from the given address or the configured default. The trimmed text is passed to the caller's
 * callback, which decides what connecting does.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dradatro.sitebridge.AppConfig

@Composable
fun ConnectScreen(
    initialAddress: String,
    onConnect: (String) -> Unit,
) {
    // remember keeps the typed text across recompositions, and initialAddress is read only on the
    // first composition, so a later change to the argument does not reset the field. A blank or
    // whitespace-only initial address falls back to AppConfig.DEFAULT_SERVER.
    var address by remember { mutableStateOf(initialAddress.ifBlank { AppConfig.DEFAULT_SERVER }) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050816))
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Site Bridge", color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Text("Connect to the site service", color = MutedText, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(28.dp))
        // Every keystroke is written back into address, so the button's enabled state and the
        // value sent always match the text shown.
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = { Text("Service address") },
            placeholder = { Text("http://host:port") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = { onConnect(address.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = address.isNotBlank(),
        ) { Text("Connect") }
    }
}
