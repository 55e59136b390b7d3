/*
 * Displays fixed terms of use in an alert dialog with no state of its own. The Close button and
 * any dismiss request, such as back or a tap outside, both call onDismiss, so the caller alone
 * decides when the dialog leaves the screen.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shows the terms of use; Close dismisses it.
 */
@Composable
fun TermsAndConditionsDialog(onDismiss: () -> Unit) {
    // The body text scrolls vertically, so terms taller than the dialog's body space can still be
    // read.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Terms & Conditions") },
        text = {
            Text(
                "Signal readings, tower positions and hardware recommendations are estimates from the " +
                    "phone's radios and public data; they guide an installation and do not guarantee coverage.\n\n" +
                    "You are responsible for installing boosters within your country's regulations and the " +
                    "operator's rules. Band compliance warnings are a guide only.\n\n" +
                    "Survey data and photos you save are stored on this device and synced to your account.\n\n" +
                    "A subscription gives full access after the 7-day trial; it renews until cancelled.",
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
