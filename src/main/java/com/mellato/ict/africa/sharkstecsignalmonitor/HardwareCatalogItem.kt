/*
 * Immutable record for one catalog hardware model, typed by HardwareCategory, carrying supported
 * bands, gain and connector.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Callers may omit powerOutput, vswr, dimensions, conditionType and priority, which then take the
 * defaults shown.
 */
data class HardwareCatalogItem(
    val modelName: String,
    val category: HardwareCategory,
    val supportedBands: List<Int>,
    val frequencyRange: String,
    val gain: Float,
    val powerOutput: Float = 0f,
    val connectorType: String,
    val vswr: Float = 1.5f,
    val dimensions: String = "",
    val conditionType: String = "DEFAULT",
    val priority: Int = 0
)
