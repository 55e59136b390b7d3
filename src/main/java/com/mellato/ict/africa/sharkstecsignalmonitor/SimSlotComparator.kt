/*
 * Orders metric maps by ascending numeric SIM_SLOT value.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.Comparator

class SimSlotComparator : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int {
        // A missing or non-numeric slot counts as 0, tying with slot 0.
        val simA = a["SIM_SLOT"]?.toIntOrNull() ?: 0
        val simB = b["SIM_SLOT"]?.toIntOrNull() ?: 0
        return compareValues(simA, simB)
    }
}
