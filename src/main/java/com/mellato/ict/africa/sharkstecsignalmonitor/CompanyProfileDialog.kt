/*
 * Edits the company and technician names in a dialog. Both fields start from the given values, and
 * edits stay in local state until Save. Save trims both values and passes them to onSave, while
 * Cancel or dismissing drops them.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Edits the company and technician names shown on the title bar and in reports; Save hands both
 * to onSave.
 */
@Composable
fun CompanyProfileDialog(
    initialCompanyName: String,
    initialTechName: String,
    userEmail: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // remember has no key, so these are seeded only when the dialog first composes; if the initial
    // values change while it is shown, the fields keep their text.
    var companyName by remember { mutableStateOf(initialCompanyName) }
    var techName by remember { mutableStateOf(initialTechName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Company Profile") },
        text = {
            Column {
                // The account line is left out when userEmail is empty.
                if (userEmail.isNotEmpty()) Text("Account: $userEmail")
                // The typed text is kept untrimmed here; trimming happens only when Save is
                // pressed.
                OutlinedTextField(value = companyName, onValueChange = { companyName = it }, label = { Text("Company Name") }, singleLine = true)
                OutlinedTextField(value = techName, onValueChange = { techName = it }, label = { Text("Technician Name") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(companyName.trim(), techName.trim()) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
