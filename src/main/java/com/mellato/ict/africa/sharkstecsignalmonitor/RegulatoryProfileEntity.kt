/*
 * Describes one row of the Room table regulatory_profiles and lets the same class be parsed from
 * JSON by Gson or kotlinx.serialization, with both libraries reading the same snake_case keys.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "regulatory_profiles")
data class RegulatoryProfileEntity(
    @PrimaryKey
    @SerializedName("country_code")
    @SerialName("country_code")
    val countryCode: String,

    @SerializedName("itu_region")
    @SerialName("itu_region")
    val ituRegion: Int,

    @SerializedName("supported_lte_bands")
    @SerialName("supported_lte_bands")
    val supportedLteBands: String,

    @SerializedName("supported_5g_bands")
    @SerialName("supported_5g_bands")
    val supported5gBands: String,

    @SerializedName("regulatory_standard")
    @SerialName("regulatory_standard")
    val regulatoryStandard: String,

    @SerializedName("max_allowed_gain")
    @SerialName("max_allowed_gain")
    val maxAllowedGain: Int

)
