/*
 * Builds the speed test tab from remembered state: three interface chips, the gauge, the save
 * switch, the start button, the last result and, when a survey is open, that survey's saved
 * results read through the DAO. The start button clears the result and sets isRunning, then hands
 * every state holder to runSelectedSpeedTest inside a coroutineScope. The history is reloaded only
 * after that call and everything it launched in the scope have finished. The survey id is the only
 * key: a blank id means no saving option and no history list.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The SPEED tab: pick SIM 1, SIM 2 or Wi-Fi, run the test with the gauge showing its progress, see the
 * result, optionally save it to the current survey, and list that survey's saved tests.
 */
@Composable
fun SpeedTestPage(filteredMetrics: List<Map<String, String>>, currentSurveyId: String) {
    val context = LocalContext.current
    // remember keeps one DAO and one manager per interface for the life of this composition, not
    // one per recomposition.
    val dao = remember { (context.applicationContext as SignalMonitorApp).database.surveyDao() }
    val sim1Manager = remember { Sim1SpeedTestManager(context) }
    val sim2Manager = remember { Sim2SpeedTestManager(context) }
    val wifiManager = remember { WifiSpeedTestManager(context) }
    val scope = rememberCoroutineScope()

    // Operator names as the automated flow takes them from the metrics rows of each slot
    val sim1Name = filteredMetrics.firstOrNull { it["SIM_SLOT"] == "0" }?.get("OPERATOR") ?: "SIM 1"
    val sim2Name = filteredMetrics.firstOrNull { it["SIM_SLOT"] == "1" }?.get("OPERATOR") ?: "SIM 2"
    val interfaces = listOf(sim1Name, sim2Name, "WiFi")

    // Holds a display name from interfaces, starting with SIM 1's name at first composition.
    val selectedInterface = remember { mutableStateOf(sim1Name) }
    val currentSpeed = remember { mutableStateOf(0f) }
    val currentPhase = remember { mutableStateOf("Ready") }
    val testResult = remember { mutableStateOf<SpeedTestResult?>(null) }
    val isRunning = remember { mutableStateOf(false) }
    val saveToReport = remember { mutableStateOf(true) }
    val history = remember { mutableStateOf<List<SpeedTestResultEntity>>(emptyList()) }
    // Blank and missing ids are treated alike from here on: "" and " " both mean no survey is
    // open.
    val surveyId = currentSurveyId.ifBlank { null }

    // Reruns whenever the survey id changes, and empties the list when no survey is open so
    // another survey's tests are not shown.
    LaunchedEffect(surveyId) {
        if (surveyId != null) loadSpeedTestHistory(dao, surveyId, history) else history.value = emptyList()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chips are disabled while a test runs, so the selected interface cannot change under a
        // running test.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                interfaces.forEach { name ->
                    FilterChip(
                        selected = selectedInterface.value == name,
                        onClick = { selectedInterface.value = name },
                        enabled = !isRunning.value,
                        label = { Text(name) }
                    )
                }
            }
        }
        item {
            val result = testResult.value
            // Ping and jitter come from the last result and read 0 until one exists, while speed
            // and phase follow the running test.
            SpeedGaugeView(currentSpeed.value, currentPhase.value, result?.ping ?: 0, result?.jitter ?: 0)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled with no survey open, since there is no survey to save into.
                Switch(
                    checked = saveToReport.value,
                    onCheckedChange = { saveToReport.value = it },
                    enabled = surveyId != null
                )
                Text(
                    if (surveyId != null) "  Save to current survey" else "  No survey open: result not saved",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        item {
            // The click marks the run as started and clears the old result before launching. As a
            // result, the button and chips are disabled from the next frame and the gauge's ping
            // and jitter drop to 0.
            Button(
                onClick = {
                    isRunning.value = true
                    testResult.value = null
                    scope.launch {
                        // The save is launched in this scope, so the history is read after it lands
                        coroutineScope {
                            // The scope passed is the coroutineScope's own, so anything launched
                            // on it must complete before coroutineScope returns. If the run
                            // throws, the history reload below is skipped.
                            runSelectedSpeedTest(
                                sim1Name, sim1Manager, sim2Name, sim2Manager, wifiManager,
                                selectedInterface, currentSpeed, currentPhase, surveyId, dao,
                                this, testResult, isRunning, saveToReport
                            )
                        }
                        // Read again after the run so that a newly saved result appears in the
                        // list.
                        if (surveyId != null) loadSpeedTestHistory(dao, surveyId, history)
                    }
                },
                enabled = !isRunning.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isRunning.value) "Testing ${selectedInterface.value}..." else "Start speed test")
            }
        }
        // The result card appears only once testResult is set, and its title uses whichever
        // interface is selected at the time it is drawn.
        testResult.value?.let { result ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("Result: ${selectedInterface.value}", style = MaterialTheme.typography.titleMedium)
                        // %.2f rounds to two places in the default locale: 87.456 shows as 87.46,
                        // and some locales print a decimal comma.
                        Text("Download: %.2f Mbps".format(result.download))
                        Text("Upload: %.2f Mbps".format(result.upload))
                        Text("Ping: ${result.ping} ms")
                        Text("Jitter: ${result.jitter} ms")
                    }
                }
            }
        }
        // The history section exists only with a survey open; otherwise the switch text above
        // explains that nothing is saved.
        if (surveyId != null) {
            item { Text("Speed tests in this survey", style = MaterialTheme.typography.titleMedium) }
            if (history.value.isEmpty()) item { Text("None yet") }
            // Keyed by row id so each card keeps its identity as the list is reloaded.
            items(history.value, key = { it.id }) { test ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(test.interfaceName, style = MaterialTheme.typography.titleSmall)
                        Text("Down %.2f / Up %.2f Mbps, ping ${test.ping} ms, jitter ${test.jitter} ms"
                            .format(test.downloadSpeed, test.uploadSpeed))
                    }
                }
            }
        }
    }
}
