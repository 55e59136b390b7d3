package com.mellato.ict.africa.sharkstecsignalmonitor

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.SubscriptionManager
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = SpeedTestServer.start()

    /** Runs the block off the main thread while the main looper serves the managers' callbacks. */
    private fun runOffMain(device: () -> Unit = {}, block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        while (!job.isCompleted) {
            device()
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
        val saved = history.value.single()
        assertEquals("WiFi", saved.interfaceName)
        assertEquals(measured.download, saved.downloadSpeed)
        assertEquals(measured.ping, saved.ping)
    }

    @Test
    fun sim1TestRunsOverThatSimsNetwork() {
        // The device: READ_PHONE_STATE granted, a SIM in slot 0, and its cellular network handed out on request
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo()
        )
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        val simNetwork = ShadowNetwork.newInstance(101)
        val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

        var result: SpeedTestResult? = null
        runOffMain(device = {
            connectivity.networkCallbacks.filter { answered.add(it) }.forEach { it.onAvailable(simNetwork) }
        }) { Sim1SpeedTestManager(app).runSpeedTest({ _, _ -> }, { result = it }) }

        val measured = result!!
        assertTrue(measured.toString(), measured.download > 0f && measured.upload > 0f)
        assertTrue(shadowOf(simNetwork).boundSocketCount() > 0)
        assertEquals(null, connectivityManager.boundNetworkForProcess)
    }
}
