/*
 * Shows the sign-in and sign-up form bound to AuthViewModel's state. The text fields write
 * straight into the view model's email, password, company and technician values. A local isSignUp
 * flag picks which fields show and whether the button calls signUp or signIn. While loading, the
 * button is swapped for a spinner. When the view model flags a device conflict, a dialog is drawn
 * over the form that can launch overrideSession from the screen's coroutine scope.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    // The mode lives only in this composition, not in the view model, so it starts again in
    // sign-in mode whenever the screen re-enters composition.
    var isSignUp by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read once per composition; it decides below whether the submit button or the spinner is
    // shown.
    val isLoading = viewModel.isLoading.value

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("MELLATO MONITOR", style = MaterialTheme.typography.headlineMedium)
            Text(if (isSignUp) "Create an account" else "Sign in to your account")
            // Each keystroke is written directly to the view model, so the form keeps no copy of
            // its own.
            OutlinedTextField(
                value = viewModel.email.value,
                onValueChange = { viewModel.email.value = it },
                label = { Text("E-mail") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = viewModel.password.value,
                onValueChange = { viewModel.password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // The company and technician fields appear only in sign-up mode; their values stay in
            // the view model after switching back to sign-in.
            if (isSignUp) {
                OutlinedTextField(
                    value = viewModel.companyName.value,
                    onValueChange = { viewModel.companyName.value = it },
                    label = { Text("Company name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = viewModel.techName.value,
                    onValueChange = { viewModel.techName.value = it },
                    label = { Text("Technician name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Any non-null error from the view model is shown here in the theme's error colour.
            viewModel.error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Replacing the button while loading means a second submit can't be started from this
            // screen until loading ends.
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = { if (isSignUp) viewModel.signUp() else viewModel.signIn() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (isSignUp) "Sign up" else "Sign in") }
            }
            // Switching mode clears the error so that a message from one mode isn't shown in the
            // other; the typed fields are kept.
            TextButton(onClick = { isSignUp = !isSignUp; viewModel.error.value = null }) {
                Text(if (isSignUp) "Have an account? Sign in" else "No account? Sign up")
            }
        }
    }

    // Drawn outside the Surface, so it overlays the form whenever the flag is set. Dismissing and
    // Cancel clear the flag. The confirm button only launches overrideSession and doesn't clear
    // the flag itself. A null device name is shown as "another device".
    if (viewModel.showDeviceConflictDialog.value) {
        AlertDialog(
            onDismissRequest = { viewModel.showDeviceConflictDialog.value = false },
            title = { Text("Account active on another device") },
            text = { Text("This account is in use on ${viewModel.conflictingDeviceName.value ?: "another device"}. Use it on this device instead?") },
            confirmButton = {
                TextButton(onClick = { scope.launch { viewModel.overrideSession() } }) { Text("Use this device") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.showDeviceConflictDialog.value = false }) { Text("Cancel") }
            }
        )
    }
}
