/*
 * Counts SMA connectors: a 195 cable adds the antennas plus 4 to the ports (7 ports and 3 antennas
 * give 14); otherwise an SMA booster port adds 2.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

object SurveySessionViewModelSmaQty {
    operator fun invoke(totalAnt: Int, totalSmaP: Int, portType: String, cable: String): Int {
        val isLmrSma = cable.contains("195")
        val isBoosterSma = portType.contains("SMA", ignoreCase = true)
        return if (isLmrSma) totalSmaP + totalAnt + 2 + 2 else totalSmaP + (if (isBoosterSma) 2 else 0)
    }
}
