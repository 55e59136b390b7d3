/*
 * Replaces the displayed subscription status with the value returned by the auth view model's
 * session override.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.overrideSubscriptionSession(
    subscriptionStatus: MutableState<String?>
) {
    subscriptionStatus.value = authViewModel.overrideSession()
}
