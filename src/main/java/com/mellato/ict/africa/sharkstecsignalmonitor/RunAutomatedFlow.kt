/*
 * Runs a survey's automated pass: speed tests for SIM 1, SIM 2 when present, and WiFi, then signal
 * readings, a report file and the finalize step. Each test's result is saved by a separate IO job,
 * and all those jobs are joined before the later steps. The database steps run one after another
 * because each later step works from what was saved before it. automationStatus holds the progress
 * text shown while this runs and is reset to null at the end, whether the pass succeeds or fails.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Automation coroutine for a survey.
 * Sequence:
 *   1. Run SIM1 speed test → save
 *   2. Run SIM2 speed test → save  (if a second SIM is present)
 *   3. Run WiFi speed test → save
 *   4. Capture signal readings
 *   5. Generate professional report
 *   6. Finish the report
 */
suspend fun runAutomatedFlow(
    sim1Manager: Sim1SpeedTestManager,
    sim2Manager: Sim2SpeedTestManager,
    wifiManager: WifiSpeedTestManager,
    metricsList: State<List<Map<String, String>>>,
    automationStatus: MutableState<String?>,
    scope: CoroutineScope,
    dao: SurveyDao,
    surveyId: String,
    isBefore: Boolean,
    userId: String,
    context: Context,
    towers: State<List<TowerInfo>>,
    app: SignalMonitorApp,
    sessionViewModel: SurveySessionViewModel
) {
    try {
        // A map counts as SIM 1 or SIM 2 only by its SIM_SLOT value "0" or "1"; if several maps
        // match, the first one wins.
        val sim1Metrics = metricsList.value.firstOrNull { it["SIM_SLOT"] == "0" }
        val sim2Metrics = metricsList.value.firstOrNull { it["SIM_SLOT"] == "1" }
        val sim1Name   = sim1Metrics?.get("OPERATOR") ?: "SIM 1"
        val sim2Name   = sim2Metrics?.get("OPERATOR") ?: "SIM 2"
        // Takes the first map whatever its slot, so the SSID is read from whichever SIM or WiFi
        // entry comes first.
        val wifiMetrics = metricsList.value.firstOrNull()
        val wifiSsid   = wifiMetrics?.get("WIFI_SSID") ?: "WiFi"
        // A missing or non-numeric SUB_ID becomes null rather than throwing.
        val sim1SubId  = sim1Metrics?.get("SUB_ID")?.toIntOrNull()
        val sim2SubId  = sim2Metrics?.get("SUB_ID")?.toIntOrNull()

        data class SpeedTestJob(val name: String, val subId: Int?, val type: String)
        val queue = listOf(
            SpeedTestJob(sim1Name,  sim1SubId,  "SIM 1"),
            SpeedTestJob(sim2Name,  sim2SubId,  "SIM 2"),
            SpeedTestJob(wifiSsid,  null,      "WiFi")
        )

        val saves = mutableListOf<Job>()
        for (job in queue) {
            // With no slot "1" map there is no second SIM, so the loop runs only two tests.
            if (job.type == "SIM 2" && sim2Metrics == null) continue
            automationStatus.value = "Running automated speed test: ${job.name}..."
            // Any type other than the two SIM labels falls through to the WiFi manager.
            val manager: ISpeedTestManager = when (job.type) {
                "SIM 1" -> sim1Manager
                "SIM 2" -> sim2Manager
                else    -> wifiManager
            }
            manager.runSpeedTest(
                onProgress = { _, _ -> },
                onComplete = { res ->
                    saves += scope.launch(Dispatchers.IO) {
                        insertSpeedTestResult(dao, surveyId, job.name, res, isBefore)
                    }
                }
            )
            delay(500)
        }
        // The report is built only once every result is saved
        saves.joinAll()

        automationStatus.value = "Capturing signal readings..."
        withContext(Dispatchers.IO) {
            insertBandReadings(metricsList, dao, surveyId, isBefore)
        }

        automationStatus.value = "Generating professional report..."
        val reportFile = withContext(Dispatchers.IO) {
            generateReportFile(
                dao, userId, surveyId,
                context, towers
            )
        }

        withContext(Dispatchers.IO) {
            surveyFinalizeFlow(dao, userId, reportFile, app, context, surveyId)
        }

        automationStatus.value = null
        withContext(Dispatchers.Main) {
            showSurveySavedToast(context, sessionViewModel)
        }
    } catch (e: Exception) {
        automationStatus.value = null
        e.printStackTrace()
    }
}
