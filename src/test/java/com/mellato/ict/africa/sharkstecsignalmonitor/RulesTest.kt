/*
 * Checks BandRulesRepository, HardwareRecommendationEngine and HardwareAdvisor with fixed inputs
 * against the app's bundled data. Every expected value comes from that data, so a change to the
 * rule or operator files means updating these assertions.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val rules = BandRulesRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun bandComplianceFollowsTheCountryRules() {
        // The inputs mix case and naming on purpose: lowercase za and the names 4G and 5G must be
        // handled alongside ZA, LTE and NR.
        assertTrue(rules.isBandAllowed("ZA", "LTE", "B3"))
        assertFalse(rules.isBandAllowed("za", "4G", "B41"))
        assertTrue(rules.isBandAllowed("ZA", "NR", "n78"))
        assertFalse(rules.isBandAllowed("ZA", "5G", "n41"))
        // a country without rules never blocks
        assertTrue(rules.isBandAllowed("US", "LTE", "B41"))
    }

    @Test
    fun operatorNameAndBandsComeFromTheDataFile() {
        assertEquals("MTN", rules.getOperatorName("655", "10"))
        assertEquals("Safaricom", rules.getOperatorName("639", "02"))
        assertEquals(null, rules.getOperatorName("999", "01"))
        // The RAT argument is lowercase nr here, and the result is a list of band labels.
        assertEquals(listOf("n78"), rules.getOperatorBands("655", "19", "nr"))
    }

    @Test
    fun hardwareRecommendationForSiteInputs() = runBlocking {
        val dao = ApplicationProvider.getApplicationContext<SignalMonitorApp>().database.surveyDao()
        val rec = HardwareRecommendationEngine.getRecommendation(
            dao, "ZA", listOf(RecommendationMetrics(listOf("B3"), rsrp = -115, sinr = 3, rat = "LTE")),
            siteSize = BuildingSize.MEDIUM, walls = InternalWalls.BRICK_CONCRETE
        )!!
        assertEquals("TriBand Max Pro all networks Voice and Data Connect", rec.primaryOption.modelName)
        assertEquals("The Dual-Band Estate", rec.alternativeOption?.modelName)
        assertEquals("LPDA-698-4000-14-D", rec.primaryOption.donorAntenna)
        assertEquals(3, rec.primaryOption.indoorAntennaQty)
        assertEquals("3-Way Splitter", rec.primaryOption.splitterType)
        assertEquals(70, rec.maxGain)
    }

    @Test
    fun quickKitForWeakLowBandsOnly() {
        // Only Band changes between calls, while RSRP -105 and RSSNR 10 stay fixed. All values are
        // passed as strings keyed by metric name.
        fun kit(band: String) = HardwareAdvisor.getRecommendation(mapOf("RSRP" to "-105", "RSSNR" to "10", "Band" to band)).boosterModel
        assertEquals("Mellato Multi-Band 700/800/900", kit("B8"))
        // band 38 (2600 MHz) is no low band, though its number holds an 8
        assertEquals("Mellato Urban-Flow v3", kit("B38"))
    }
}
