/*
 * Shows a non-dismissable update prompt for the given UpdateInfo, with a single Install button. A
 * remembered downloading flag turns on at the first tap, which disables the button and adds a
 * progress line, while onInstall starts the work and the caller decides when to remove the dialog.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Offers a newer version; Install starts the download once and the caller closes the dialog.
 */
@Composable
fun UpdateDialog(updateInfo: UpdateInfo, onInstall: () -> Unit) {
    // The flag lives only while this dialog stays in composition, so a dialog that is removed and
    // shown again starts with it false.
    var downloading by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Update available") },
        text = {
            Column {
                Text("Version ${updateInfo.versionName} (${updateInfo.versionCode})")
                // Notes that are blank, including whitespace only, are skipped instead of being
                // shown as an empty line.
                if (updateInfo.releaseNotes.isNotBlank()) Text(updateInfo.releaseNotes)
                if (downloading) Text("Downloading…")
            }
        },
        confirmButton = {
            TextButton(onClick = { downloading = true; onInstall() }, enabled = !downloading) { Text("Install") }
        }
    )
}
