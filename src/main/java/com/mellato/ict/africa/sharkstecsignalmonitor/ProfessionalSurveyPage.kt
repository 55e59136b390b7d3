/*
 * Shows either a survey form or the history of saved surveys, depending on viewModel.showHistory.
 * The form reads and writes field state held in SurveySessionViewModel. saveSurvey copies that
 * state into a SurveyEntity through the view model's dao and returns the survey id. The automated
 * test flow, draft save and finalise steps all start from that id. Photos are captured with
 * CameraX bound to the lifecycle, with CameraStandIn used when binding fails, and each captured
 * file is passed to processCapturedPhoto on the IO dispatcher. The history pane lists saved
 * surveys and any report backups, with per-row actions for open, share, unlock and delete.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Photo slots in slot order: 0-2 named, 3-10 the indoor antennas (as savePhotoToSlot maps them).
private val PHOTO_CATEGORIES = listOf("Outdoor Antenna", "Signal Booster", "Unit Working") + (1..8).map { "Indoor Antenna $it" }

/**
 * The SURVEY tab: the site survey form, hardware recommendation, photos, save draft, the automated
 * flow, finalise and lock, and the history of saved surveys with their reports.
 */
@Composable
fun ProfessionalSurveyPage(
    metricsList: State<List<Map<String, String>>>,
    towers: State<List<TowerInfo>>,
    currentLocation: LatLng?,
    clinometerDegrees: Float,
    deviceHeading: Float,
    deviceAccuracy: Int,
    viewModel: SurveySessionViewModel,
    isProUser: Boolean,
    isTrialActive: Boolean,
    onShowPaywall: () -> Unit,
    userId: String,
    hardwareItems: List<HardwareItemEntity>
) {
    // Used for toasts, starting the speed-test managers and file access throughout the page.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null when the application object is not a SignalMonitorApp. In that case
    // startAutomatedFlow does nothing, and the finalise and lock helpers receive null.
    val app = context.applicationContext as? SignalMonitorApp
    val dao = viewModel.dao
    // Either a pro licence or an active trial grants access. The result is passed to each history
    // card.
    val hasAccess = isProUser || isTrialActive

    // These subscriptions recompose the page whenever the view model publishes new values.
    val showHistory by viewModel.showHistory.collectAsState()
    // Kept as a State rather than a delegated value, so the lambdas and helpers given to it read
    // the current value when they run.
    val selectedSurvey = viewModel.selectedSurvey.collectAsState()
    val surveys by viewModel.surveys.collectAsState()
    val reportBackups by viewModel.reportBackups.collectAsState()
    // Set while a draft save is running. It disables the Save Draft button and changes its label
    // to "Saving...".
    val isDraftSyncing = remember { mutableStateOf(false) }
    // While this holds text, the status is shown and both Auto Test buttons are disabled, so only
    // one automated run can be started at a time.
    val automationStatus = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation dialog for that survey.
    val surveyToDelete = remember { mutableStateOf<SurveyEntity?>(null) }
    // Records which photo slot the camera was opened for. processCapturedPhoto reads it after the
    // capture finishes.
    val currentPhotoCategory = remember { mutableStateOf(PHOTO_CATEGORIES[0]) }

    // Saves the form as the current survey (a new id on first save) and returns its id.
    val saveSurvey: suspend (Boolean) -> String = { _ ->
        val id = viewModel.currentSurveyId.value ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val existing = dao.getSurveyById(id) ?: SurveyEntity(id = id, createdAt = now.toString(), date = now)
        val form = viewModel.getFormState()
        val serving = towers.value.firstOrNull { it.isServing }
        val bearing = if (serving != null && currentLocation != null) {
            // distanceBetween writes the distance into results[0] and the initial bearing, in
            // degrees from -180 to 180, into results[1]. Adding 360 and taking the remainder maps
            // it into 0 to 360, so -45 becomes 315 and 90 stays 90. Without both a serving tower
            // and a location, the stored targetBearing is kept.
            val results = FloatArray(2)
            Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, serving.lat, serving.lng, results)
            (results[1] + 360f) % 360f
        } else existing.targetBearing
        val survey = existing.copy(
            clientName = form.clientName, clientCompanyName = form.clientCompanyName,
            siteAddress = form.address, phoneNumber = form.contactNumber,
            siteLocation = currentLocation?.let { "${it.latitude}, ${it.longitude}" } ?: form.siteLocation,
            mountingAvailable = form.mounting, powerAvailable = form.power, cableRouteClear = form.routeClear,
            ceilingAccess = form.ceiling, solarPowerRequired = form.solarPower,
            manualCableExtra = form.manualExtraCable.toFloatOrNull() ?: 0f,
            buildingSize = form.buildingSize, buildingLevels = form.buildingLevels, internalWalls = form.internalWalls,
            ceilingType = form.ceilingType, coverageGoal = form.coverageGoal,
            towerId = serving?.id ?: existing.towerId, towerLat = serving?.lat ?: existing.towerLat,
            towerLng = serving?.lng ?: existing.towerLng, targetBearing = bearing, finalBearing = deviceHeading,
            domeAntennaQty = form.domeQty, flatAntennaQty = form.flatQty,
            qtyN2Way = form.qtyN2Way, qtyN3Way = form.qtyN3Way, qtyN4Way = form.qtyN4Way,
            qtySma2Way = form.qtySma2Way, qtySma3Way = form.qtySma3Way, qtySma4Way = form.qtySma4Way,
            unitPortType = form.boosterPortType, selectedCableType = form.selectedCable,
            nTypeConnectorQty = viewModel.nQty.value, smaConnectorQty = viewModel.smaQty.value,
            outdoorAntennaType = form.selectedOutdoorAntenna, outdoorAntennaModel = form.outdoorAntennaModel,
            outdoorAntennaGain = form.outdoorAntennaGain, outdoorAntennaFreq = form.outdoorAntennaFreq,
            outdoorAntennaConnector = form.outdoorAntennaConnector,
            pole3mQty = form.pole3m, pole6mQty = form.pole6m, tripodSmallQty = form.tripodS,
            tripodMediumQty = form.tripodM, tripodLargeQty = form.tripodL,
            straight150mmQty = form.straight150, straight300mmQty = form.straight300, mastQty = form.mastQty,
            mastNotesJson = JSONArray(form.mastNotes).toString(), installationNotes = form.installationNotes,
            userId = userId, updatedAt = now
        )
        dao.upsertSurvey(survey)
        withContext(Dispatchers.Main) { viewModel.setCurrentSurveyId(id) }
        id
    }

    // Remembered so each manager is created once and the same instances are reused by every
    // automated run while the page stays composed.
    val sim1Manager = remember { Sim1SpeedTestManager(context) }
    val sim2Manager = remember { Sim2SpeedTestManager(context) }
    val wifiManager = remember { WifiSpeedTestManager(context) }
    // The surveyId is normally the id just returned by saveSurvey. The run is launched in the
    // composition scope, so it is cancelled if the page leaves composition.
    val startAutomatedFlow: (String?, Boolean) -> Unit = { surveyId, isBefore ->
        if (surveyId != null && app != null) scope.launch {
            // The run also receives automationStatus and the scope, which lets it report progress
            // into the status text shown above the buttons.
            runAutomatedFlow(
                sim1Manager, sim2Manager, wifiManager, metricsList, automationStatus, scope, dao, surveyId,
                isBefore, userId, context, towers, app, viewModel
            )
        }
    }

    // Runs in a fixed order: save the form, build the report from the saved row, run the finalise
    // flow, re-read the row, then lock and sync. Each step depends on what the previous one wrote.
    val finaliseAndLock: () -> Unit = {
        scope.launch {
            // An exception at any step stops the chain and shows its message in a toast. The steps
            // after the failing one are not run.
            try {
                // saveSurvey calls the dao directly, so it runs on the IO dispatcher here. It
                // switches to the main thread itself only to set the current survey id.
                val id = withContext(Dispatchers.IO) { saveSurvey(false) }
                // The report file is generated from the row just saved. The same IO block then
                // finalises with that report and reloads the row.
                val fresh = withContext(Dispatchers.IO) {
                    val report = generateReportFile(dao, userId, id, context, towers)
                    surveyFinalizeFlow(dao, userId, report, app, context, id)
                    // The row is reloaded so locking sees any fields that the report and finalise
                    // steps changed. It is null if the row no longer exists.
                    dao.getSurveyById(id)
                }
                // The reloaded row is wrapped in a new state holder that exists only for this
                // call.
                lockSurveyAndSync(dao, app, context, mutableStateOf(fresh), viewModel)
                // ReportFinalisedToast is constructed and then invoked immediately.
                ReportFinalisedToast(context, viewModel)()
            } catch (e: Exception) {
                // The toast message is built from e.message, so it may read "null" when the
                // exception carries no message.
                Toast.makeText(context, "Finalise failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Shown while a survey is pending deletion. Dismissing or pressing Cancel clears the pending
    // survey.
    surveyToDelete.value?.let { survey ->
        AlertDialog(
            onDismissRequest = { surveyToDelete.value = null },
            title = { Text("Delete survey?") },
            text = { Text("${survey.clientName}: the survey, its readings, photos and report are removed.") },
            confirmButton = {
                TextButton(onClick = {
                    if (viewModel.currentSurveyId.value == survey.id) viewModel.resetSession()
                    scope.launch(Dispatchers.IO) { deleteSurveyData(survey, dao, context, surveyToDelete) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { surveyToDelete.value = null }) { Text("Cancel") } }
        )
    }

    // The whole page is one lazy list, so the history rows and the form sections share a single
    // scroll.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.setShowHistory(false) }) { Text("Survey Form") }
                Button(onClick = { viewModel.setShowHistory(true) }) { Text("History (${surveys.size})") }
                // Clears the session and returns to the form. The next save then generates a new
                // UUID, because currentSurveyId is null.
                OutlinedButton(onClick = { viewModel.resetSession(); viewModel.setShowHistory(false) }) { Text("New") }
            }
        }
        // Only one branch is emitted per composition: either the history rows and backups, or the
        // form sections.
        if (showHistory) {
            // Keyed by survey id, so each row keeps its identity and remembered state when surveys
            // are added or removed.
            items(
                surveys.size,
                key = SurveyHistoryItemKey({ it.id }, surveys),
                contentType = SurveyHistoryItemContentType(SurveyHistoryNullContentType, surveys)
            ) { index ->
                val survey = surveys[index]
                // The card text is light (SurveyCardContent), so the card keeps dark colours in both themes.
                MaterialTheme(colorScheme = darkColorScheme()) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // Content() is called with SurveyCardContent as its receiver. It renders
                        // the card using the callbacks and access flag given here.
                        with(
                            SurveyCardContent(
                                survey = survey,
                                locale = Locale.getDefault(),
                                onUnlockSurvey = { s ->
                                    UnlockSurveyAction(s) { scope.launch(Dispatchers.IO) { unlockSurveyReport(it, dao, context) } }()
                                },
                                onSelectSurvey = { s ->
                                    SelectSurveyAction({
                                        // After selection, saveSurvey resolves this id through
                                        // dao.getSurveyById and overwrites that row rather than
                                        // creating a new one.
                                        viewModel.setSelectedSurvey(it)
                                        viewModel.setCurrentSurveyId(it.id)
                                        // Switches back to the form so the selected survey can be
                                        // edited.
                                        viewModel.setShowHistory(false)
                                    }, s)()
                                },
                                hasAccess = hasAccess,
                                onShareReport = { s -> scope.launch { shareSurveyReport(s, context, dao, userId) } },
                                onShowPaywall = onShowPaywall
                            )
                        ) { Content() }
                        Row {
                            // Opening a report launches a coroutine in the page scope, passing the
                            // survey, dao and userId.
                            TextButton(onClick = OpenReportAction({ s -> scope.launch { openSurveyReport(s, context, dao, userId) } }, survey)) { Text("Open Report") }
                            // This only marks the survey as pending. The actual deletion waits for
                            // confirmation in the dialog.
                            TextButton(onClick = DeleteSurveyAction({ s -> surveyToDelete.value = s }, survey)) { Text("Delete") }
                        }
                    }
                }
            }
            // The backups heading and its rows appear only when at least one backup exists.
            if (reportBackups.isNotEmpty()) {
                item { Text("Report Backups", fontWeight = FontWeight.Bold) }
                // Backup rows have no key, so they are identified by position.
                items(reportBackups.size) { index ->
                    val backup = reportBackups[index]
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(8.dp)) {
                            Text(backup.siteName, fontWeight = FontWeight.Bold)
                            Text(backup.metricsSummary)
                            TextButton(onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(backup.publicStorageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }) { Text("Open Backup") }
                        }
                    }
                }
            }
        } else {
            item {
                // selectedSurvey.value may be null, in which case the form is titled "New Survey".
                SurveyForm(viewModel, selectedSurvey.value, currentLocation, clinometerDegrees, deviceHeading, deviceAccuracy, towers.value)
            }
            item { RecommendationCard(viewModel, dao, metricsList.value, context) }
            item { CatalogueCard(viewModel, hardwareItems) }
            item {
                // The callback receives the captured file. Processing runs on the IO dispatcher
                // and uses the slot held in currentPhotoCategory at that moment.
                PhotoSection(viewModel, currentPhotoCategory) { file ->
                    scope.launch(Dispatchers.IO) {
                        processCapturedPhoto(context, file, currentPhotoCategory, viewModel, scope, selectedSurvey, dao)
                    }
                }
            }
            item {
                // A locked survey disables all four action buttons below.
                val locked = selectedSurvey.value?.isLocked == true
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (locked) Text("This survey is locked. Long-press its lock in the history to unlock it.")
                    automationStatus.value?.let { Text(it) }
                    // Disabled while the survey is locked or a draft save is already running, so a
                    // second tap cannot start an overlapping save.
                    Button(enabled = !locked && !isDraftSyncing.value, onClick = {
                        scope.launch { SurveyDraftSaver(app, isDraftSyncing, saveSurvey, dao, context, userId, towers, viewModel)() }
                    }) { Text(if (isDraftSyncing.value) "Saving..." else "Save Draft") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Passing true runs the "before" readings and false runs the "after"
                        // readings. Both buttons save the form before the flow starts.
                        Button(enabled = !locked && automationStatus.value == null, onClick = {
                            scope.launch { SaveAndStartAutomatedFlow(saveSurvey, startAutomatedFlow, true)() }
                        }) { Text("Auto Test (Before)") }
                        Button(enabled = !locked && automationStatus.value == null, onClick = {
                            scope.launch { SaveAndStartAutomatedFlow(saveSurvey, startAutomatedFlow, false)() }
                        }) { Text("Auto Test (After)") }
                    }
                    // Finalising can be started again while a previous finalise is still running,
                    // because only the lock state is checked.
                    Button(enabled = !locked, onClick = finaliseAndLock) { Text("Finalise & Lock Report") }
                }
            }
        }
    }
}

