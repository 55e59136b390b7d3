/*
 * Restores a user's subscription status from cached preferences into the UI state. It then
 * launches a background profile sync on the IO dispatcher without waiting for that sync to finish.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun MainActivity.loadSubscriptionState(
    scope: CoroutineScope,
    userId: String?,
    subscriptionStatus: MutableState<String?>,
    isSyncingProfile: MutableState<Boolean>
) {
    // With no user id, nothing is stored, published or synced.
    if (userId == null) return

    val userPrefs = (application as SignalMonitorApp).userPrefs
    userPrefs.setUserId(userId)
    sessionViewModel.setUserId(userId)
    val cachedStatus = userPrefs.subscriptionStatus.first()
    val isProLocal = userPrefs.isProUser.first()
    val hasOverrideLocal = userPrefs.hasOverride.first()
    val trialEndsAtLocal = userPrefs.trialEndsAt.first()

    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    val now = Date()
    // A missing or unparsable trial end counts as no active trial. The timestamp is read in the
    // device's default time zone.
    val trialActiveLocal = try {
        val trialEnd = trialEndsAtLocal?.let { sdf.parse(it) }
        trialEnd != null && trialEnd.after(now)
    } catch (e: Exception) {
        false
    }

    // A missing or inactive stored status is derived from the locally cached flags
    val effectiveCachedStatus = when {
        cachedStatus.isNullOrBlank() || cachedStatus == "inactive" -> {
            // Example: a stored "inactive" with no pro or override flag and a trial ending
            // tomorrow gives "trial". With no active trial, the status stays "inactive".
            when {
                isProLocal || hasOverrideLocal -> "active"
                trialActiveLocal -> "trial"
                !cachedStatus.isNullOrBlank() -> cachedStatus
                else -> null
            }
        }

        else -> cachedStatus
    }

    // When no status can be derived, both UI states keep their current values.
    if (!effectiveCachedStatus.isNullOrBlank()) {
        subscriptionStatus.value = effectiveCachedStatus
        isSyncingProfile.value = false
    }

    scope.launch(Dispatchers.IO) {
        syncProfileInBackground(
            userId = userId,
            subscriptionStatus = subscriptionStatus,
            isSyncingProfile = isSyncingProfile
        )
    }
}
