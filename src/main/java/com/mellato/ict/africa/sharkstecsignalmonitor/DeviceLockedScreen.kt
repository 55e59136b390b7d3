/*
 * Shows a full-screen notice for an account that is active on another device. It holds no state of
 * its own and offers three buttons. Each button only calls the callback the caller supplies:
 * restarting the session here, clearing and resetting, or signing out.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DeviceLockedScreen(
    onSignOut: () -> Unit,
    onClearAndReset: () -> Unit,
    onRestartApp: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Device locked", style = MaterialTheme.typography.headlineSmall)
            Text("This account is active on another device. Restart the session to use it on this device instead.")
            // The restart action is the one filled button, so it stands out against the two
            // outlined ones below it.
            Button(onClick = onRestartApp) { Text("Restart session on this device") }
            OutlinedButton(onClick = onClearAndReset) { Text("Clear and reset") }
            OutlinedButton(onClick = onSignOut) { Text("Sign out") }
        }
    }
}