/**
 * Every field is controlled: it shows the view model's current value and sends edits back through
 * the matching setter, so the form holds no text of its own.
 */
@Composable
private fun SurveyForm(
    vm: SurveySessionViewModel,
    selected: SurveyEntity?,
    location: LatLng?,
    clinometerDegrees: Float,
    heading: Float,
    accuracy: Int,
    towers: List<TowerInfo>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Uses the survey id as the title when the client name is blank.
        Text(if (selected != null) "Survey: ${selected.clientName.ifBlank { selected.id }}" else "New Survey", fontWeight = FontWeight.Bold)
        TextInput("Client Name", vm.clientName.collectAsState().value, vm::setClientName)
        TextInput("Company Name", vm.clientCompanyName.collectAsState().value, vm::setClientCompanyName)
        TextInput("Contact Number", vm.contactNumber.collectAsState().value, vm::setContactNumber)
        TextInput("Site Address", vm.address.collectAsState().value, vm::setAddress)
        // Coordinates are formatted to five decimals using the default locale. Heading and tilt
        // are truncated to whole degrees by toInt, so 271.9 shows as 271.
        Text("Location: ${location?.let { "%.5f, %.5f".format(it.latitude, it.longitude) } ?: "unknown"}  Heading: ${heading.toInt()}° (accuracy $accuracy)  Tilt: ${clinometerDegrees.toInt()}°")
        // Uses the same first-serving-tower rule as saveSurvey, so the tower shown is the one
        // whose position and id are saved.
        towers.firstOrNull { it.isServing }?.let { Text("Serving tower: ${it.type} ${it.id} (PCI ${it.pci})") }

        Text("Site", fontWeight = FontWeight.Bold)
        SwitchRow("Mounting available", vm.mounting.collectAsState().value, vm::setMounting)
        SwitchRow("Power available", vm.power.collectAsState().value, vm::setPower)
        SwitchRow("Ceiling access", vm.ceiling.collectAsState().value, vm::setCeiling)
        SwitchRow("Cable route clear", vm.routeClear.collectAsState().value, vm::setRouteClear)
        SwitchRow("Solar power required", vm.solarPower.collectAsState().value, vm::setSolarPower)
        // Enum options are listed in declaration order and shown through their toString.
        Choice("Building Size", vm.buildingSize.collectAsState().value, BuildingSize.entries, vm::setBuildingSize)
        TextInput("Custom Size (m²)", vm.customBuildingSizeSqM.collectAsState().value, vm::setCustomBuildingSizeSqM)
        Choice("Levels", vm.buildingLevels.collectAsState().value, BuildingLevels.entries, vm::setBuildingLevels)
        Choice("Internal Walls", vm.internalWalls.collectAsState().value, InternalWalls.entries, vm::setInternalWalls)
        Choice("Ceiling Type", vm.ceilingType.collectAsState().value, CeilingType.entries, vm::setCeilingType)
        Choice("Coverage Goal", vm.coverageGoal.collectAsState().value, CoverageGoal.entries, vm::setCoverageGoal)

        Text("Outdoor Antenna", fontWeight = FontWeight.Bold)
        val antennas by vm.antennas.collectAsState()
        // When no model is set, "Choose antenna" is shown. A pick is resolved to the first
        // catalogue antenna with that model name, so duplicate names always select the first one.
        Choice("Catalogue", vm.outdoorAntennaModel.collectAsState().value.ifBlank { "Choose antenna" }, antennas.map { it.model }) { model ->
            antennas.firstOrNull { it.model == model }?.let(vm::selectOutdoorAntenna)
        }
        TextInput("Antenna Type", vm.selectedOutdoorAntenna.collectAsState().value, vm::setSelectedOutdoorAntenna)
        Text("Gain ${vm.outdoorAntennaGain.collectAsState().value}  Freq ${vm.outdoorAntennaFreq.collectAsState().value}  Connector ${vm.outdoorAntennaConnector.collectAsState().value}")
        NumberInput("Outdoor Antennas", vm.outdoorQty.collectAsState().value, vm::setOutdoorQty)

        Text("Indoor Distribution", fontWeight = FontWeight.Bold)
        NumberInput("Dome Antennas", vm.domeQty.collectAsState().value, vm::setDomeQty)
        NumberInput("Flat Panel Antennas", vm.flatQty.collectAsState().value, vm::setFlatQty)
        Choice("Booster Port", vm.boosterPortType.collectAsState().value, listOf("N-Type Female", "SMA Female"), vm::setBoosterPortType)
        Choice("Splitter Family", vm.splitterFamily.collectAsState().value, listOf("N-Type", "SMA"), vm::setSplitterFamily)
        NumberInput("N 2-Way", vm.qtyN2Way.collectAsState().value, vm::setQtyN2Way)
        NumberInput("N 3-Way", vm.qtyN3Way.collectAsState().value, vm::setQtyN3Way)
        NumberInput("N 4-Way", vm.qtyN4Way.collectAsState().value, vm::setQtyN4Way)
        NumberInput("SMA 2-Way", vm.qtySma2Way.collectAsState().value, vm::setQtySma2Way)
        NumberInput("SMA 3-Way", vm.qtySma3Way.collectAsState().value, vm::setQtySma3Way)
        NumberInput("SMA 4-Way", vm.qtySma4Way.collectAsState().value, vm::setQtySma4Way)
        Choice("Cable", vm.selectedCable.collectAsState().value, listOf("LMR 400", "RG 58", "RG 58u"), vm::setSelectedCable)
        TextInput("Extra Cable (m)", vm.manualExtraCable.collectAsState().value, vm::setManualExtraCable)
        // These counts are derived by the view model and cannot be edited here. saveSurvey stores
        // nQty and smaQty as the connector quantities.
        Text("Jumpers: N-Type ${vm.nQty.collectAsState().value}, SMA ${vm.smaQty.collectAsState().value}  (antennas ${vm.totalAntennas.collectAsState().value}, N ports ${vm.totalNPorts.collectAsState().value}, SMA ports ${vm.totalSmaPorts.collectAsState().value})")

        Text("Mast & Mounting", fontWeight = FontWeight.Bold)
        NumberInput("Masts", vm.mastQty.collectAsState().value, vm::setMastQty)
        NumberInput("Pole 3m", vm.pole3m.collectAsState().value, vm::setPole3m)
        NumberInput("Pole 6m", vm.pole6m.collectAsState().value, vm::setPole6m)
        NumberInput("Tripod S", vm.tripodS.collectAsState().value, vm::setTripodS)
        NumberInput("Tripod M", vm.tripodM.collectAsState().value, vm::setTripodM)
        NumberInput("Tripod L", vm.tripodL.collectAsState().value, vm::setTripodL)
        NumberInput("Bracket 150mm", vm.straight150.collectAsState().value, vm::setStraight150)
        NumberInput("Bracket 300mm", vm.straight300.collectAsState().value, vm::setStraight300)
        // The text is split on newlines into the note list and joined back for display. A blank
        // line therefore becomes an empty note, and saveSurvey stores the list as a JSON array.
        TextInput("Mast Notes (one per line)", vm.mastNotes.collectAsState().value.joinToString("\n")) { vm.setMastNotes(it.split("\n")) }
        TextInput("Installation Notes", vm.installationNotes.collectAsState().value, vm::setInstallationNotes)
    }
}

