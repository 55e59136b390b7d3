/*
 * Holds allowed band lists per network generation, which Gson reads from the JSON keys "2G"
 * through "5G".
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import com.google.gson.annotations.SerializedName

/**
 * Lists of 5G bands hold strings, while the other generations hold integers.
 */
data class AllowedBands(
    @SerializedName("2G")
    val g2: List<Int> = emptyList(),
    @SerializedName("3G")
    val g3: List<Int> = emptyList(),
    @SerializedName("4G")
    val g4: List<Int> = emptyList(),
    @SerializedName("5G")
    val g5: List<String> = emptyList()
)
