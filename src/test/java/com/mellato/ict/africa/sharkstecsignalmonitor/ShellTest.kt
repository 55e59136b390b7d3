/*
 * Tests the app shell around the main screens: the update check and the APK handoff, the
 * subscription screen, the settings-menu dialogs, and the paywall on a locked tab. signIn creates
 * a fresh account on SupabaseStandIn and shapes its profile before any UI starts, and
 * startSignedIn then launches MainActivity. Two kinds of wait coexist. waitFor pumps the main
 * looper by hand, while waitForText relies on the Compose rule's own idling.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.UpdateFeedServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalMonitorApp>()

    /** Runs the main looper until [done] holds (view model and download work resume there). */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 15 s, and on timeout the loop simply ends, so the assertion that follows
        // reports the failure.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            // idle runs everything due now on the main looper, and the 20 ms sleep gives
            // background threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Serves an update feed of [versionCode] (and its APK) from the stand-in while [block] runs. */
    private fun withFeed(versionCode: Int, block: () -> Unit) {
        // The feed JSON and update.apk sit side by side in the temp directory, and the feed names
        // the APK by its file name only.
        val feed = File.createTempFile("update", ".json")
        feed.writeText("""{"versionCode": $versionCode, "versionName": "v$versionCode", "apkFile": "update.apk"}""")
        // The APK's content is the text apk followed by the version, so version 42 gives apk 42,
        // which lets the downloaded file be compared exactly.
        File(feed.parentFile, "update.apk").writeText("apk $versionCode")
        // The property is set before UpdateFeedServer.start() and cleared in finally, so a failing
        // block cannot leave it set for later tests.
        System.setProperty("update.feed.data", feed.path)
        try {
            UpdateFeedServer.start()
            block()
        } finally {
            System.clearProperty("update.feed.data")
        }
    }

    /**
     * The feed is one version ahead, so the check must fill updateInfo. The download must then
     * land in the app's external Downloads directory, and an ACTION_VIEW intent with the APK MIME
     * type must be started.
     */
    @Test
    fun updateCheckFindsNewerVersionAndHandsApkToInstaller() = withFeed(BuildConfig.VERSION_CODE + 1) {
        val manager = AppUpdateManager(app)
        val updateInfo = mutableStateOf<UpdateInfo?>(null)
        runBlocking { updateCheckWithToast(manager, app, updateInfo) }
        val info = updateInfo.value!!
        assertEquals(BuildConfig.VERSION_CODE + 1L, info.versionCode)

        var done = false
        manager.downloadAndInstallApk(info.apkUrl) { done = true }
        waitFor { done }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertEquals("apk ${BuildConfig.VERSION_CODE + 1}", apk.readText())
    }

    /**
     * With equal versions, updateInfo must stay null and only a toast reports the result.
     */
    @Test
    fun updateCheckWithEqualVersionSaysUpToDate() = withFeed(BuildConfig.VERSION_CODE) {
        val updateInfo = mutableStateOf<UpdateInfo?>(null)
        runBlocking { updateCheckWithToast(AppUpdateManager(app), app, updateInfo) }
        assertNull(updateInfo.value)
        assertEquals("App is up to date", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriptionScreenCountsTrialDaysAndRefusesARedeemCode() {
        // The trial end lies one minute short of three days from now (3 × 86,400,000 − 60,000 ms).
        // It is formatted without a zone, so it uses the default time zone, and the screen must
        // still show 3 days left.
        val trialEnd = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(System.currentTimeMillis() + 3 * 86_400_000L - 60_000)
        val userId = signIn { it.copy(subscription_status = "trial", trial_ends_at = trialEnd) }
        val viewModel = SubscriptionViewModel(app.userPrefs, app.supabaseApi, app.techProfileRepository, app.authRepository, app.subscriptionRepository)
        // SubscriptionScreen is hosted alone in a bare ComponentActivity, and the trailing empty
        // lambda is its last argument.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            SubscriptionScreen(viewModel, userId) {}
        }
        waitForText("Trial: 3 days left")
        // The code FREE-PRO must be refused: the latest toast must start with Redemption failed,
        // and isProUser must stay false.
        compose.onNodeWithText("Redemption code").performTextInput("FREE-PRO")
        compose.onNodeWithText("Redeem").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Redemption failed"))
        assertFalse(viewModel.isProUser.value)
    }

    /**
     * substring = true, so a label such as Trial: 3 days left still matches when it is part of
     * longer text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(20_000) { shown(text) }

    /** Signs a new account in on the Supabase stand-in, with its profile as [profile] makes it. */
    private fun signIn(profile: (TechProfile) -> TechProfile = { it }): String = runBlocking {
        SupabaseStandIn.start()
        val email = "tech-${UUID.randomUUID().toString().take(8)}@example.org"
        app.authRepository.signUp(email, "s3cret-pass")
        app.authRepository.signIn(email, "s3cret-pass")
        val id = app.authRepository.getCurrentUser()!!.id
        // The profile starts from the bare TechProfile(id), is passed through the caller's edit,
        // and is written before any screen opens.
        app.techProfileRepository.updateProfile(profile(TechProfile(id)))
        id
    }

    /** Signs in, then starts MainActivity on its main screen. */
    private fun startSignedIn(profile: (TechProfile) -> TechProfile = { it }): String {
        val id = signIn(profile)
        // The scenario is not closed, so the activity stays up for the rest of the test.
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("GAUGE")
        return id
    }

    /**
     * Opens the menu through the icon whose content description is Settings, then taps the item by
     * its label.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * The field is cleared first, so the typed text replaces whatever value the dialog had loaded.
     */
    private fun replaceText(label: String, text: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    @Test
    fun settingsMenuStoresSimTelemetryAndCompanyProfile() {
        // The device is set up before launch, so both SIMs and their cells exist when MainActivity
        // first reads them.
        DeviceSetup.apply()
        val userId = startSignedIn()
        waitForText("SIM 2: MTN")
        compose.onNodeWithContentDescription("Refresh").performClick().also { waitForText("RSRP -108 dBm") }
        menu("SIM Settings")
        // The second toggleable node in the SIM dialog is taken to be SIM 2's switch. Turning it
        // off and saving must hide SIM 2 and store sim2_enabled as false.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { !shown("SIM 2: MTN") }
        assertTrue(shown("SIM 1: Vodacom"))
        // Each read uses a default opposite to the expected value, so a missing key fails the
        // check.
        val prefs = app.getSharedPreferences("business_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("sim1_enabled", false))
        assertFalse(prefs.getBoolean("sim2_enabled", true))

        menu("Telemetry Settings")
        replaceText("Log retention (days)", "10")
        replaceText("Walk-test step size (m)", "0.5")
        compose.onNodeWithText("Save").performClick()
        // Polls userPrefs until both saved values arrive: 10 days of retention and a 0.5 m step.
        compose.waitUntil(20_000) { runBlocking { app.userPrefs.logRetentionDays.first() == 10 && app.userPrefs.walkTestStepSize.first() == 0.5f } }

        menu("Company Profile")
        replaceText("Company Name", "Acme Boosters")
        replaceText("Technician Name", "Sam Tech")
        compose.onNodeWithText("Save").performClick()
        // The dialog closes once updateProfile has written the names locally and to the profile.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Technician Name").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Acme Boosters").assertExists()
        // Checks both the profile stored for the user and the local tech name in userPrefs.
        val profile = runBlocking { app.techProfileRepository.getProfile(userId)!! }
        assertEquals("Acme Boosters" to "Sam Tech", profile.company_name to profile.tech_name)
        assertEquals("Sam Tech", runBlocking { app.userPrefs.techName.first() })
    }

    @Test
    fun lockedTabWithoutAccessOpensThePaywall() {
        // An expired status with a trial end in the past gives no access, so READINGS must be
        // locked and must lead to the paywall.
        startSignedIn { it.copy(subscription_status = "expired", trial_ends_at = "2020-01-01T00:00:00") }
        compose.onNodeWithText("READINGS").performClick()
        waitForText("Pro feature")
        compose.onNodeWithText("Upgrade").performClick()
        waitForText("Subscribe with PayFast")
    }
}