/**
 * Builds recommendation input from each SIM's metrics map and the building choices. The result is
 * computed asynchronously and shown next to a quick kit from HardwareAdvisor.
 */
@Composable
private fun RecommendationCard(vm: SurveySessionViewModel, dao: SurveyDao, metrics: List<Map<String, String>>, context: Context) {
    val size by vm.buildingSize.collectAsState()
    val customSize by vm.customBuildingSizeSqM.collectAsState()
    val levels by vm.buildingLevels.collectAsState()
    val walls by vm.internalWalls.collectAsState()
    val ceiling by vm.ceilingType.collectAsState()
    val goal by vm.coverageGoal.collectAsState()
    // Each SIM contributes at most one band, and "-" is dropped. A missing or non-numeric RSRP
    // becomes -140 and a missing RSSNR becomes 0, so a SIM with no readings counts as weakest
    // signal.
    val recMetrics = metrics.map {
        RecommendationMetrics(
            connectedBands = listOfNotNull(it["Band"]).filter { band -> band != "-" },
            rsrp = it["RSRP"]?.toIntOrNull() ?: -140,
            sinr = it["RSSNR"]?.toIntOrNull() ?: 0,
            rat = it["RAT"] ?: ""
        )
    }
    // The country code is empty when there is no telephony service or no network country.
    val countryIso = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso.orEmpty()
    // Recomputed whenever the metrics or any building choice changes. The custom size becomes null
    // when it does not parse, and the result is null until the first computation finishes.
    val recommendation by produceState<HardwareRecommendation?>(null, recMetrics, size, customSize, levels, walls, ceiling, goal) {
        value = HardwareRecommendationEngine.getRecommendation(
            dao, countryIso, recMetrics, size, customSize.toFloatOrNull(), levels, walls, ceiling, goal
        )
    }
    // The quick kit uses only the first SIM's metrics, or an empty map when there are none.
    val advice = HardwareAdvisor.getRecommendation(metrics.firstOrNull() ?: emptyMap())
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Hardware Recommendation", fontWeight = FontWeight.Bold)
            recommendation?.let { rec ->
                OptionText("Primary", rec.primaryOption)
                rec.alternativeOption?.let { OptionText("Alternative", it) }
                Text("Max gain ${rec.maxGain} dB · ${rec.standards}")
                Text(rec.logicSummary)
                // Copies the primary option's indoor antenna count into the session through
                // setTotalServerAntennas.
                TextButton(onClick = { vm.setTotalServerAntennas(rec.primaryOption.indoorAntennaQty) }) {
                    Text("Use ${rec.primaryOption.indoorAntennaQty} indoor antennas")
                }
            } ?: Text("No booster in the catalogue covers the measured bands.")
            Text("Quick kit: ${advice.boosterModel} + ${advice.donorAntenna} + ${advice.indoorAntenna}")
            Text(advice.reasoning)
        }
    }
}

