/*
 * Holds the state of one signal-survey form in a SavedStateHandle and exposes it to the UI as
 * StateFlows. Every form field is a handle.getStateFlow under a string key, and its setter only
 * writes that key, so the handle is the single source of truth and survives process recreation.
 * Splitter, port, antenna and jumper totals are derived with combine and stateIn. The survey and
 * report lists follow the saved user id through flatMapLatest. setSelectedSurvey, applyFormState
 * and resetSession each rewrite many keys at once, and getFormState reads them back as one
 * snapshot.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/**
 * dao and handle are internal rather than private, so other code in the module can reach them,
 * including the object that setSelectedSurvey passes this instance to.
 */
class SurveySessionViewModel(
    internal val dao: SurveyDao,
    private val repository: SurveyRepository,
    private val antennaRepository: AntennaRepository,
    private val hardwareCatalogRepository: HardwareCatalogRepository,
    internal val handle: SavedStateHandle
) : ViewModel() {

    /**
     * Starts empty and is replaced as a whole list by each fetchAntennas call; the UI sees an
     * empty list until the first load finishes.
     */
    private val _antennas = MutableStateFlow<List<Antenna>>(emptyList())
    val antennas = _antennas.asStateFlow()

    /**
     * Filled only by fetchCatalog, once at construction, and only after syncCatalog has returned.
     */
    private val _boosters = MutableStateFlow<List<BoosterCatalogItemEntity>>(emptyList())
    val boosters = _boosters.asStateFlow()

    private val _hardwareItems = MutableStateFlow<List<HardwareItemEntity>>(emptyList())
    val hardwareItems = _hardwareItems.asStateFlow()

    /**
     * viewModelScope dispatches on Main.immediate, so each launched block can run up to its first
     * suspension before the constructor returns. That is why the three backing flows these calls
     * write are declared above this block. The first antenna load uses no category or band filter.
     */
    init {
        fetchAntennas()
        fetchCatalog()
    }

    /**
     * The sync and both reads run in order in one coroutine, so the lists are read only after
     * syncCatalog completes. An exception from syncCatalog is not caught here, and both reads are
     * then skipped.
     */
    private fun fetchCatalog() {
        viewModelScope.launch {
            hardwareCatalogRepository.syncCatalog()
            _boosters.value = hardwareCatalogRepository.getBoosters()
            _hardwareItems.value = hardwareCatalogRepository.getHardwareItems()
        }
    }

    // Persisted user ID
    val userId = handle.getStateFlow("user_id", "")
    /**
     * True only while the download started by setUserId is running. It is reset in a finally
     * block, so it also returns to false when the download throws or is cancelled.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing = _isSyncing.asStateFlow()

    /**
     * flatMapLatest cancels the previous user's DAO query when userId changes, and an empty id
     * yields an empty list without touching the DAO. WhileSubscribed(5000) keeps the query alive
     * for 5 s after the last collector leaves, so a short gap in collection does not restart it.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val surveys = userId
        .flatMapLatest { uid ->
            if (uid.isEmpty()) kotlinx.coroutines.flow.flowOf(emptyList())
            else dao.getSurveysForUser(uid)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Follows the same user-switching rules as surveys, backed by the report backup query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val reportBackups = userId
        .flatMapLatest { uid ->
            if (uid.isEmpty()) kotlinx.coroutines.flow.flowOf(emptyList())
            else dao.getReportBackupsFlow(uid)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Does nothing when the id is unchanged, so a repeated call with the same id neither rewrites
     * the key nor downloads again. Writing the key updates userId, which in turn re-points surveys
     * and reportBackups. An empty id clears both lists and starts no download.
     */
    fun setUserId(id: String) {
        if (userId.value != id) {
            handle["user_id"] = id
            if (id.isNotEmpty()) {
                viewModelScope.launch {
                    _isSyncing.value = true
                    try {
                        repository.downloadUserSurveys(id)
                    } finally {
                        _isSyncing.value = false
                    }
                }
            }
        }
    }

    /**
     * The filters are handed to the repository unchanged, and whatever list it returns replaces
     * the current one. Both the init call and later UI calls go through here.
     */
    fun fetchAntennas(category: String? = null, band: String? = null) {
        viewModelScope.launch {
            _antennas.value = antennaRepository.getAntennas(category, band)
        }
    }

    /**
     * Writes the antenna's category into the key behind selectedOutdoorAntenna, not its model.
     * Null gain, frequency and connector are stored as "", which matches the defaults of those
     * flows. outdoorQty is left unchanged.
     */
    fun selectOutdoorAntenna(antenna: Antenna) {
        handle["selected_outdoor_antenna"] = antenna.category
        handle["outdoor_antenna_model"] = antenna.model
        handle["outdoor_antenna_gain"] = antenna.gain ?: ""
        handle["outdoor_antenna_freq"] = antenna.frequencyRange ?: ""
        handle["outdoor_antenna_connector"] = antenna.connector ?: ""
    }

    /**
     * Written only by setCurrentSurveyId and resetSession. applyFormState and setSelectedSurvey
     * leave it as it is.
     */
    private val _currentSurveyId = handle.getStateFlow<String?>("current_survey_id", null)
    /**
     * Each public property here is the read-only StateFlow from getStateFlow, so UI code cannot
     * write to it; every change must go through a setter that writes the handle key.
     */
    val currentSurveyId = _currentSurveyId

    // Customer / site info
    private val _clientName = handle.getStateFlow("client_name", "")
    val clientName = _clientName

    private val _clientCompanyName = handle.getStateFlow("client_company_name", "")
    val clientCompanyName = _clientCompanyName

    private val _contactNumber = handle.getStateFlow("contact_number", "")
    val contactNumber = _contactNumber

    private val _address = handle.getStateFlow("address", "")
    val address = _address

    // S U R V E Y  state
    private val _selectedSurvey = handle.getStateFlow<SurveyEntity?>("selected_survey", null)
    val selectedSurvey = _selectedSurvey

    /**
     * Defaults to true and is written only by setShowHistory; resetSession does not change it.
     */
    private val _showHistory = handle.getStateFlow("show_history", true)
    val showHistory = _showHistory

    /**
     * Keys are slot indices. After setCapturedPhotos the map holds keys 0 to 19, with null stored
     * for slots that have no photo, so looking up a key can yield null despite the declared value
     * type.
     */
    private val _capturedPhotos = handle.getStateFlow<Map<Int, SurveyPhotoEntity>>("captured_photos", emptyMap())
    val capturedPhotos = _capturedPhotos

    // Antenna quantities
    private val _domeQty = handle.getStateFlow("dome_qty", 0)
    val domeQty = _domeQty

    private val _flatQty = handle.getStateFlow("flat_qty", 0)
    val flatQty = _flatQty

    // Splitter counts
    private val _qtyN2Way = handle.getStateFlow("qty_n_2way", 0)
    val qtyN2Way = _qtyN2Way

    private val _qtyN3Way = handle.getStateFlow("qty_n_3way", 0)
    val qtyN3Way = _qtyN3Way

    private val _qtyN4Way = handle.getStateFlow("qty_n_4way", 0)
    val qtyN4Way = _qtyN4Way

    private val _qtySma2Way = handle.getStateFlow("qty_sma_2way", 0)
    val qtySma2Way = _qtySma2Way

    private val _qtySma3Way = handle.getStateFlow("qty_sma_3way", 0)
    val qtySma3Way = _qtySma3Way

    private val _qtySma4Way = handle.getStateFlow("qty_sma_4way", 0)
    val qtySma4Way = _qtySma4Way

    /**
     * setSplitterFamily, setBoosterPortType and setSelectedSurvey only ever store "SMA" or
     * "N-Type". applyFormState stores whatever string it is given.
     */
    private val _splitterFamily = handle.getStateFlow("splitter_family", "N-Type")
    val splitterFamily = _splitterFamily

    // Booster / cable
    private val _boosterPortType = handle.getStateFlow("booster_port_type", "N-Type Female")
    val boosterPortType = _boosterPortType

    /**
     * nQty and smaQty compare this exactly against "RG 58u" and "RG 58"; the default "LMR 400"
     * matches neither.
     */
    private val _selectedCable = handle.getStateFlow("selected_cable", "LMR 400")
    val selectedCable = _selectedCable

    /**
     * Kept as text for the input field; setSelectedSurvey converts the survey's float into this
     * form.
     */
    private val _manualExtraCable = handle.getStateFlow("manual_extra_cable", "")
    val manualExtraCable = _manualExtraCable

    private val _installationNotes = handle.getStateFlow("installation_notes", "")
    val installationNotes = _installationNotes

    /**
     * Holds a category string; selectOutdoorAntenna writes the chosen antenna's category here.
     */
    private val _selectedOutdoorAntenna = handle.getStateFlow("selected_outdoor_antenna", "Yagi")
    val selectedOutdoorAntenna = _selectedOutdoorAntenna

    private val _outdoorAntennaModel = handle.getStateFlow("outdoor_antenna_model", "")
    val outdoorAntennaModel = _outdoorAntennaModel

    private val _outdoorAntennaGain = handle.getStateFlow("outdoor_antenna_gain", "")
    val outdoorAntennaGain = _outdoorAntennaGain

    private val _outdoorAntennaFreq = handle.getStateFlow("outdoor_antenna_freq", "")
    val outdoorAntennaFreq = _outdoorAntennaFreq

    private val _outdoorAntennaConnector = handle.getStateFlow("outdoor_antenna_connector", "")
    val outdoorAntennaConnector = _outdoorAntennaConnector

    /**
     * Defaults to 1. Only setOutdoorQty, applyFormState and resetSession write it, so loading a
     * survey keeps the current value.
     */
    private val _outdoorQty = handle.getStateFlow("outdoor_qty", 1)
    val outdoorQty = _outdoorQty

    // Derived totals
    val totalNPorts = combine(qtyN2Way, qtyN3Way, qtyN4Way) { two, three, four ->
        two * 2 + three * 3 + four * 4
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Counts splitter outputs in the same way as totalNPorts, each splitter contributing its way
     * count. For example, one 2-way and two 4-way splitters give 2 + 8 = 10 ports. With
     * WhileSubscribed the value is only recomputed while collected; reading .value with no
     * collector returns the last computed or initial value.
     */
    val totalSmaPorts = combine(qtySma2Way, qtySma3Way, qtySma4Way) { two, three, four ->
        two * 2 + three * 3 + four * 4
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Floored at 1, so the default state (dome 0, flat 0, outdoor 1) and even all zeros both give
     * 1.
     */
    val totalAntennas = combine(domeQty, flatQty, outdoorQty) { dome, flat, out ->
        (dome + flat + out).coerceAtLeast(1)
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1)

    /**
     * N jumpers equal the antenna total when there are fewer N ports than antennas, the port type
     * lacks a capital N, or the cable is not RG 58. Example: total 3, one N 4-way (4 ports),
     * "N-Type Female", "LMR 400" gives 3 because of the cable; the same case with "RG 58" gives 0.
     */
    val nQty = combine(totalAntennas, totalNPorts, boosterPortType, selectedCable) { total, nPort, portType, cable ->
        val needsJumpers = nPort < total || !portType.contains("N") || cable !in listOf("RG 58u", "RG 58")
        if (needsJumpers) total else 0
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * This mirrors nQty with the port and cable tests inverted. In the default state (total 1, no
     * splitters, "N-Type Female", "LMR 400"), both nQty and smaQty are 1: nQty because 0 ports <
     * 1, and smaQty because the port type contains N.
     */
    val smaQty = combine(totalAntennas, totalSmaPorts, boosterPortType, selectedCable) { total, smaPort, portType, cable ->
        val needsJumpers = smaPort < total || portType.contains("N") || cable in listOf("RG 58u", "RG 58")
        if (needsJumpers) total else 0
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Mast / mounting
    private val _pole3m = handle.getStateFlow("pole_3m", 0)
    val pole3m = _pole3m

    private val _pole6m = handle.getStateFlow("pole_6m", 0)
    val pole6m = _pole6m

    private val _tripodS = handle.getStateFlow("tripod_s", 0)
    val tripodS = _tripodS

    private val _tripodM = handle.getStateFlow("tripod_m", 0)
    val tripodM = _tripodM

    private val _tripodL = handle.getStateFlow("tripod_l", 0)
    val tripodL = _tripodL

    private val _straight150 = handle.getStateFlow("straight_150", 0)
    val straight150 = _straight150

    private val _straight300 = handle.getStateFlow("straight_300", 0)
    val straight300 = _straight300

    private val _mastQty = handle.getStateFlow("mast_qty", 0)
    val mastQty = _mastQty

    private val _solarPower = handle.getStateFlow("solar_power", false)
    val solarPower = _solarPower

    /**
     * setSelectedSurvey does not write this key among its direct copies.
     */
    private val _mastNotes = handle.getStateFlow("mast_notes", emptyList<String>())
    val mastNotes = _mastNotes

    // Site facts
    private val _mounting = handle.getStateFlow("mounting", false)
    val mounting = _mounting

    private val _power = handle.getStateFlow("power", false)
    val power = _power

    private val _ceiling = handle.getStateFlow("ceiling", false)
    val ceiling = _ceiling

    private val _routeClear = handle.getStateFlow("route_clear", false)
    val routeClear = _routeClear

    // Metrics
    private val _buildingSize = handle.getStateFlow("building_size", BuildingSize.SMALL)
    val buildingSize = _buildingSize
    /**
     * Not written by setSelectedSurvey. autoCalculateSplitters wraps a non-blank value in a JSON
     * object inside installationNotes of a temporary entity.
     */
    private val _customBuildingSizeSqM = handle.getStateFlow("custom_building_size_sqm", "")
    val customBuildingSizeSqM = _customBuildingSizeSqM
    private val _buildingLevels = handle.getStateFlow("building_levels", BuildingLevels.SINGLE_STORY)
    val buildingLevels = _buildingLevels
    private val _internalWalls = handle.getStateFlow("internal_walls", InternalWalls.DRYWALL)
    val internalWalls = _internalWalls
    private val _ceilingType = handle.getStateFlow("ceiling_type", CeilingType.SUSPENDED_ACOUSTIC)
    val ceilingType = _ceilingType
    private val _coverageGoal = handle.getStateFlow("coverage_goal", CoverageGoal.WHOLE_BUILDING)
    val coverageGoal = _coverageGoal
    /**
     * Written only by setMetrics and left unchanged by resetSession and applyFormState.
     */
    private val _lastMetrics = handle.getStateFlow<List<Map<String, String>>>("last_metrics", emptyList())
    val lastMetrics = _lastMetrics

    // Mutators
    fun setMetrics(metrics: List<Map<String, String>>) { handle["last_metrics"] = metrics }
    fun setClientName(value: String) { handle["client_name"] = value }
    fun setClientCompanyName(value: String) { handle["client_company_name"] = value }
    fun setContactNumber(value: String) { handle["contact_number"] = value }
    fun setAddress(value: String) { handle["address"] = value }

    /**
     * A non-null survey overwrites the form keys directly, not through the setters, so the stored
     * splitter counts are kept and autoCalculateSplitters is not run. outdoor_qty,
     * custom_building_size_sqm and current_survey_id are not among these direct writes.
     */
    fun setSelectedSurvey(value: SurveyEntity?) {
        handle["selected_survey"] = value
        if (value != null) {
            handle["client_name"] = value.clientName
            handle["client_company_name"] = value.clientCompanyName
            handle["address"] = value.siteAddress
            handle["contact_number"] = value.phoneNumber
            handle["dome_qty"] = value.domeAntennaQty
            handle["flat_qty"] = value.flatAntennaQty
            handle["qty_n_2way"] = value.qtyN2Way
            handle["qty_n_3way"] = value.qtyN3Way
            handle["qty_n_4way"] = value.qtyN4Way
            handle["qty_sma_2way"] = value.qtySma2Way
            handle["qty_sma_3way"] = value.qtySma3Way
            handle["qty_sma_4way"] = value.qtySma4Way
            // SMA is chosen when any SMA splitter count is positive or the port type mentions SMA
            // in any case. Example: no SMA splitters and "N-Type Female" gives "N-Type".
            handle["splitter_family"] = if ((value.qtySma2Way + value.qtySma3Way + value.qtySma4Way) > 0 || value.unitPortType.contains("SMA", ignoreCase = true)) "SMA" else "N-Type"
            handle["booster_port_type"] = value.unitPortType
            handle["selected_cable"] = value.selectedCableType
            // A value of 0f becomes an empty field, a whole number drops its decimal, and any
            // other value keeps its float text. Example: 12.0 gives "12", and 2.5 gives "2.5".
            handle["manual_extra_cable"] = if (value.manualCableExtra == 0f) "" else if (value.manualCableExtra % 1f == 0f) value.manualCableExtra.toInt().toString() else value.manualCableExtra.toString()
            handle["installation_notes"] = value.installationNotes
            handle["selected_outdoor_antenna"] = value.outdoorAntennaType
            handle["outdoor_antenna_model"] = value.outdoorAntennaModel
            handle["outdoor_antenna_gain"] = value.outdoorAntennaGain
            handle["outdoor_antenna_freq"] = value.outdoorAntennaFreq
            handle["outdoor_antenna_connector"] = value.outdoorAntennaConnector
            handle["pole_3m"] = value.pole3mQty
            handle["pole_6m"] = value.pole6mQty
            handle["tripod_s"] = value.tripodSmallQty
            handle["tripod_m"] = value.tripodMediumQty
            handle["tripod_l"] = value.tripodLargeQty
            handle["straight_150"] = value.straight150mmQty
            handle["straight_300"] = value.straight300mmQty
            handle["mast_qty"] = value.mastQty
            handle["solar_power"] = value.solarPowerRequired
            handle["mounting"] = value.mountingAvailable
            handle["power"] = value.powerAvailable
            handle["ceiling"] = value.ceilingAccess
            handle["route_clear"] = value.cableRouteClear
            handle["building_size"] = value.buildingSize ?: BuildingSize.SMALL
            handle["building_levels"] = value.buildingLevels ?: BuildingLevels.SINGLE_STORY
            handle["internal_walls"] = value.internalWalls ?: InternalWalls.DRYWALL
            handle["ceiling_type"] = value.ceilingType ?: CeilingType.SUSPENDED_ACOUSTIC
            handle["coverage_goal"] = value.coverageGoal ?: CoverageGoal.WHOLE_BUILDING
            // This runs after the direct field copies above, on the main thread, so it writes the
            // saved state before any later edit: it loads the mast notes from mastNotesJson and the
            // survey's photos from the database (Room's own thread).
            viewModelScope.launch {
                SurveySessionViewModelSetSelectedSurvey(value, this@SurveySessionViewModel).run()
            }
        }
    }

    fun setShowHistory(value: Boolean) { handle["show_history"] = value }
    /**
     * Replaces the whole slot map. Outdoor Antenna, Signal Booster and Unit Working take slots 0,
     * 1 and 2; "Indoor Antenna n" with n from 1 to 8 takes slot n + 2; "Photo Slot n" with n from
     * 1 to 20 takes slot n - 1. These ranges overlap, so "Photo Slot 1" and "Outdoor Antenna"
     * share slot 0, and a later photo in the list replaces an earlier one.
     */
    fun setCapturedPhotos(value: List<SurveyPhotoEntity>) {
        val photoMap = mutableMapOf<Int, SurveyPhotoEntity?>()
        // Pre-fill 20 slots with null
        for (i in 0 until 20) { photoMap[i] = null }
        
        value.forEach { photo ->
            // Map known photo categories to slot indices
            val index = when (photo.photoCategory) {
                "Outdoor Antenna" -> 0
                "Signal Booster" -> 1
                "Unit Working" -> 2
                else -> {
                    // "Indoor Antenna" with no number fails toIntOrNull, because substringAfter
                    // returns the whole string when the delimiter is missing. Numbers outside 1 to
                    // 8 also give -1. Example: "Indoor Antenna 4" maps to slot 6.
                    if (photo.photoCategory.startsWith("Indoor Antenna")) {
                        val num = photo.photoCategory.substringAfter("Indoor Antenna ").toIntOrNull()
                        if (num != null && num in 1..8) 2 + num else -1
                    } else if (photo.photoCategory.startsWith("Photo Slot ")) {
                        photo.photoCategory.substringAfter("Photo Slot ").toIntOrNull()?.let { 
                            if(it in 1..20) it - 1 else -1
                        } ?: -1
                    } else -1
                }
            }
            
            // Drops every -1 result, so photos with an unrecognised category are left out of the
            // map.
            if (index in 0..19) {
                photoMap[index] = photo
            }
        }
        handle["captured_photos"] = photoMap
    }

    /**
     * Copies the map before changing it, so the handle receives a new map that is not equal to the
     * old one and the flow emits it. The index is not range-checked.
     */
    fun updatePhotoSlot(index: Int, photo: SurveyPhotoEntity) {
        val current = _capturedPhotos.value.toMutableMap()
        current[index] = photo
        handle["captured_photos"] = current
    }

    /**
     * Recalculates splitter quantities based on the total server antennas and building levels.
     */
    fun autoCalculateSplitters(
        // By default the server antenna count is derived from the current form values
        serverAntennaCount: Int = SurveyEntity(
            domeAntennaQty = domeQty.value,
            flatAntennaQty = flatQty.value,
            buildingSize = buildingSize.value,
            buildingLevels = buildingLevels.value,
            internalWalls = internalWalls.value,
            coverageGoal = coverageGoal.value,
            installationNotes = if (customBuildingSizeSqM.value.isNotBlank()) "{\"custom_building_size_sqm\":\"${customBuildingSizeSqM.value}\"}" else ""
        ).totalServerAntennas,
        levels: BuildingLevels = buildingLevels.value,
        family: String = splitterFamily.value
    ) {
        // The counts depend only on the antenna count and the levels. Default arguments are
        // evaluated at call time, so they read the current flows. Callers that pass
        // serverAntennaCount, such as setDomeQty, skip the entity-derived total that uses building
        // size, walls and coverage goal.
        val counts = HardwareRecommendationEngine.calculateSplitterCounts(
            serverAntennaCount = serverAntennaCount,
            levels = levels
        )
        // The chosen family gets the calculated counts and the other family's three counts are set
        // to 0, so after a recalculation only one family has non-zero splitters.
        if (family.equals("SMA", ignoreCase = true)) {
            handle["qty_sma_4way"] = counts.way4Count
            handle["qty_sma_3way"] = counts.way3Count
            handle["qty_sma_2way"] = counts.way2Count
            handle["qty_n_4way"] = 0
            handle["qty_n_3way"] = 0
            handle["qty_n_2way"] = 0
        } else {
            handle["qty_n_4way"] = counts.way4Count
            handle["qty_n_3way"] = counts.way3Count
            handle["qty_n_2way"] = counts.way2Count
            handle["qty_sma_4way"] = 0
            handle["qty_sma_3way"] = 0
            handle["qty_sma_2way"] = 0
        }
    }

    /**
     * Any value containing "sma" in any case becomes "SMA", and everything else becomes "N-Type".
     * Splitters are then recalculated for that family.
     */
    fun setSplitterFamily(value: String) {
        val family = if (value.contains("SMA", ignoreCase = true)) "SMA" else "N-Type"
        handle["splitter_family"] = family
        autoCalculateSplitters(family = family)
    }

    /**
     * Puts the whole count into domes and clears flat antennas, with a floor of 1. Example: 0
     * stores dome 1 and flat 0, then recalculates for 1 antenna.
     */
    fun setTotalServerAntennas(value: Int) {
        val qty = value.coerceAtLeast(1)
        handle["dome_qty"] = qty
        handle["flat_qty"] = 0
        autoCalculateSplitters(serverAntennaCount = qty)
    }

    /**
     * Negative input is stored as 0. The recalculation uses the plain sum of dome and flat, not
     * the entity-derived total.
     */
    fun setDomeQty(value: Int) { 
        val v = value.coerceAtLeast(0)
        handle["dome_qty"] = v 
        autoCalculateSplitters(serverAntennaCount = v + flatQty.value)
    }
    
    fun setFlatQty(value: Int) { 
        val v = value.coerceAtLeast(0)
        handle["flat_qty"] = v 
        autoCalculateSplitters(serverAntennaCount = domeQty.value + v)
    }
    /**
     * These six splitter setters neither clamp nor recalculate. A manual count stays until the
     * next call that recalculates: setDomeQty, setFlatQty, setTotalServerAntennas,
     * setSplitterFamily or setBoosterPortType.
     */
    fun setQtyN2Way(value: Int) { handle["qty_n_2way"] = value }
    fun setQtyN3Way(value: Int) { handle["qty_n_3way"] = value }
    fun setQtyN4Way(value: Int) { handle["qty_n_4way"] = value }
    fun setQtySma2Way(value: Int) { handle["qty_sma_2way"] = value }
    fun setQtySma3Way(value: Int) { handle["qty_sma_3way"] = value }
    fun setQtySma4Way(value: Int) { handle["qty_sma_4way"] = value }
    /**
     * The raw port type is stored as given, while the family is normalised. Example: "SMA Female"
     * gives "SMA", and the recalculation zeroes all N splitter counts.
     */
    fun setBoosterPortType(value: String) { 
        handle["booster_port_type"] = value 
        // Auto update splitter family to match booster port type
        val family = if (value.contains("SMA", ignoreCase = true)) "SMA" else "N-Type"
        handle["splitter_family"] = family
        autoCalculateSplitters(family = family)
    }
    fun setSelectedCable(value: String) { handle["selected_cable"] = value }
    fun setManualExtraCable(value: String) { handle["manual_extra_cable"] = value }
    fun setInstallationNotes(value: String) { handle["installation_notes"] = value }
    fun setSelectedOutdoorAntenna(value: String) { handle["selected_outdoor_antenna"] = value }
    /**
     * Not clamped here; totalAntennas still floors the combined total at 1.
     */
    fun setOutdoorQty(value: Int) { handle["outdoor_qty"] = value }
    fun setPole3m(value: Int) { handle["pole_3m"] = value }
    fun setPole6m(value: Int) { handle["pole_6m"] = value }
    fun setTripodS(value: Int) { handle["tripod_s"] = value }
    fun setTripodM(value: Int) { handle["tripod_m"] = value }
    fun setTripodL(value: Int) { handle["tripod_l"] = value }
    fun setStraight150(value: Int) { handle["straight_150"] = value }
    fun setStraight300(value: Int) { handle["straight_300"] = value }
    fun setMastQty(value: Int) { handle["mast_qty"] = value }
    fun setSolarPower(value: Boolean) { handle["solar_power"] = value }
    fun setMastNotes(value: List<String>) { handle["mast_notes"] = value }
    fun setMounting(value: Boolean) { handle["mounting"] = value }
    fun setPower(value: Boolean) { handle["power"] = value }
    fun setCeiling(value: Boolean) { handle["ceiling"] = value }
    fun setRouteClear(value: Boolean) { handle["route_clear"] = value }
    /**
     * This setter and setBuildingLevels do not recalculate splitters, even though both values feed
     * the default calculation. The counts catch up only on the next call that recalculates.
     */
    fun setBuildingSize(value: BuildingSize) { handle["building_size"] = value }
    fun setCustomBuildingSizeSqM(value: String) { handle["custom_building_size_sqm"] = value }
    fun setBuildingLevels(value: BuildingLevels) { handle["building_levels"] = value }
    fun setInternalWalls(value: InternalWalls) { handle["internal_walls"] = value }
    fun setCeilingType(value: CeilingType) { handle["ceiling_type"] = value }
    fun setCoverageGoal(value: CoverageGoal) { handle["coverage_goal"] = value }

    /**
     * The single address value fills both address and siteLocation.
     */
    fun getFormState(): SurveyFormState {
        // Reads every backing flow at call time. The snapshot leaves out the survey id, selected
        // survey, photos, metrics and history flag.
        return SurveyFormState(
            clientName = _clientName.value,
            clientCompanyName = _clientCompanyName.value,
            contactNumber = _contactNumber.value,
            address = _address.value,
            siteLocation = _address.value,
            domeQty = _domeQty.value,
            flatQty = _flatQty.value,
            qtyN2Way = _qtyN2Way.value,
            qtyN3Way = _qtyN3Way.value,
            qtyN4Way = _qtyN4Way.value,
            qtySma2Way = _qtySma2Way.value,
            qtySma3Way = _qtySma3Way.value,
            qtySma4Way = _qtySma4Way.value,
            splitterFamily = _splitterFamily.value,
            boosterPortType = _boosterPortType.value,
            selectedCable = _selectedCable.value,
            manualExtraCable = _manualExtraCable.value,
            installationNotes = _installationNotes.value,
            selectedOutdoorAntenna = _selectedOutdoorAntenna.value,
            outdoorAntennaModel = _outdoorAntennaModel.value,
            outdoorAntennaGain = _outdoorAntennaGain.value,
            outdoorAntennaFreq = _outdoorAntennaFreq.value,
            outdoorAntennaConnector = _outdoorAntennaConnector.value,
            outdoorQty = _outdoorQty.value,
            pole3m = _pole3m.value,
            pole6m = _pole6m.value,
            tripodS = _tripodS.value,
            tripodM = _tripodM.value,
            tripodL = _tripodL.value,
            straight150 = _straight150.value,
            straight300 = _straight300.value,
            mastQty = _mastQty.value,
            solarPower = _solarPower.value,
            mastNotes = _mastNotes.value,
            mounting = _mounting.value,
            power = _power.value,
            ceiling = _ceiling.value,
            routeClear = _routeClear.value,
            buildingSize = _buildingSize.value,
            customBuildingSizeSqM = _customBuildingSizeSqM.value,
            buildingLevels = _buildingLevels.value,
            internalWalls = _internalWalls.value,
            ceilingType = _ceilingType.value,
            coverageGoal = _coverageGoal.value
        )
    }

    /**
     * This writes form fields only. The current survey id, the selected survey and the captured
     * photos are left as they are, siteLocation is not read, and splitters are not recalculated.
     */
    fun applyFormState(state: SurveyFormState) {
        // Unlike setSelectedSurvey, this also writes outdoor_qty and custom_building_size_sqm.
        // Passing in the result of getFormState restores all the form fields it captured.
        handle["client_name"] = state.clientName
        handle["client_company_name"] = state.clientCompanyName
        handle["contact_number"] = state.contactNumber
        handle["address"] = state.address
        handle["dome_qty"] = state.domeQty
        handle["flat_qty"] = state.flatQty
        handle["qty_n_2way"] = state.qtyN2Way
        handle["qty_n_3way"] = state.qtyN3Way
        handle["qty_n_4way"] = state.qtyN4Way
        handle["qty_sma_2way"] = state.qtySma2Way
        handle["qty_sma_3way"] = state.qtySma3Way
        handle["qty_sma_4way"] = state.qtySma4Way
        handle["splitter_family"] = state.splitterFamily
        handle["booster_port_type"] = state.boosterPortType
        handle["selected_cable"] = state.selectedCable
        handle["manual_extra_cable"] = state.manualExtraCable
        handle["installation_notes"] = state.installationNotes
        handle["selected_outdoor_antenna"] = state.selectedOutdoorAntenna
        handle["outdoor_antenna_model"] = state.outdoorAntennaModel
        handle["outdoor_antenna_gain"] = state.outdoorAntennaGain
        handle["outdoor_antenna_freq"] = state.outdoorAntennaFreq
        handle["outdoor_antenna_connector"] = state.outdoorAntennaConnector
        handle["outdoor_qty"] = state.outdoorQty
        handle["pole_3m"] = state.pole3m
        handle["pole_6m"] = state.pole6m
        handle["tripod_s"] = state.tripodS
        handle["tripod_m"] = state.tripodM
        handle["tripod_l"] = state.tripodL
        handle["straight_150"] = state.straight150
        handle["straight_300"] = state.straight300
        handle["mast_qty"] = state.mastQty
        handle["solar_power"] = state.solarPower
        handle["mast_notes"] = state.mastNotes
        handle["mounting"] = state.mounting
        handle["power"] = state.power
        handle["ceiling"] = state.ceiling
        handle["route_clear"] = state.routeClear
        handle["building_size"] = state.buildingSize
        handle["custom_building_size_sqm"] = state.customBuildingSizeSqM
        handle["building_levels"] = state.buildingLevels
        handle["internal_walls"] = state.internalWalls
        handle["ceiling_type"] = state.ceilingType
        handle["coverage_goal"] = state.coverageGoal
    }

    /**
     * A null id is allowed and matches the default of currentSurveyId.
     */
    fun setCurrentSurveyId(value: String?) { handle["current_survey_id"] = value }

    /**
     * Writes the same defaults that the getStateFlow calls declare, so a reset form matches a
     * fresh one; a changed default has to be changed in both places. user_id, show_history and
     * last_metrics are not touched.
     */
    fun resetSession() {
        handle["current_survey_id"] = null
        handle["client_name"] = ""
        handle["client_company_name"] = ""
        handle["contact_number"] = ""
        handle["address"] = ""
        handle["selected_survey"] = null
        handle["captured_photos"] = emptyMap<Int, SurveyPhotoEntity>()
        
        handle["dome_qty"] = 0
        handle["flat_qty"] = 0
        handle["qty_n_2way"] = 0
        handle["qty_n_3way"] = 0
        handle["qty_n_4way"] = 0
        handle["qty_sma_2way"] = 0
        handle["qty_sma_3way"] = 0
        handle["qty_sma_4way"] = 0
        handle["splitter_family"] = "N-Type"
        handle["booster_port_type"] = "N-Type Female"
        handle["selected_cable"] = "LMR 400"
        handle["manual_extra_cable"] = ""
        handle["installation_notes"] = ""
        handle["selected_outdoor_antenna"] = "Yagi"
        handle["outdoor_qty"] = 1
        handle["outdoor_antenna_model"] = ""
        handle["outdoor_antenna_gain"] = ""
        handle["outdoor_antenna_freq"] = ""
        handle["outdoor_antenna_connector"] = ""
        handle["pole_3m"] = 0
        handle["pole_6m"] = 0
        handle["tripod_s"] = 0
        handle["tripod_m"] = 0
        handle["tripod_l"] = 0
        handle["straight_150"] = 0
        handle["straight_300"] = 0
        handle["mast_qty"] = 0
        handle["solar_power"] = false
        handle["mast_notes"] = emptyList<String>()
        handle["mounting"] = false
        handle["power"] = false
        handle["ceiling"] = false
        handle["route_clear"] = false
        handle["building_size"] = BuildingSize.SMALL
        handle["custom_building_size_sqm"] = ""
        handle["building_levels"] = BuildingLevels.SINGLE_STORY
        handle["internal_walls"] = InternalWalls.DRYWALL
        handle["ceiling_type"] = CeilingType.SUSPENDED_ACOUSTIC
        handle["coverage_goal"] = CoverageGoal.WHOLE_BUILDING
    }
}
