/*
 * Holds every field of a site survey form as one immutable value: client contact details, indoor
 * antenna and splitter counts, cable and outdoor antenna choices, mast hardware, site readiness
 * flags and building traits. Each property has a default, so SurveyFormState() is a blank form.
 * Changes are made with copy, which returns a new state and leaves the old one as it was.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets decoding skip any property that has a default. An empty JSON
 * object therefore decodes to the blank form, with outdoorQty at 1 and every other count at 0.
 */
@Serializable
data class SurveyFormState(
    val clientName: String = "",
    val clientCompanyName: String = "",
    val contactNumber: String = "",
    val address: String = "",
    val siteLocation: String = "",
    val domeQty: Int = 0,
    val flatQty: Int = 0,
    val qtyN2Way: Int = 0, val qtyN3Way: Int = 0, val qtyN4Way: Int = 0,
    val qtySma2Way: Int = 0, val qtySma3Way: Int = 0, val qtySma4Way: Int = 0,
    val splitterFamily: String = "N-Type",
    val boosterPortType: String = "N-Type Female",
    val selectedCable: String = "LMR 400",
    val manualExtraCable: String = "",
    val installationNotes: String = "",
    val selectedOutdoorAntenna: String = "Yagi",
    val outdoorAntennaModel: String = "",
    val outdoorAntennaGain: String = "",
    val outdoorAntennaFreq: String = "",
    val outdoorAntennaConnector: String = "",
    val outdoorQty: Int = 1,
    val pole3m: Int = 0,
    val pole6m: Int = 0,
    val tripodS: Int = 0,
    val tripodM: Int = 0,
    val tripodL: Int = 0,
    val straight150: Int = 0,
    val straight300: Int = 0,
    val mastQty: Int = 0,
    val solarPower: Boolean = false,
    val mastNotes: List<String> = emptyList(),
    val mounting: Boolean = false,
    val power: Boolean = false,
    val ceiling: Boolean = false,
    val routeClear: Boolean = false,
    val buildingSize: BuildingSize = BuildingSize.SMALL,
    val customBuildingSizeSqM: String = "",
    val buildingLevels: BuildingLevels = BuildingLevels.SINGLE_STORY,
    val internalWalls: InternalWalls = InternalWalls.DRYWALL,
    val ceilingType: CeilingType = CeilingType.SUSPENDED_ACOUSTIC,
    val coverageGoal: CoverageGoal = CoverageGoal.WHOLE_BUILDING
)
