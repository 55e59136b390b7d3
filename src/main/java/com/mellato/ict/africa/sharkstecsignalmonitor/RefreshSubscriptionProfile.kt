/*
 * Syncs the profile for the given user and publishes the returned status. A null id does nothing.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.refreshSubscriptionProfile(
    userId: String?,
    subscriptionStatus: MutableState<String?>
) {
    userId?.let { uid ->
        subscriptionStatus.value = authViewModel.syncProfile(uid)
    }
}