@Composable
private fun OptionText(label: String, option: HardwareOption) {
    // The splitter line appears only when the option names a splitter type.
    Text("$label: ${option.modelName} (${option.boosterType})", fontWeight = FontWeight.Bold)
    Text(option.specifications)
    Text("Donor: ${option.donorAntenna} (${option.donorSpecs})")
    Text("Indoor: ${option.indoorAntennaQty}x ${option.indoorAntenna} (${option.serverSpecs})")
    option.splitterType?.let { Text("Splitters: $it") }
}

@Composable
private fun CatalogueCard(vm: SurveySessionViewModel, hardwareItems: List<HardwareItemEntity>) {
    val boosters by vm.boosters.collectAsState()
    // The whole card is omitted when both the booster list and the hardware items are empty.
    if (hardwareItems.isEmpty() && boosters.isEmpty()) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text("Hardware Catalogue", fontWeight = FontWeight.Bold)
            boosters.forEach { Text("Booster: ${it.modelName} (${it.boosterType}) with ${it.donorAntenna} + ${it.indoorAntenna}") }
            hardwareItems.forEach { Text("${it.category}: ${it.name} (${it.modelNumber}) ${it.specifications}") }
        }
    }
}

/**
 * Opens an inline camera for the chosen slot and lists every slot with its thumbnail. Captured
 * files go to captureCallback, which also closes the camera.
 */
