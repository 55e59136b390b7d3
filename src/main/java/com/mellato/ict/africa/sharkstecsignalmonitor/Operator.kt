/*
 * Describes one network operator. SerializedName maps the lte_bands and 5g_bands JSON keys, and
 * the second is not a valid Kotlin name. Both lists default to empty.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import com.google.gson.annotations.SerializedName

data class Operator(
    val mnc: String,
    val brand: String,
    val operator: String,
    val status: String? = null,
    @SerializedName("lte_bands") val lteBands: List<String> = emptyList(),
    @SerializedName("5g_bands") val g5Bands: List<String> = emptyList()
)
