package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks before the app closes on back.
 */
@Composable
fun ExitConfirmationDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside or pressing back calls onCancel, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Exit") },
        text = { Text("Do you want to exit the app?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Exit") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } }
    )
}
