/*
 * Maps one antenna to a Room row in the antennas_catalog table, keyed by a caller-supplied integer
 * id.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only model and category are required, and specsJson defaults to an empty JSON object.
 */
@Entity(tableName = "antennas_catalog")
data class AntennaEntity(
    @PrimaryKey val id: Int,
    val model: String,
    val category: String,
    val frequencyRange: String? = null,
    val gain: String? = null,
    val connector: String? = null,
    val specsJson: String = "{}"
)
