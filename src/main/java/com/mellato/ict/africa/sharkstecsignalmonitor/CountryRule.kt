package com.mellato.ict.africa.sharkstecsignalmonitor

import com.google.gson.annotations.SerializedName

/**
 * One country of assets/mcc-mnc-list.json: its MCC and ISO code, operators and allowed bands.
 */
data class CountryRule(
    val mcc: String,
    val iso: String,
    val operators: List<Operator>? = null,
    @SerializedName("allowed_bands") val allowedBands: AllowedBands? = null
)
