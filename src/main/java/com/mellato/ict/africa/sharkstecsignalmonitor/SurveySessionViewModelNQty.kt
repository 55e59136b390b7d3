package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveySessionViewModelNQty {
    operator fun invoke(totalAnt: Int, totalNP: Int, portType: String, cable: String): Int {
        // Any cable other than a 195-type run is terminated with N-Type connectors
        val isLmrNType = !cable.contains("195")
        val isBoosterNType = portType.contains("N-Type", ignoreCase = true)
        // Non-195 cable, 7 ports, 3 antennas: 7 + 3 + 4 = 14; else 7, plus 2 for N-Type.
        return if (isLmrNType) totalNP + totalAnt + 2 + 2 else totalNP + (if (isBoosterNType) 2 else 0)
    }
}
