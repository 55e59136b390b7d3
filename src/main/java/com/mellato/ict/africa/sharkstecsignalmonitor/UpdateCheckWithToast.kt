package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * Checks for updates and shows a toast if the app is already up to date.
 */
suspend fun updateCheckWithToast(
    updateManager: AppUpdateManager,
    context: Context,
    updateInfo: MutableState<UpdateInfo?>,
) {
    val info = updateManager.checkForUpdates()
    // A null result means no update: the toast is shown and the earlier updateInfo value is kept.
    if (info != null) {
        updateInfo.value = info
    } else {
        Toast.makeText(context, "App is up to date", Toast.LENGTH_SHORT).show()
    }
}