@Composable
private fun PhotoSection(
    vm: SurveySessionViewModel,
    currentPhotoCategory: MutableState<String>,
    captureCallback: (File) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val photos by vm.capturedPhotos.collectAsState()
    val showCamera = remember { mutableStateOf(false) }
    // Starts at 0. bindCamera sets it to 1 once binding succeeds, or to -1 when CameraX cannot
    // start.
    val cameraState = remember { mutableIntStateOf(0) } // 0 starting, 1 ready, -1 CameraX unavailable
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    // A single thread runs the capture callbacks. CameraExecutorDisposable ties it to this
    // composable's lifetime.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) { CameraExecutorDisposable(cameraExecutor) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Site Photos", fontWeight = FontWeight.Bold)
            if (showCamera.value) {
                Text("Capturing: ${currentPhotoCategory.value}")
                // The factory runs when the view is created, so binding starts each time the
                // camera is reopened.
                AndroidView(
                    factory = { ctx -> PreviewView(ctx).also { bindCamera(ctx, lifecycleOwner, it, imageCapture, cameraState) } },
                    modifier = Modifier.fillMaxWidth().height(240.dp)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        val photoFile = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
                        val onCaptured: (File) -> Unit = { captureCallback(it); showCamera.value = false }
                        when (cameraState.intValue) {
                            1 -> imageCapture.value?.takePicture(
                                ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                                cameraExecutor,
                                CameraXImageSavedCallback({ e -> Log.e("SurveyCamera", "Capture failed", e) }, onCaptured, photoFile)
                            )
                            -1 -> CameraStandIn.takePicture(photoFile, onCaptured)
                            else -> Toast.makeText(context, "Camera is starting", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Take Photo") }
                    OutlinedButton(onClick = { showCamera.value = false }) { Text("Close Camera") }
                }
            }
            // A slot's position in PHOTO_CATEGORIES is the index used to look up its photo, which
            // also decides whether the button reads Retake or Capture.
            PHOTO_CATEGORIES.forEachIndexed { index, category ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(56.dp)) { photos[index]?.let { PhotoThumbnail(it) } }
                    Text(category, modifier = Modifier.weight(1f))
                    // The category is set before the camera opens, so the capture is filed under
                    // this slot.
                    TextButton(onClick = { currentPhotoCategory.value = category; showCamera.value = true }) {
                        Text(if (photos[index] != null) "Retake" else "Capture")
                    }
                }
            }
        }
    }
}

