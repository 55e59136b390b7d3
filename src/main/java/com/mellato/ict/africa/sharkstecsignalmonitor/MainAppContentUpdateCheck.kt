package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState

/**
 * Checks for app updates by calling [AppUpdateManager.checkForUpdates].
 * Stores the result in [updateInfo].
 */
suspend fun mainAppContentUpdateCheck(
    updateManager: AppUpdateManager,
    updateInfo: MutableState<UpdateInfo?>,
) {
    // A null result overwrites any earlier value, clearing a previously found update.
    updateInfo.value = updateManager.checkForUpdates()
}
