/*
 * Shows two switches whose state lives inside the dialog, seeded from the given flags. Nothing
 * leaves the dialog until Save passes both values to onConfirm; Cancel or dismissing drops the
 * edits.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Turns the readings of SIM 1 and SIM 2 on or off; the choice is handed to onConfirm on Save.
 */
@Composable
fun SimSettingsDialog(
    sim1Enabled: Boolean,
    sim2Enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Boolean, Boolean) -> Unit
) {
    // remember keeps the first values, so new sim1Enabled or sim2Enabled arguments while the
    // dialog is shown do not reset the switches.
    var s1 by remember { mutableStateOf(sim1Enabled) }
    var s2 by remember { mutableStateOf(sim2Enabled) }
    // Save calls only onConfirm, not onDismiss, so closing the dialog after Save is up to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("SIM Settings") },
        text = {
            Column {
                SimSwitchRow("SIM 1", s1) { s1 = it }
                SimSwitchRow("SIM 2", s2) { s2 = it }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(s1, s2) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun SimSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all remaining width, which pushes the switch to the right edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
