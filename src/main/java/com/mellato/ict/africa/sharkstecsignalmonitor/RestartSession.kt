package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The device-locked screen's restart: this device takes the session over and the gate follows the new status.
 */
fun restartSession(scope: CoroutineScope, activity: MainActivity, subscriptionStatus: MutableState<String?>) {
    scope.launch { activity.overrideSubscriptionSession(subscriptionStatus) }
}
