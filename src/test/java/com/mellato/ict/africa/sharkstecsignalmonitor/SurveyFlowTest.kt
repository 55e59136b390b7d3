/*
 * Drives ProfessionalSurveyPage through its UI in a Robolectric ComponentActivity, with a fresh
 * SurveySessionViewModel per test. One test follows a survey from draft through a captured photo,
 * a locked PDF report, upload, a report rebuilt after upload, and deletion of the survey and its
 * files; the other checks the hardware recommendation for a weak band-3 reading on a large brick
 * site. Every step that saves or builds something off the UI thread is followed by waitFor, which
 * polls the DAO or the node tree.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class SurveyFlowTest {
    /**
     * Empty rule: showPage builds the activity through Robolectric and sets its content there.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalMonitorApp>()
    /**
     * A getter, so each use asks app.database for the DAO again.
     */
    private val dao get() = app.database.surveyDao()
    private lateinit var vm: SurveySessionViewModel

    private fun showPage(metrics: List<Map<String, String>> = emptyList()) {
        vm = SurveySessionViewModel(dao, app.surveyRepository, app.antennaRepository, app.hardwareCatalogRepository, SavedStateHandle())
        vm.setUserId("tech-1")
        val tower = TowerInfo("101", "LTE", true, 7, -26.1, 28.0)
        // setup() takes the activity through create, start and resume before the page is set as
        // its content.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ProfessionalSurveyPage(
                mutableStateOf(metrics), mutableStateOf(listOf(tower)), LatLng(-26.2, 28.05), 0f, 90f, 3, vm,
                isProUser = false, isTrialActive = true, onShowPaywall = {}, userId = "tech-1", hardwareItems = emptyList()
            )
        }
    }

    /**
     * performScrollToNode scrolls the scrollable container until a node with this text exists,
     * reaching lazy items that are not yet composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Each poll drains the main looper, then runs the suspending check to completion; the rule
     * fails after 30 s.
     */
    private fun waitFor(check: suspend () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { check() }
    }

    @Test
    fun draftPhotoFinaliseHistoryDelete() {
        showPage()
        compose.onNodeWithText("Survey Form").performClick()
        compose.onNodeWithText("Client Name").performTextInput("Acme Mining")
        compose.onNodeWithText("Site Address").performTextInput("1 Main Rd")
        scrollTo("Save Draft")
        compose.onNodeWithText("Save Draft").performClick()
        // The draft is saved asynchronously; the wait ends only when currentSurveyId is set and
        // names a stored row with the typed client name.
        waitFor { vm.currentSurveyId.value?.let { dao.getSurveyById(it) }?.clientName == "Acme Mining" }
        val id = vm.currentSurveyId.value!!
        assertEquals("1 Main Rd", runBlocking { dao.getSurveyById(id)!!.siteAddress })

        scrollTo("Site Photos")
        // The first Capture button must belong to the Outdoor Antenna category, as the
        // photoCategory assertion below requires.
        compose.onAllNodesWithText("Capture").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Take Photo").performScrollTo().performClick()
        waitFor { dao.getPhotosForSurvey(id).isNotEmpty() && vm.capturedPhotos.value[0] != null }
        val photo = runBlocking { dao.getPhotosForSurvey(id).single() }
        // The stored fileUri is a file URI whose path is the image on disk.
        val photoFile = File(Uri.parse(photo.fileUri).path!!)
        assertEquals("Outdoor Antenna", photo.photoCategory)
        assertTrue(photoFile.exists())

        scrollTo("Finalise & Lock Report")
        compose.onNodeWithText("Finalise & Lock Report").performClick()
        waitFor { dao.getSurveyById(id)?.isLocked == true }
        val report = File(runBlocking { dao.getSurveyById(id)!!.reportPath!! })
        // The first four bytes must be the PDF signature.
        assertEquals("%PDF", report.readBytes().copyOf(4).decodeToString())

        // Synced, the photo's address is its storage URL; a report made then still holds the image.
        SupabaseStandIn.start()
        runBlocking { app.surveyRepository.uploadSurvey(dao.getSurveyById(id)!!) }
        // After uploadSurvey the photo row points at an http URL instead of the local file.
        assertTrue(runBlocking { dao.getPhotosForSurvey(id).single().fileUri.startsWith("http") })
        report.delete()
        // With the report file deleted, Open Report must write it again; the wait checks that the
        // new file is complete, ending in the PDF trailer.
        waitFor { compose.onAllNodesWithText("Open Report").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Open Report").performClick()
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads as text without decoding
        // errors.
        waitFor { report.exists() && report.readText(Charsets.ISO_8859_1).endsWith("%%EOF\n") }
        assertTrue(report.readText(Charsets.ISO_8859_1).contains("/Subtype /Image"))
        runBlocking { dao.insertPhoto(photo) } // back to its local file, which the delete below removes

        waitFor { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Acme Mining").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // The confirming click goes to the last node labelled Delete.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitFor { dao.getSurveyById(id) == null }
        assertTrue(runBlocking { dao.getPhotosForSurvey(id).isEmpty() })
        // Deleting the survey also removes the report file and the photo file from disk.
        assertFalse(report.exists())
        assertFalse(photoFile.exists())
    }

    @Test
    fun recommendationForSiteAndSignal() {
        // A single LTE band-3 reading at RSRP -118 and RSSNR 2 is the signal the recommendation is
        // based on.
        showPage(listOf(mapOf("Band" to "3", "RSRP" to "-118", "RSSNR" to "2", "RAT" to "LTE")))
        vm.setShowHistory(false)
        vm.setBuildingSize(BuildingSize.LARGE)
        vm.setInternalWalls(InternalWalls.BRICK_CONCRETE)
        scrollTo("Hardware Recommendation")
        // The recommendation appears asynchronously after the building inputs change, so the wait
        // looks for its indoor line by substring.
        waitFor { compose.onAllNodesWithText("Indoor: 5x IO380-6000-3ALP Omni", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Primary: TriBand Max Pro all networks Voice and Data Connect", substring = true).assertExists()
        compose.onNodeWithText("Quick kit: Mellato Rural-Max X8", substring = true).assertExists()
    }
}
