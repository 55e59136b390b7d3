/*
 * Bundles a suggested booster model and its antennas with the reasoning text.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class RecommendedHardware(
    val boosterModel: String,
    val donorAntenna: String,
    val indoorAntenna: String,
    val reasoning: String
)
