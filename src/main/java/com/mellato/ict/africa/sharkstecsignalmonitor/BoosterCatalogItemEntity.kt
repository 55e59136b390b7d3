/*
 * Holds one booster model as a row of the booster_catalog Room table, with id as its primary key,
 * and reads from JSON through both Gson and kotlinx.serialization. Each pair of annotations maps
 * the same snake_case key, so a renamed key must change in both. priority has no rename, so its
 * key stays priority.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes an object that lacks a threshold key, it uses the default
 * declared here, such as -140 for min_rsrp or 70 for max_gain.
 */
@Serializable
@Entity(tableName = "booster_catalog")
data class BoosterCatalogItemEntity(
    @PrimaryKey val id: Int,
    @SerializedName("model_name")
    @SerialName("model_name")
    val modelName: String,
    @SerializedName("booster_type")
    @SerialName("booster_type")
    val boosterType: String,
    @SerializedName("donor_antenna")
    @SerialName("donor_antenna")
    val donorAntenna: String,
    @SerializedName("indoor_antenna")
    @SerialName("indoor_antenna")
    val indoorAntenna: String,
    @SerializedName("condition_type")
    @SerialName("condition_type")
    val conditionType: String,
    @SerializedName("min_rsrp")
    @SerialName("min_rsrp")
    val minRsrp: Int = -140,
    @SerializedName("min_sinr")
    @SerialName("min_sinr")
    val minSinr: Int = -20,
    @SerializedName("min_bands")
    @SerialName("min_bands")
    val minBands: Int = 0,
    val priority: Int = 0,
    @SerializedName("max_gain")
    @SerialName("max_gain")
    val maxGain: Int = 70,
    @SerializedName("frequency_range")
    @SerialName("frequency_range")
    val frequencyRange: String = ""
)
