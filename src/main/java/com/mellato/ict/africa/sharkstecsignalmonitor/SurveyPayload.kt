/*
 * Holds one site survey as a single serializable record: client and site details, checklist flags,
 * tower and bearing values, counts of antennas, splitters, connectors and mounts, and free-text
 * notes. The photos, readings and speed tests sit in nested payload lists. Building details are
 * held in optional typed fields.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SurveyPayload(
    val id: String,
    val clientName: String,
    val clientCompanyName: String,
    val siteAddress: String,
    val phoneNumber: String,
    val siteLocation: String,
    val createdAt: String,
    val date: Long,
    val mountingAvailable: Boolean,
    val powerAvailable: Boolean,
    val cableRouteClear: Boolean,
    val ceilingAccess: Boolean,
    val solarPowerRequired: Boolean,
    val estimatedCableLength: Float,
    val manualCableExtra: Float,
    val towerId: String,
    val towerLat: Double,
    val towerLng: Double,
    val targetBearing: Float,
    val finalBearing: Float,
    val isAligned: Boolean,
    val domeAntennaQty: Int,
    val flatAntennaQty: Int,
    val qtyN2Way: Int,
    val qtyN3Way: Int,
    val qtyN4Way: Int,
    val qtySma2Way: Int,
    val qtySma3Way: Int,
    val qtySma4Way: Int,
    val connectorQty: Int,
    val connectorType: String,
    val cableType: String,
    val surgeProtectorType: String,
    val unitPortType: String,
    val selectedCableType: String,
    val nTypeConnectorQty: Int,
    val smaConnectorQty: Int,
    val outdoorAntennaType: String,
    @SerialName("outdoor_antenna_model") val outdoorAntennaModel: String = "",
    @SerialName("outdoor_antenna_gain") val outdoorAntennaGain: String = "",
    @SerialName("outdoor_antenna_freq") val outdoorAntennaFreq: String = "",
    @SerialName("outdoor_antenna_connector") val outdoorAntennaConnector: String = "",
    val pole3mQty: Int,
    val pole6mQty: Int,
    val tripodSmallQty: Int,
    val tripodMediumQty: Int,
    val tripodLargeQty: Int,
    val straight150mmQty: Int,
    val straight300mmQty: Int,
    val mastQty: Int,
    val mastNotesJson: String,
    val buildingSize: BuildingSize? = null,
    val buildingLevels: BuildingLevels? = null,
    val internalWalls: InternalWalls? = null,
    val ceilingType: CeilingType? = null,
    val coverageGoal: CoverageGoal? = null,
    val installationNotes: String = "",
    val status: String,
    val photos: List<PhotoPayload> = emptyList(),
    val readings: List<BandReadingPayload> = emptyList(),
    val speedTests: List<SpeedTestPayload> = emptyList()
)
