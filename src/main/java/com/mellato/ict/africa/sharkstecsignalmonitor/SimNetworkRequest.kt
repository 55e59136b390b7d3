/*
 * Gets an HTTP client and network callback for one SIM subscription from the manager's network
 * helper, or null.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.net.ConnectivityManager
import okhttp3.OkHttpClient

internal suspend fun requestSimNetworkForSub(
    manager: Sim1SpeedTestManager,
    subId: Int
): Pair<OkHttpClient, ConnectivityManager.NetworkCallback>? {
    return manager.networkHelper.requestSimNetwork(subId)
}
