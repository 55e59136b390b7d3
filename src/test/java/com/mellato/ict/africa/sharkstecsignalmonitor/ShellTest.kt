package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.UpdateFeedServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stopFeed() = UpdateFeedServer.stop() // other tests reaching the main screen see no update

    @Test
    fun updateCheckFindsNewerVersionAndHandsApkToInstaller() {
        UpdateFeedServer.start()
        val manager = AppUpdateManager(app)
        val updateInfo = mutableStateOf<UpdateInfo?>(null)
        runBlocking { updateCheckWithToast(manager, app, updateInfo) }
        val info = updateInfo.value!!
        assertEquals(20L, info.versionCode)

        var done = false
        manager.downloadAndInstallApk(info.apkUrl) { done = true }
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertArrayEquals(File("stubs/data/update.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun updateCheckWithEqualVersionSaysUpToDate() {
        val feed = File.createTempFile("update", ".json").apply {
            writeText("""{"versionCode": ${BuildConfig.VERSION_CODE}, "versionName": "1.0", "apkFile": "update.apk"}""")
        }
        File(feed.parentFile, "update.apk").writeText("apk")
        System.setProperty("update.feed.data", feed.path)
        try {
            UpdateFeedServer.start()
            val updateInfo = mutableStateOf<UpdateInfo?>(null)
            runBlocking { updateCheckWithToast(AppUpdateManager(app), app, updateInfo) }
            assertNull(updateInfo.value)
            assertEquals("App is up to date", ShadowToast.getTextOfLatestToast())
        } finally {
            System.clearProperty("update.feed.data")
        }
    }
}
