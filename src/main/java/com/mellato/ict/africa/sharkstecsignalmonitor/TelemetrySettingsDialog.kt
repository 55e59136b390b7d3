/*
 * Shows an alert dialog with two text fields for log retention in days and walk-test step size in
 * metres, seeded from the current values. The raw text lives in remembered state and is parsed
 * again on every recomposition, so field errors and the Save button follow each keystroke. Save
 * passes only the two parsed numbers to onSave and does not call onDismiss itself.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Edits the log retention (days) and the walk-test step size; Save is enabled while both parse.
 */
@Composable
fun TelemetrySettingsDialog(
    currentLogRetention: Int,
    currentStepSize: Float,
    onDismiss: () -> Unit,
    onSave: (Int, Float) -> Unit
) {
    // Unkeyed remember keeps the first text, so new current values passed in while the dialog is
    // open do not reset the fields.
    var retention by remember { mutableStateOf(currentLogRetention.toString()) }
    var stepSize by remember { mutableStateOf(currentStepSize.toString()) }
    // Trimmed, so " 30 " gives 30; blank or "3.5" gives null, which marks the field and disables
    // Save, making the later !! safe.
    val retentionValue = retention.trim().toIntOrNull()
    // Accepts forms such as "2.5" or "1e2"; a comma decimal like "2,5" gives null.
    val stepValue = stepSize.trim().toFloatOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Telemetry Settings") },
        text = {
            Column {
                OutlinedTextField(
                    value = retention, onValueChange = { retention = it }, label = { Text("Log retention (days)") },
                    singleLine = true, isError = retentionValue == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = stepSize, onValueChange = { stepSize = it }, label = { Text("Walk-test step size (m)") },
                    singleLine = true, isError = stepValue == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(retentionValue!!, stepValue!!) },
                enabled = retentionValue != null && stepValue != null
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
