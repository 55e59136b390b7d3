/*
 * Writes log retention days, then walk test step size, into the app's user preferences.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

private suspend fun saveWalkTestPreferences(
    activity: MainActivity,
    days: Int,
    size: Float,
) {
    (activity.application as SignalMonitorApp).userPrefs.setLogRetention(days)
    (activity.application as SignalMonitorApp).userPrefs.setWalkTestStepSize(size)
}
