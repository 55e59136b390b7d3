package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun runSelectedSpeedTest(
    sim1Name: String,
    sim1Manager: Sim1SpeedTestManager,
    sim2Name: String,
    sim2Manager: Sim2SpeedTestManager,
    wifiManager: WifiSpeedTestManager,
    selectedInterface: MutableState<String>,
    currentSpeed: MutableState<Float>,
    currentPhase: MutableState<String>,
    activeSurveyId: String?,
    dao: SurveyDao?,
    scope: CoroutineScope,
    testResult: MutableState<SpeedTestResult?>,
    isRunning: MutableState<Boolean>,
    saveToReport: MutableState<Boolean>
) {
    // Checked in order, so if both SIM names are equal the first SIM's manager wins.
    val manager: ISpeedTestManager = when (selectedInterface.value) {
        sim1Name -> sim1Manager
        sim2Name -> sim2Manager
        // Anything other than the two SIMs runs over Wi-Fi
        else -> wifiManager
    }

    // This function only clears isRunning, and only once onComplete fires.
    manager.runSpeedTest(
        onProgress = { speed, phase ->
            currentSpeed.value = speed
            currentPhase.value = phase
        },
        onComplete = { result ->
            testResult.value = result
            isRunning.value = false
            currentPhase.value = "Final Download"
            currentSpeed.value = result.download

            if (activeSurveyId != null && dao != null && saveToReport.value) {
                // The insert runs on the IO dispatcher in the caller's scope, so onComplete does not
                // wait for it. Nothing is stored unless a survey ID, a DAO and saveToReport are
                // all present.
                scope.launch(Dispatchers.IO) {
                    dao.insertSpeedTest(
                        SpeedTestResultEntity(
                            surveyId = activeSurveyId,
                            interfaceName = selectedInterface.value,
                            downloadSpeed = result.download,
                            uploadSpeed = result.upload,
                            ping = result.ping,
                            jitter = result.jitter
                        )
                    )
                }
            }
        }
    )
}
