package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.test.core.app.ApplicationProvider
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
        assertEquals(listOf("n78"), rules.getOperatorBands("655", "19", "nr"))
    }
}
