package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Cellular network metrics used for booster recommendations.
 */
data class RecommendationMetrics(
    val connectedBands: List<String>,
    val rsrp: Int,       // RSRP in dBm
    val sinr: Int,       // SINR in dB
    val rat: String
)
