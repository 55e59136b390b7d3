package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.UpdateFeedServer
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
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Serves an update feed of [versionCode] (and its APK) from the stand-in while [block] runs. */
    private fun withFeed(versionCode: Int, block: () -> Unit) {
        val feed = File.createTempFile("update", ".json")
        feed.writeText("""{"versionCode": $versionCode, "versionName": "v$versionCode", "apkFile": "update.apk"}""")
        File(feed.parentFile, "update.apk").writeText("apk $versionCode")
        System.setProperty("update.feed.data", feed.path)
        try {
            UpdateFeedServer.start()
            block()
        } finally {
            System.clearProperty("update.feed.data")
        }
    }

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

    @Test
    fun updateCheckWithEqualVersionSaysUpToDate() = withFeed(BuildConfig.VERSION_CODE) {
        val updateInfo = mutableStateOf<UpdateInfo?>(null)
        runBlocking { updateCheckWithToast(AppUpdateManager(app), app, updateInfo) }
        assertNull(updateInfo.value)
        assertEquals("App is up to date", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun redeemCodeIsRefusedOnTheSubscriptionScreen() {
        SupabaseStandIn.start()
        runBlocking {
            val email = "tech-${UUID.randomUUID().toString().take(8)}@example.org"
            app.authRepository.signUp(email, "s3cret-pass")
            app.authRepository.signIn(email, "s3cret-pass")
        }
        val userId = app.authRepository.getCurrentUser()!!.id
        val viewModel = SubscriptionViewModel(app.userPrefs, app.supabaseApi, app.techProfileRepository, app.authRepository, app.subscriptionRepository)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            SubscriptionScreen(viewModel, userId) {}
        }
        compose.onNodeWithText("Redemption code").performTextInput("FREE-PRO")
        compose.onNodeWithText("Redeem").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Redemption failed"))
        assertFalse(viewModel.isProUser.value)
    }
}
