/*
 * Delegates to the manager's network helper for the given subscription id.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal suspend fun requestNetwork(
    manager: Sim2SpeedTestManager,
    subId: Int,
) = manager.networkHelper.requestSimNetwork(subId)
