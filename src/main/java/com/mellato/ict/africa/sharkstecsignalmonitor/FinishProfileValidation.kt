/*
 * Applies a profile check's result to Compose state, clears the syncing flag and logs the final
 * status.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import androidx.compose.runtime.MutableState

fun finishProfileValidation(
    remoteStatus: String?,
    subscriptionStatus: MutableState<String?>,
    isSyncingProfile: MutableState<Boolean>
) {
    // A null remote status leaves the earlier status in place.
    if (remoteStatus != null) {
        subscriptionStatus.value = remoteStatus
    }
    isSyncingProfile.value = false
    Log.d("MainActivity", "Background profile validation complete. Status: ${subscriptionStatus.value}")
}
