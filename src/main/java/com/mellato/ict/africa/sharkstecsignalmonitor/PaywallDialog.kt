package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Shown when a locked tab is opened without access; Upgrade leads to the subscription screen.
 */
@Composable
fun PaywallDialog(onDismiss: () -> Unit, onUpgrade: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pro feature") },
        text = { Text("Your trial has ended. Subscribe to use readings, alignment, maps, surveys, speed tests and raw data.") },
        confirmButton = { TextButton(onClick = onUpgrade) { Text("Upgrade") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } }
    )
}
