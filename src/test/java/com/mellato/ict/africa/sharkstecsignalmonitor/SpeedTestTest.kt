package com.mellato.ict.africa.sharkstecsignalmonitor

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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

    /** Runs the test off the main thread while the main looper serves the managers' callbacks. */
    private fun runTest(manager: ISpeedTestManager, device: () -> Unit = {}): SpeedTestResult? {
        var result: SpeedTestResult? = null
        val job = CoroutineScope(Dispatchers.IO).launch { manager.runSpeedTest({ _, _ -> }, { result = it }) }
        while (!job.isCompleted) {
            device()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result
    }

    @Test
    fun wifiTestMeasuresDownloadUploadAndPing() {
        val result = runTest(WifiSpeedTestManager(app))!!
        assertTrue(result.toString(), result.download > 0f && result.upload > 0f && result.ping > 0)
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

        val result = runTest(Sim1SpeedTestManager(app)) {
            connectivity.networkCallbacks.filter { answered.add(it) }.forEach { it.onAvailable(simNetwork) }
        }!!

        assertTrue(result.toString(), result.download > 0f && result.upload > 0f)
        assertTrue(shadowOf(simNetwork).boundSocketCount() > 0)
        assertEquals(null, connectivityManager.boundNetworkForProcess)
    }
}
