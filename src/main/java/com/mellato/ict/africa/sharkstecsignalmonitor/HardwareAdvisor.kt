/*
 * Maps the latest measurement strings to one of five fixed hardware kits. The rules are checked in
 * order and the first match wins: a 5G RAT, then RSRP below -115, then RSRP below -100 on a listed
 * low band, then RSSNR below 5, and otherwise the urban kit. Missing or non-numeric values fall
 * back to defaults that lead toward the weak-signal rules.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

object HardwareAdvisor {

    /**
     * Analyzes the latest cellular measurements to recommend a hardware kit.
     */
    fun getRecommendation(metrics: Map<String, String>): RecommendedHardware {
        // A missing or non-numeric RSRP becomes -140, which is below -115. So a non-5G reading
        // without RSRP always gets the rural kit.
        val rsrp = metrics["RSRP"]?.toFloatOrNull() ?: -140f
        // A missing RSSNR becomes 0, which is under the threshold of 5.
        val sinr = metrics["RSSNR"]?.toFloatOrNull() ?: 0f
        // The default "-" is none of the band numbers, so it never matches the low-frequency
        // branch.
        val band = metrics["Band"] ?: "-"
        // Only the exact string "5G" counts; any other RAT value, or none, falls through to the
        // signal rules.
        val is5G = metrics["RAT"] == "5G"

        // Order decides overlaps. RAT "5G" with RSRP -130 gets the 5G kit, and RSRP -120 with
        // RSSNR 2 gets the rural kit, not the interference kit.
        return when {
            // High frequency 5G detection
            is5G -> {
                RecommendedHardware(
                    boosterModel = "Mellato G-Pro 5G Ultra",
                    donorAntenna = "Mellato Parabolic Grid (5G Optimized)",
                    indoorAntenna = "Mellato Ultra-Slim Ceiling Domes",
                    reasoning = "5G signal detected. Requires high-frequency linear amplification and low-PIM antennas."
                )
            }
            // Extreme weak signal (Rural/Remote)
            rsrp < -115 -> {
                RecommendedHardware(
                    boosterModel = "Mellato Rural-Max X8",
                    donorAntenna = "Mellato 18dBi High-Gain Yagi",
                    indoorAntenna = "Mellato Wall-Mount Panels",
                    reasoning = "Critical signal levels. High-gain directional donor required to pull signal from distant towers."
                )
            }
            // Low frequency requirement
            rsrp < -100 && band.drop(1) in listOf("28", "20", "8") -> {
                // Reached only when RSRP lies between -115 inclusive and -100 exclusive. drop(1)
                // removes the first character, so "B20" becomes "20" and matches.
                RecommendedHardware(
                    boosterModel = "Mellato Multi-Band 700/800/900",
                    donorAntenna = "Mellato Wideband LPDA",
                    indoorAntenna = "Mellato Ceiling Domes",
                    reasoning = "Weak low-frequency bands detected. Wideband LPDA offers best coverage for rural penetration."
                )
            }
            // High interference / Low quality
            sinr < 5f -> {
                // Example: RSRP -90 and RSSNR 3 skip the earlier rules and land here.
                RecommendedHardware(
                    boosterModel = "Mellato Noise-Canceling Elite",
                    donorAntenna = "Mellato Narrow-Beam Directional",
                    indoorAntenna = "Mellato Shadow-Shield Domes",
                    reasoning = "High interference (Low SINR). Directional antennas and active noise-cancellation required."
                )
            }
            // Standard Urban
            else -> {
                // Example: RAT "LTE", RSRP -90 and RSSNR 12 match no earlier rule and get this
                // kit.
                RecommendedHardware(
                    boosterModel = "Mellato Urban-Flow v3",
                    donorAntenna = "Mellato Compact OMNI",
                    indoorAntenna = "Mellato Aesthetic In-Wall",
                    reasoning = "Stable urban signal. Omni-directional donor recommended for multi-tower redundancy."
                )
            }
        }
    }
}
