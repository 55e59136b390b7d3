package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File

/**
 * Checks the update feed (BuildConfig.UPDATE_URL) for a newer version and installs its APK.
 */
class AppUpdateManager(private val context: Context) {

    private val client = OkHttpClient()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns the feed's version when its versionCode is newer than this app's, else null (also
     * when the feed can't be read).
     */
    suspend fun checkForUpdates(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(BuildConfig.UPDATE_URL).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val feed = JSONObject(response.body!!.string())
                val info = UpdateInfo(
                    versionCode = feed.getLong("versionCode"),
                    versionName = feed.optString("versionName"),
                    apkUrl = feed.getString("apkUrl"),
                    releaseNotes = feed.optString("releaseNotes")
                )
                if (info.versionCode > BuildConfig.VERSION_CODE) info else null
            }
        } catch (e: Exception) {
            Log.e("AppUpdateManager", "Update check failed", e)
            null
        }
    }

    /**
     * Downloads the APK into the app's downloads folder and hands it to the package installer;
     * onComplete runs on the main thread when that is done or has failed.
     */
    fun downloadAndInstallApk(apkUrl: String, onComplete: () -> Unit) {
        scope.launch {
            try {
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.cacheDir, "downloads")
                val apk = File(dir.apply { mkdirs() }, "update.apk")
                client.newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    apk.outputStream().use { response.body!!.byteStream().copyTo(it) }
                }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                withContext(Dispatchers.Main) { context.startActivity(intent) }
            } catch (e: Exception) {
                Log.e("AppUpdateManager", "Update download failed", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Update download failed", Toast.LENGTH_SHORT).show()
                }
            }
            withContext(Dispatchers.Main) { onComplete() }
        }
    }
}
