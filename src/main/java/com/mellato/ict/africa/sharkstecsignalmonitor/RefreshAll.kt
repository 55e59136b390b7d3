/*
 * Refreshes the activity's signal, tower and device-location data, one after another.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal suspend fun refreshAll(activity: MainActivity) {
    activity.updateSignalData()
    activity.updateTowerData()
    activity.updateDeviceLocation()
}
