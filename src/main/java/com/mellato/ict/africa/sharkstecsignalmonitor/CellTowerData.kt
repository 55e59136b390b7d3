package com.mellato.ict.africa.sharkstecsignalmonitor

import com.google.gson.annotations.SerializedName

/**
 * One cell of an OpenCellID getInArea answer.
 */
data class CellTowerData(
    @SerializedName("cellid") val cellId: String,
    val lat: Double,
    val lon: Double
)
