/*
 * Checks how SignalProvider, BandRulesRepository, AlignmentAssistantPage and MainActivity turn the
 * device state set by DeviceSetup.apply into per-SIM metric maps, band compliance, tower lists,
 * alignment text and a compass heading. Every provider or activity call that waits on cell-info
 * callbacks goes through idling, which runs it on an IO thread while the test thread keeps
 * draining the Robolectric main looper. Tests that change the setup pass DeviceSetup.apply a
 * lambda that edits the JSON object of one SIM's serving cell before the provider is built.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.OpenCellIdStandIn
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SignalTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()
    /**
     * Outer link of the chain, so it runs before the compose rule: the compose rule starts a
     * ComponentActivity, which Robolectric's package manager must already list, and this before()
     * adds it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** Runs a suspending call off the main thread while the main looper (cell-info callbacks) keeps going. */
    @OptIn(DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> idling(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO because it waits on main-looper callbacks; run on this
        // test thread, which is the looper's own thread, those callbacks could never be delivered.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        // Each pass drains whatever is queued on the main looper, then sleeps 5 ms so the IO
        // thread can post more.
        while (!result.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // getCompleted rethrows the block's exception if it failed, so a provider error fails the
        // test at this point.
        return result.getCompleted()
    }

    @Test
    fun twoSimsGiveOneMetricsMapEachInSlotOrder() {
        DeviceSetup.apply()
        // Index 0 of the returned list is slot 0 and index 1 is slot 1, so each assertion below
        // reads one field across both SIMs in slot order.
        val metrics = idling { SignalProvider(app, BandRulesRepository(app)).getSignalMetrics() }
        assertEquals(listOf("0", "1"), metrics.map { it["SIM_SLOT"] })
        assertEquals(listOf("Vodacom", "MTN"), metrics.map { it["OPERATOR"] })
        assertEquals(listOf("B3", "B20"), metrics.map { it["Band"] })
        assertEquals(listOf("-95", "-108"), metrics.map { it["RSRP"] })
        assertEquals(listOf("true", "false"), metrics.map { it["IS_DATA_ACTIVE"] })
        assertEquals("1815.0 MHz", metrics[0]["Fc"])
        assertEquals("1", metrics[0]["NEIGHBOR_COUNT"])
        assertEquals("n78", metrics[0]["N1_Band"])
    }

    @Test
    fun aBandTheCountryDoesNotAllowFailsTheComplianceCheck() {
        // SIM 2 on LTE band 41 (EARFCN 40000), which South Africa's rules do not list.
        DeviceSetup.apply { it.getAsJsonArray("sims")[1].asJsonObject.getAsJsonArray("cells")[0].asJsonObject.addProperty("earfcn", 40000) }
        // The same repository instance is given to the provider and answers isBandAllowed, so the
        // check runs on the rules object the provider was built with.
        val repo = BandRulesRepository(app)
        val metrics = idling { SignalProvider(app, repo).getSignalMetrics() }
        // Expected pair: SIM 1's band 3 passes and SIM 2's band 41 fails.
        assertEquals(listOf(true, false), metrics.map { repo.isBandAllowed("za", it["RAT"], it["Band"]) })
    }

    @Test
    fun unavailableCellIdAndSnrStayUnknown() {
        // SIM 2's serving cell reports neither cell id nor RSSNR
        DeviceSetup.apply {
            it.getAsJsonArray("sims")[1].asJsonObject.getAsJsonArray("cells")[0].asJsonObject.apply {
                // Int.MAX_VALUE is the platform's CellInfo.UNAVAILABLE marker; the provider must
                // report it as -1, and with no SNR the interference field keeps its placeholder
                // text.
                addProperty("ci", Int.MAX_VALUE); addProperty("rssnr", Int.MAX_VALUE)
            }
        }
        val sim2 = idling { SignalProvider(app, BandRulesRepository(app)).getSignalMetrics() }[1]
        assertEquals(listOf("-1", "-1", "Calculating..."), listOf(sim2["CI"], sim2["RSSNR"], sim2["INTERFERENCE"]))
    }

    @Test
    fun towersComeFromTheStandInWithTheServingCellMarked() {
        OpenCellIdStandIn.start()
        DeviceSetup.apply()
        val towers = idling { SignalProvider(app, BandRulesRepository(app)).getTowerLocations(LatLng(-26.2041, 28.0473)) }
        // associateBy keeps the last tower for a repeated id, so a duplicated id would hide one
        // entry from these checks.
        val byId = towers.associateBy { it.id }
        // Both SIMs' serving cells are flagged, and their ids carry a prefix before the dash; the
        // cell 345678 has no prefix and is not serving.
        assertTrue(byId.getValue("1001-123456").isServing)
        assertEquals(-26.1950, byId.getValue("1001-123456").lat, 1e-6)
        assertTrue(byId.getValue("2002-234567").isServing)
        assertFalse(byId.getValue("345678").isServing)
        assertFalse("a cell 1200 km away is out of range", "456789" in byId)
    }

    @Test
    fun alignmentShowsTheBearingToTheServingTower() {
        // The tower lies due east of the user; the phone faces 60°, so the antenna turns 30° right.
        val towers = listOf(TowerInfo("9-1", "External", false, 0, -26.2041, 28.1000), TowerInfo("1-2", "LTE", true, 7, -26.2041, 28.0600))
        compose.setContent { AlignmentAssistantPage(emptyList(), towers, LatLng(-26.2041, 28.0473), 60f, SensorManager.SENSOR_STATUS_ACCURACY_LOW) }
        // The first tower in the list is not serving, so the page must pick the second, whose
        // isServing is true.
        compose.onNodeWithText("Tower 1-2 (LTE)").assertExists()
        // 0.0127° of longitude at latitude 26.2° is 0.0127 × 111.32 km × cos 26.2° ≈ 1.27 km, the
        // distance in the label.
        compose.onNodeWithText("Bearing 90°, 1.27 km").assertExists()
        compose.onNodeWithText("Turn right 30°").assertExists()
        compose.onNodeWithText("Compass accuracy: Low", substring = true).assertExists()
    }

    /**
     * Only create() is driven, so the activity has run onCreate but has not been started or
     * resumed.
     */
    private fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    @Test
    fun complianceAndSimFilterThroughMainActivity() {
        DeviceSetup.apply { it.getAsJsonArray("sims")[1].asJsonObject.getAsJsonArray("cells")[0].asJsonObject.addProperty("earfcn", 40000) }
        val activity = mainActivity()
        // updateSignalData waits on the same main-looper callbacks as the provider, so it also
        // goes through idling.
        idling { activity.updateSignalData() }
        assertEquals(listOf("0", "1"), activity.metricsListState.map { it.value["SIM_SLOT"] })
        assertFalse("band 41 is not allowed in ZA", activity.isBandCompliant.value)
        // filterMetricsBySim is private; both parameters erase to MutableState, the signature
        // getDeclaredMethod must match, so renaming or retyping it breaks this lookup only at run
        // time.
        val filter = MainActivity::class.java.getDeclaredMethod("filterMetricsBySim", MutableState::class.java, MutableState::class.java)
            .apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val shown = filter.invoke(activity, mutableStateOf(true), mutableStateOf(false)) as List<Map<String, String>>
        assertEquals(listOf("Vodacom"), shown.map { it["OPERATOR"] })
    }

    @Test
    fun headingFollowsRotationVectorEvents() {
        val activity = mainActivity()
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // deviceHeading is private, so it is read by reflection; the cast requires it to stay a
        // MutableFloatState.
        val heading = MainActivity::class.java.getDeclaredField("deviceHeading").apply { isAccessible = true }.get(activity) as MutableFloatState
        // Phone upright, camera facing east: rotation-vector quaternion (x, y, z, w).
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0.5f, -0.5f, -0.5f, 0.5f)).build())
        // One event is enough to reach 90°, so the first reading is not smoothed from a zero
        // start, which at a fifth of the way would give 18°.
        assertEquals(90f, heading.floatValue, 0.5f)
        // Then facing north: the heading moves a fifth of the way (smoothing), 90 -> 72.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).build())
        assertEquals(72f, heading.floatValue, 0.5f)
    }
}
