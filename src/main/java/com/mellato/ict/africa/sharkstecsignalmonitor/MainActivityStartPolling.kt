package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.startPollingBlock(activity: MainActivity) {
    // Signal polling loop
    launch {
        while (isActive) {
            // Checked on every pass, so disabling location pauses updates without ending the loop.
            if (activity.isLocationEnabled.value) {
                activity.updateSignalData()
            }
            // The delay still runs on skipped passes, so updates resume within 3 s of re-enabling.
            delay(3000L)
        }
    }


    // Tower polling loop
    launch {
        while (isActive) {
            if (activity.isLocationEnabled.value) {
                activity.updateTowerData()
            }
            delay(10000L)
        }
    }

    // Device location polling loop
    launch {
        while (isActive) {
            if (activity.isLocationEnabled.value) {
                activity.updateDeviceLocation()
            }
            delay(5000L)
        }
    }

    // Keep the signal listeners registered until the scope is cancelled,
    // then remove them.
    try {
        // Registration sits inside try, so unregistering runs even if registration throws.
        activity.registerSignalListeners()
        // Suspends until the scope is cancelled, which also stops the three loops.
        awaitCancellation()
    } finally {
        activity.unregisterSignalListeners()
    }
}
