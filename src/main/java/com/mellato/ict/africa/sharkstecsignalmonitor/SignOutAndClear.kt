package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The device-locked screen's clear and reset: the survey session held on this device is reset, the verdict
 * cleared and the user signed out (which also clears the stored user data).
 */
fun signOutAndClear(scope: CoroutineScope, userId: String?, activity: MainActivity, subscriptionStatus: MutableState<String?>) {
    scope.launch {
        Log.d("MainActivity", "Clearing the local session of $userId")
        activity.sessionViewModel.resetSession()
        subscriptionStatus.value = null
        activity.authViewModel.signOut()
    }
}
