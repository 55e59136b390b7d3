/*
 * Holds one antenna's specification as a kotlinx.serialization type, with snake_case JSON keys
 * mapped to camelCase properties through @SerialName.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, model and category are required when decoding; every other field defaults to null when
 * its key is absent.
 */
@Serializable
data class Antenna(
    val id: Int,
    val model: String,
    val category: String,

    @SerialName("frequency_range")
    val frequencyRange: String? = null,

    val gain: String? = null,
    val vswr: String? = null,

    @SerialName("impedance_ohm")
    val impedanceOhm: Int? = null,

    @SerialName("max_power_w")
    val maxPowerW: Int? = null,

    val connector: String? = null,
    val dimensions: String? = null,

    @SerialName("weight_kg")
    val weightKg: Double? = null,

    @SerialName("source_reference")
    val sourceReference: String? = null
)
