/*
 * Exercises the survey DAO and the helpers around it on the application's Room database: saving,
 * ordering, updating and deleting surveys together with their readings, speed tests and photos;
 * splitting a signal metrics map into reading columns; re-emission of a surveys flow after a
 * write; and how SurveySessionViewModel rebuilds form state and totals from a stored survey. After
 * each test the main dispatcher is reset and the database closed.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SurveyDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<SignalMonitorApp>()
    /**
     * Taken when the test instance is built, from the database that close() shuts after the test.
     */
    private val dao = app.database.surveyDao()

    @After
    fun close() {
        Dispatchers.resetMain()
        app.database.close()
    }

    /**
     * clientName is derived from the id, which the form-state test relies on for "Client s1".
     */
    private fun survey(id: String, userId: String, createdAt: String) =
        SurveyEntity(id = id, userId = userId, createdAt = createdAt, clientName = "Client $id")

    @Test
    fun surveySavedReadNewestFirstUpdatedAndDeletedWithItsData() = runBlocking {
        dao.upsertSurvey(survey("old", "u1", "2026-01-01T09:00:00"))
        dao.insertSurvey(survey("new", "u1", "2026-03-01T09:00:00"))
        dao.upsertSurvey(survey("other", "u2", "2026-02-01T09:00:00"))
        // Only u1's surveys come back, latest createdAt first; upsert and insert both store a row.
        assertEquals(listOf("new", "old"), dao.getAllSurveys("u1").map { it.id })

        val updated = dao.getSurveyById("old")!!.copy(
            siteAddress = "1 Main Rd", manualCableExtra = 12.5f, towerLat = -26.2, isLocked = true, reportPath = "/r.pdf",
            buildingSize = BuildingSize.SMALL, internalWalls = InternalWalls.BRICK_CONCRETE, coverageGoal = CoverageGoal.SPECIFIC_ROOMS
        )
        dao.updateSurvey(updated)
        // Equality of the whole data class shows every changed field, the enum ones included,
        // survives the round trip.
        assertEquals(updated, dao.getSurveyById("old"))

        dao.insertReading(BandReadingEntity(surveyId = "old", isBefore = true, bandNo = "3", frequency = "1800", rsrp = "-90", sinr = "10"))
        dao.insertSpeedTest(SpeedTestResultEntity(surveyId = "old", interfaceName = "SIM 1", downloadSpeed = 20f, uploadSpeed = 5f, ping = 30, jitter = 4))
        // The photo is passed with surveyId "x" but is stored under "old": the call assigns the
        // survey id it is given.
        dao.updatePhotosForSurvey("old", listOf(SurveyPhotoEntity(surveyId = "x", fileUri = "file:///a.jpg", photoCategory = "Outdoor Antenna")))
        assertEquals("old", dao.getPhotosForSurvey("old").single().surveyId)

        Dispatchers.setMain(UnconfinedTestDispatcher()) // its toast runs off the blocked main looper
        val surveyToDelete = mutableStateOf<SurveyEntity?>(updated)
        // deleteSurveyData must also clear the state holder that held the survey, and remove its
        // readings, speed tests and photos while leaving "new" in place.
        deleteSurveyData(updated, dao, app, surveyToDelete)
        assertNull(surveyToDelete.value)
        assertNull(dao.getSurveyById("old"))
        assertTrue(dao.getReadingsForSurvey("old").isEmpty() && dao.getSpeedTestsForSurvey("old").isEmpty() && dao.getPhotosForSurvey("old").isEmpty())
        assertEquals(listOf("new"), dao.getAllSurveys("u1").map { it.id })
    }

    @Test
    fun metricsMapStoredInTheRightColumns() = runBlocking {
        val metrics = mapOf(
            "SIM_SLOT" to "1", "OPERATOR" to "Vodacom", "Band" to "3", "Fc" to "1842.5", "RSRP" to "-95", "RSSNR" to "12",
            "CI" to "12345", "PCI" to "201", "N1_Band" to "1", "N1_Fc" to "2140.0", "N1_RSSNR" to "7", "N1_CI" to "513",
            "IS_DATA_ACTIVE" to "true"
        )
        insertBandReadings(mutableStateOf(listOf(metrics)), dao, "s1", isBefore = false)

        val r = dao.getReadingsForSurvey("s1").single()
        // eNB and LCID are split from the ECI: 12345 = 48 × 256 + 57, so enb is 48 and lcid 57.
        assertEquals(listOf("Vodacom", "3", "1842.5", "-95", "12", "12345", "48", "57", "201"),
            listOf(r.operatorName, r.bandNo, r.frequency, r.rsrp, r.sinr, r.eci, r.enb, r.lcid, r.pci))
        // Same split for the neighbour, 513 = 2 × 256 + 1; n1Operator repeats the serving operator
        // since the map carries none for it, and the absent second neighbour is stored as "-".
        assertEquals(listOf("Vodacom", "1", "2140.0", "7", "513", "2", "1", "-"),
            listOf(r.n1Operator, r.n1Band, r.n1Freq, r.n1Sinr, r.n1Eci, r.n1Enb, r.n1Lcid, r.n2Band))
        // The SIM_SLOT string is stored as the Int slot number.
        assertEquals(1, r.simSlot)
        assertTrue(r.isActiveData && !r.isBefore)
    }

    @Test
    fun surveysFlowEmitsAgainAfterAnInsert() = runBlocking {
        val seen = mutableListOf<List<String>>()
        withTimeout(10_000) {
            // take(2) ends collection after the second list; the first, empty one triggers the
            // upsert that must cause the second.
            dao.getSurveysForUser("u1").take(2).collectIndexed { i, list ->
                seen += list.map { it.id }
                if (i == 0) dao.upsertSurvey(survey("s1", "u1", "2026-01-01"))
            }
        }
        assertEquals(listOf(emptyList(), listOf("s1")), seen)
    }

    @Test
    fun selectedSurveyGivesBackItsFormStateAndTotals() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher()) // viewModelScope runs off the blocked main looper
        // built as MainActivity's SurveySessionViewModelFactory builds it
        val vm = SurveySessionViewModel(dao, app.surveyRepository, app.antennaRepository, app.hardwareCatalogRepository, SavedStateHandle())
        dao.upsertSurvey(survey("s1", "u1", "2026-01-01").copy(
            siteAddress = "1 Main Rd", phoneNumber = "0821234567", domeAntennaQty = 2, flatAntennaQty = 1,
            qtyN2Way = 1, qtyN3Way = 1, qtySma4Way = 1, manualCableExtra = 12f, buildingLevels = BuildingLevels.SINGLE_STORY,
            internalWalls = InternalWalls.BRICK_CONCRETE, mastNotesJson = "[\"guy wires\"]"
        ))

        // setSelectedSurvey fills the form from the stored row, including the JSON list in
        // mastNotesJson.
        vm.setSelectedSurvey(dao.getSurveyById("s1"))
        // a note added right away is kept beside the stored one
        vm.setMastNotes(vm.mastNotes.value + "cable tray")
        val form = vm.getFormState()
        // Address and site location both come from siteAddress, and 12f of extra cable is shown as
        // "12".
        assertEquals(listOf("Client s1", "1 Main Rd", "1 Main Rd", "0821234567", "12", "SMA"),
            listOf(form.clientName, form.address, form.siteLocation, form.contactNumber, form.manualExtraCable, form.splitterFamily))
        assertEquals(listOf(2, 1, 1, 1, 1), listOf(form.domeQty, form.flatQty, form.qtyN2Way, form.qtyN3Way, form.qtySma4Way))
        assertEquals(InternalWalls.BRICK_CONCRETE, form.internalWalls)
        withTimeout(10_000) {
            // first { } suspends until the flow reaches the value, so lists and totals the view
            // model fills in later are awaited; more than 10 s fails the test.
            assertEquals(listOf("guy wires", "cable tray"), vm.mastNotes.first { it.isNotEmpty() })
            // 2 + 3 matches one two-way and one three-way N splitter; the SMA total of 4 matches
            // one four-way.
            vm.totalNPorts.first { it == 2 + 3 }
            vm.totalSmaPorts.first { it == 4 }
            vm.totalAntennas.first { it == 2 + 1 + 1 }
        }
        // Without this the runBlocking body would end on the Int from first { }, so the test
        // method would return a value, which JUnit does not accept.
        Unit
    }
}
