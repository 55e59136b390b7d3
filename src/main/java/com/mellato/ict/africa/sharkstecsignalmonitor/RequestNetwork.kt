package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Returns whatever requestSimNetwork gives for subId; nothing is checked here.
 */
private suspend fun requestNetwork(
    manager: Sim2SpeedTestManager,
    subId: Int,
) = manager.networkHelper.requestSimNetwork(subId)
