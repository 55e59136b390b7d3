/*
 * Serializable record of one interface's download and upload speeds, ping, jitter and a before
 * flag.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

@Serializable
data class SpeedTestPayload(
    val interfaceName: String,
    val downloadSpeed: Float,
    val uploadSpeed: Float,
    val ping: Int,
    val jitter: Int,
    val isBefore: Boolean
)
