/*
 * Pairs a required primary HardwareOption with an optional alternative, plus the maximum gain,
 * standards and reasoning text.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class HardwareRecommendation(
    val primaryOption: HardwareOption,
    val alternativeOption: HardwareOption? = null,
    val maxGain: Int,
    val standards: String,
    val logicSummary: String // Explanation of why these choices
)
