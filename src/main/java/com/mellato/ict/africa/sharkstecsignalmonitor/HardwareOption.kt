/*
 * Describes one hardware kit as text fields; only the model, booster and two antenna names have no
 * defaults.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class HardwareOption(
    val modelName: String,
    val boosterType: String,
    val donorAntenna: String,
    val indoorAntenna: String,
    val indoorAntennaQty: Int = 1, // Default quantity
    val splitterType: String? = null,
    val specifications: String = "",
    val donorSpecs: String = "",
    val serverSpecs: String = ""
)
