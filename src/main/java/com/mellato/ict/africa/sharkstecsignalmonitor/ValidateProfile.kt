package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.syncProfileInBackground(
    userId: String,
    subscriptionStatus: MutableState<String?>,
    isSyncingProfile: MutableState<Boolean>
) {
    val activity = this
    // Profile sync finishes before subscription sync starts; only its result, not the subscription
    // sync, feeds subscriptionStatus.
    val remoteStatus = activity.authViewModel.syncProfile(userId)

    activity.subscriptionViewModel.syncSubscriptionStatus(userId)

    // Apply the synced status and hide the sync indicator on the main thread
    withContext(Dispatchers.Main) {
        finishProfileValidation(remoteStatus, subscriptionStatus, isSyncingProfile)
    }
}
