/*
 * Shows a full-screen screen after sign-up, asking the user to confirm the given e-mail address.
 * It keeps no state of its own. Its three buttons only call the caller's callbacks: back to login,
 * resend the e-mail, or dismiss.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EmailConfirmationScreen(
    email: String,
    onResendEmail: () -> Unit,
    onBackToLogin: () -> Unit,
    onDismiss: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Confirm your e-mail", style = MaterialTheme.typography.headlineSmall)
            // The address is shown exactly as passed in; an empty string leaves a gap in the
            // sentence.
            Text("We sent a confirmation link to $email. Open it, then come back to sign in.")
            // The primary action returns to login; this screen doesn't check whether the address
            // was actually confirmed.
            Button(onClick = onBackToLogin) { Text("I have confirmed - back to login") }
            // Resending is left entirely to onResendEmail; nothing here limits how often it can be
            // pressed.
            OutlinedButton(onClick = onResendEmail) { Text("Resend e-mail") }
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}
