/*
 * Runs the speed-test managers after SpeedTestServer.start() in setUp: a Wi-Fi run chosen through
 * runSelectedSpeedTest must be saved to the survey's history, and a SIM 1 run must send its
 * traffic over that SIM's network without changing the process-wide binding. Both runs go through
 * runOffMain so the managers' main-looper callbacks are delivered while they work.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = SpeedTestServer.start()

    /** Runs the block off the main thread while the main looper serves the managers' callbacks. */
    private fun runOffMain(block: suspend () -> Unit) {
        // Exceptions are not collected here: a failing block just ends the job, the loop stops,
        // and the assertions on the result report it.
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun wifiTestFromTheSpeedTabIsSavedToTheSurveyHistory() {
        val dao = (app as SignalMonitorApp).database.surveyDao()
        val selected = mutableStateOf("WiFi")
        val result = mutableStateOf<SpeedTestResult?>(null)
        val history = mutableStateOf<List<SpeedTestResultEntity>>(emptyList())
        runOffMain {
            // coroutineScope returns only when every coroutine that runSelectedSpeedTest launches
            // into this scope has finished, so the saved row exists before loadSpeedTestHistory
            // reads it.
            coroutineScope {
                runSelectedSpeedTest(
                    "Vodacom", Sim1SpeedTestManager(app), "MTN", Sim2SpeedTestManager(app), WifiSpeedTestManager(app),
                    selected, mutableStateOf(0f), mutableStateOf(""), "survey-1", dao, this, result,
                    mutableStateOf(true), mutableStateOf(true)
                )
            }
            loadSpeedTestHistory(dao, "survey-1", history)
        }

        val measured = result.value!!
        assertTrue(measured.toString(), measured.download > 0f && measured.upload > 0f && measured.ping > 0)
        // single() requires exactly one history row for survey-1, the one this run saved.
        val saved = history.value.single()
        assertEquals("WiFi", saved.interfaceName)
        assertEquals(measured.download, saved.downloadSpeed)
        assertEquals(measured.ping, saved.ping)
    }

    @Test
    fun sim1TestRunsOverThatSimsNetwork() {
        // The device stand-in hands out the SIM in slot 0 (subscription 1) its own cellular network
        DeviceSetup.apply()
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!

        var result: SpeedTestResult? = null
        val progress = mutableListOf<Pair<String, Float>>()
        runOffMain { Sim1SpeedTestManager(app).runSpeedTest({ speed, phase -> progress += phase to speed }, { result = it }) }

        val measured = result!!
        assertTrue(measured.toString(), measured.download > 0f && measured.upload > 0f && measured.ping > 0)
        // The socket count on subscription 1's network shows sockets were bound to that network,
        // and the null process binding shows this was not done by rebinding the whole process.
        assertTrue(shadowOf(DeviceSetup.SimNetworks.networks.getValue(1)).boundSocketCount() > 0)
        assertEquals(null, connectivityManager.boundNetworkForProcess)
        // both phases run to their deadline, reporting speed as they go
        assertTrue(progress.count { it.first == "Download (SIM 1)" && it.second > 0f } > 1)
        assertTrue(progress.count { it.first == "Upload (SIM 1)" && it.second > 0f } > 1)
    }
}
