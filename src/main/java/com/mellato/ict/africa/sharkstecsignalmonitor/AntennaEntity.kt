package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Optional specs default to null; specsJson defaults to an empty JSON object.
 */
data class AntennaEntity(
    val id: Int,
    val model: String,
    val category: String,
    val frequencyRange: String? = null,
    val gain: String? = null,
    val connector: String? = null,
    val specsJson: String = "{}"
)