@Composable
private fun PhotoThumbnail(photo: SurveyPhotoEntity) {
    val context = LocalContext.current
    val bitmap = remember(photo.fileUri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(photo.fileUri) { loadPhotoCaptureSlot(photo, bitmap, context) }
    bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = photo.photoCategory, modifier = Modifier.size(56.dp)) }
}

// Binds preview and capture to the lifecycle; cameraState turns -1 where CameraX can't start.
private fun bindCamera(
    context: Context,
    owner: LifecycleOwner,
    previewView: PreviewView,
    imageCapture: MutableState<ImageCapture?>,
    cameraState: MutableState<Int>
) {
    try {
        // getInstance can throw synchronously, which the outer catch handles. Failures inside the
        // listener are handled by the inner catch.
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so the camera state is written on the main
        // thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val capture = ImageCapture.Builder().build()
                // Any earlier binding is released first, because a reopened camera creates a new
                // PreviewView and binds again.
                provider.unbindAll()
                // Throws when the device has no back camera or the use cases cannot be bound,
                // which sets the state to -1.
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                // The capture is published before the state becomes 1, so the Take Photo button
                // never sees state 1 with a null capture.
                imageCapture.value = capture
                cameraState.value = 1
            } catch (e: Exception) {
                Log.w("SurveyCamera", "CameraX unavailable: ${e.message}")
                cameraState.value = -1
            }
        }, ContextCompat.getMainExecutor(context))
    } catch (e: Exception) {
        Log.w("SurveyCamera", "CameraX unavailable: ${e.message}")
        cameraState.value = -1
    }
}

@Composable
private fun TextInput(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun NumberInput(label: String, value: Int, onChange: (Int) -> Unit) {
    // Non-digits are stripped before parsing, so "12a3" becomes 123 and a minus sign is dropped.
    // An empty field or a value beyond Int range becomes 0, which is then shown.
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { text -> onChange(text.filter(Char::isDigit).toIntOrNull() ?: 0) },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A generic dropdown that labels each option with toString. Each instance keeps its own open
 * state, and choosing an option closes the menu.
 */
@Composable
private fun <T> Choice(label: String, value: T, options: List<T>, onSelect: (T) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $value") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.toString()) }, onClick = { onSelect(option); expanded.value = false })
            }
        }
    }
}
