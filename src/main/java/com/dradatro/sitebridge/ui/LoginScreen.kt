package com.dradatro.sitebridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dradatro.sitebridge.MainViewModel

@Composable
fun LoginScreen(vm: MainViewModel) {
    val loading by vm.loading.collectAsState()
    val error by vm.loginError.collectAsState()
    val trace by vm.loginTrace.collectAsState()
    val address by vm.serverAddress.collectAsState()
    var registering by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050816))
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Site Bridge", color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Text(if (registering) "Register a site account" else "Sign in to your site", color = MutedText)
        OutlinedTextField(
            value = account,
            onValueChange = { account = it },
            label = { Text(if (registering) "Username" else "Account") },
            placeholder = { if (!registering) Text("Username or email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (registering) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { if (registering) vm.register(account, email, password) else vm.login(account, password) },
            enabled = !loading && account.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (registering) "Register" else "Log in") }
        TextButton(onClick = { registering = !registering }) {
            Text(if (registering) "I have an account: log in" else "New here? Register")
        }
        if (loading) CircularProgressIndicator()
        error?.let { Text(it, color = ErrorText) }
        if (trace.isNotBlank()) {
            Text(trace, color = MutedText, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
        }
        TextButton(onClick = { vm.openConnect() }) { Text("Service: $address") }
    }
}
