/*
 * Checks SurveySyncWorker and the sync paths of SurveySessionViewModel after
 * SupabaseStandIn.start(). One test has the worker upload a finalised survey and its photo, checks
 * the storage URL, the photo bytes and the surveys row, then empties Room and signs in again so
 * the view model restores both. The other lets a new view model sync the hardware catalogue into
 * Room and filter antennas by category and band.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import io.github.jan.supabase.postgrest.from
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var app: SignalMonitorApp
    private val dao get() = app.database.surveyDao()

    @Before
    fun setUp() {
        SupabaseStandIn.start()
        app = ApplicationProvider.getApplicationContext()
    }

    /** The next test starts signed out (the session is kept in java.util.prefs) with its own WorkManager. */
    @After
    fun signOut() = runBlocking {
        app.authRepository.signOut()
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper until [done] holds (view model work resumes there). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun viewModel() = SurveySessionViewModel(dao, app.surveyRepository, app.antennaRepository, app.hardwareCatalogRepository, SavedStateHandle())

    @Test
    fun workerUploadsSurveyAndPhotoAndSignInOnAFreshInstallBringsThemBack() = runBlocking {
        val email = "tech-${UUID.randomUUID()}@example.org"
        // Signs up and in directly through the repository, with a random address so the account is
        // new.
        app.authRepository.signUp(email, "secret-pass")
        app.authRepository.signIn(email, "secret-pass")
        val userId = app.authRepository.getCurrentUser()!!.id
        val surveyId = UUID.randomUUID().toString()
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)
        // The local file is named photo_1_Outdoor_Antenna.jpg, but the uploaded object below is
        // named from the category only.
        val photo = File(app.filesDir, "survey_photos/photo_1_Outdoor_Antenna.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpeg) }
        // createdAt is epoch milliseconds as a string; the server row must hold it as an ISO-8601
        // UTC timestamp.
        dao.upsertSurvey(SurveyEntity(id = surveyId, userId = userId, clientName = "Hilltop Farm", createdAt = "1767261600000", status = "finalised"))
        dao.insertPhoto(SurveyPhotoEntity(surveyId = surveyId, fileUri = Uri.fromFile(photo).toString(), photoCategory = "Outdoor Antenna"))

        // The device is online; WorkManager's singleton outlives each test's Application here, so this app gets its own.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // Installed as the delegate so WorkManager.getInstance(app) below returns this instance.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        SurveySyncWorker.enqueueSync(app)
        // The unique work name enqueueSync uses; single() requires that exactly one such job
        // exists.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("SurveySyncWorker_OneTime").get().single() }
        waitFor { work().state.isFinished }

        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
        // After upload the photo row's fileUri becomes the public storage URL, built from the
        // survey id and the category with its space turned to an underscore.
        val photoUrl = dao.getPhotosForSurvey(surveyId).single().fileUri
        assertEquals("${BuildConfig.SUPABASE_URL}/storage/v1/object/public/survey_photos/$surveyId/Outdoor_Antenna.jpg", photoUrl)
        // Reading the URL back must give the same bytes that were written to the file.
        assertArrayEquals(jpeg, URL(photoUrl).readBytes())
        val row = app.supabaseClient.from("surveys").select { filter { eq("id", surveyId) } }.decodeList<SurveyDto>().single()
        assertEquals(userId to "Hilltop Farm", row.userId to row.clientName)
        assertEquals("2026-01-01T10:00:00Z", row.createdAt)
        // The survey's serialized data must carry the photo URL.
        assertTrue(row.surveyData!!.contains(photoUrl))

        // A fresh install: empty database, signed out; signing in hands the user id to the view model.
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
        app.authRepository.signOut()
        app.authRepository.signIn(email, "secret-pass")
        val vm = viewModel()
        // The restore runs after the user id is set; the wait ends once isSyncing is false.
        vm.setUserId(app.authRepository.getCurrentUser()!!.id)
        waitFor { !vm.isSyncing.value }
        val restored = dao.getSurveyById(surveyId)!!
        assertEquals("Hilltop Farm" to "finalised", restored.clientName to restored.status)
        // The restored photo row points at the storage URL rather than a local file.
        assertEquals(listOf("Outdoor Antenna" to photoUrl), dao.getPhotosForSurvey(surveyId).map { it.photoCategory to it.fileUri })
    }

    @Test
    fun catalogueSyncFillsRoomAndTheViewModelShowsItAndFiltersAntennas() = runBlocking {
        val vm = viewModel()
        // A new view model fetches the catalogue by itself; both lists must be filled before the
        // checks.
        waitFor { vm.hardwareItems.value.isNotEmpty() && vm.antennas.value.isNotEmpty() }

        assertEquals(listOf("Mellato 5-Band Smart Booster", "Mellato High-Gain Rural Booster", "Mellato 5G Booster"), vm.boosters.value.map { it.modelName })
        assertEquals(listOf("LMR-400", "SPL-2N", "SP-N-6G"), vm.hardwareItems.value.map { it.modelNumber })
        // With no category the repository returns all four antennas, and with Omni just one.
        assertEquals(4, app.hardwareCatalogRepository.getAntennas().size)
        assertEquals(listOf("Omni 698-2700 6dBi"), app.hardwareCatalogRepository.getAntennas("Omni").map { it.model })

        // Category and band together narrow the list to one LPDA model.
        vm.fetchAntennas(category = "LPDA", band = "4000")
        waitFor { vm.antennas.value.size == 1 }
        assertEquals("LPDA-698-4000-14-D", vm.antennas.value.single().model)
    }
}
