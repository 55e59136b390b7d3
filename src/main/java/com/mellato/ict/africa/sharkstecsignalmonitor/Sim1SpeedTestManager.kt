/*
 * Runs a speed test over SIM 1. It looks up the slot 0 subscription, gets an HTTP client bound to
 * that SIM's network through requestSimNetworkForSub, checks that the internet is reachable, then
 * measures ping, jitter, download and upload in that order. The work runs on the IO dispatcher,
 * while progress and completion callbacks are posted to the main dispatcher. Each early exit and
 * each caught exception still reports an all-zero result, and the finally block passes the network
 * callback back to networkHelper for release.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * SIM 1 implementation of Speed Test Manager
 * Routes test traffic through SIM 1 (slot 0)
 */
class Sim1SpeedTestManager(
    private val context: Context
) : ISpeedTestManager {

    /**
     * Used here both to find the SIM 1 subscription and to release the network binding once the
     * test ends.
     */
    internal val networkHelper = DualSimNetworkHelper(context)

    /**
     * Get SIM 1 subscription ID
     */
    fun getSubscriptionId(): Int? {
        // Slot index 0 is SIM 1; a null result means no subscription, which runSpeedTest turns
        // into -1.
        return networkHelper.getSubscriptionIdForSlot(0)
    }

    /**
     * Helper function to retry network operations
     */
    internal suspend fun <T> executeWithRetry(
        maxAttempts: Int = 3,
        delayMillis: Long = 1000L,
        block: suspend () -> T
    ): T? {
        var lastException: Exception? = null
        
        // repeat is inline, so the return inside the lambda leaves executeWithRetry on the first
        // success; a block that itself returns null cannot be told apart from total failure.
        repeat(maxAttempts) { attempt ->
            try {
                return block()
            } catch (e: java.net.SocketException) {
                lastException = e
                Log.w("Sim1SpeedTest", "SocketException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: java.io.IOException) {
                lastException = e
                Log.w("Sim1SpeedTest", "IOException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: Exception) {
                lastException = e
                Log.e("Sim1SpeedTest", "Unexpected error on attempt ${attempt + 1}: ${e.message}")
            }
            
            // The delay happens only between attempts, so the defaults give at most two 1000 ms
            // waits across three tries.
            if (attempt < maxAttempts - 1) {
                kotlinx.coroutines.delay(delayMillis)
            }
        }
        
        Log.e("Sim1SpeedTest", "Failed after $maxAttempts attempts", lastException)
        return null
    }

    /**
     * Run heavy-duty speed test through SIM 1
     */
    override suspend fun runSpeedTest(
        onProgress: (speedMbps: Float, phase: String) -> Unit,
        onComplete: (SpeedTestResult) -> Unit
    ): Unit = withContext(Dispatchers.IO) {

        // Each call launches a child of the withContext scope on Main, so callbacks run
        // asynchronously and withContext does not return until they have run.
        val reportProgress: (Float, String) -> Unit = { speed, phase ->
            launch(Dispatchers.Main) { onProgress(speed, phase) }
        }
        val reportComplete: (SpeedTestResult) -> Unit = { result ->
            launch(Dispatchers.Main) { onComplete(result) }
        }

        // -1 marks a missing subscription so a single check covers the null case.
        val subId = getSubscriptionId() ?: -1
        if (subId == -1) {
            reportProgress(0.0f, "SIM 1 Not Found")
            reportComplete(SpeedTestResult(0.0f, 0.0f, 0, 0))
            return@withContext
        }

        var networkCallback: ConnectivityManager.NetworkCallback? = null

        try {
            // Step 1: Setup routing & establish foundation internet connection
            reportProgress(0.0f, "Requesting SIM 1 Connection...")
            // Connection setup is limited to 20 seconds, and a timeout yields null.
            val requestResult = withTimeoutOrNull(20000L) {
                requestSimNetworkForSub(this@Sim1SpeedTestManager, subId)
            }

            if (requestResult == null) {
                reportProgress(0.0f, "Connection Failed (Device Modem Limit)")
                reportComplete(SpeedTestResult(0.0f, 0.0f, 0, 0))
                return@withContext
            }

            reportProgress(0.1f, "SIM 1 Ready (Forced Path)")
            val client = requestResult.first
            // The callback is stored before the reachability check so the finally block releases
            // it even on the early returns below.
            networkCallback = requestResult.second

            // Validate Internet Reachability
            var hasInternet = false
            try {
                // A HEAD request avoids downloading a body, and only a successful response sets
                // hasInternet.
                val request = Request.Builder().url(BuildConfig.PING_URL).head().build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) hasInternet = true
                }
            } catch (e: Exception) {
                Log.w("Sim1SpeedTest", "Internet validation probe failed: ${e.message}")
            }

            if (!hasInternet) {
                reportProgress(0.0f, "No Internet / Zero Data Balance")
                reportComplete(SpeedTestResult(0.0f, 0.0f, 0, 0))
                return@withContext
            }

            // Step 2: Test Ping
            reportProgress(0.0f, "Ping (SIM 1)")
            val pings = mutableListOf<Long>()
            val pingTarget = BuildConfig.PING_URL
            // Failed pings are dropped, so the average covers only the successful samples; five
            // failures give a ping of 0.
            repeat(5) {
                val start = System.currentTimeMillis()
                try {
                    val r = Request.Builder().url(pingTarget).head().build()
                    client.newCall(r).execute().use { }
                    pings.add(System.currentTimeMillis() - start)
                } catch (e: Exception) {
                    // Fail silently for single pings
                }
                delay(100)
            }
            val avgPing = if (pings.isNotEmpty()) pings.average().toInt() else 0
            // Jitter is the mean absolute gap between consecutive samples: pings 40, 50 and 45
            // give gaps 10 and 5, so jitter is 7 (7.5 truncated), and avgPing is 45.
            val jitter = if (pings.size > 1) {
                val diff = mutableListOf<Long>()
                for (i in 1 until pings.size) diff.add(kotlin.math.abs(pings[i] - pings[i - 1]))
                diff.average().toInt()
            } else 0

            // Step 3: Heavy-Duty Download Test (8 seconds, 4 parallel streams)
            reportProgress(0.0f, "Download (SIM 1)")
            val totalBytesDownloaded = AtomicLong(0)
            val startTimeDownload = System.currentTimeMillis()
            val durationDownload = 8000L 
            val streamCount = 4
            
            // coroutineScope does not return until the coroutines started inside it have finished,
            // so the end time below is taken after the streams stop.
            coroutineScope {
                runSpeedTestStreams(streamCount, this@Sim1SpeedTestManager, client, startTimeDownload, durationDownload, totalBytesDownloaded) { currentSpeed, _ ->
                    reportProgress(currentSpeed, "Download (SIM 1)")
                }
            }
            
            val endTimeDownload = System.currentTimeMillis()
            val totalElapsedDownload = endTimeDownload - startTimeDownload
            // Bytes are turned into megabits and divided by seconds: 40,000,000 bytes in 8000 ms
            // is 320 Mbit over 8 s, which is 40 Mbps. Elapsed time is measured after the streams
            // finish, so it can be more than 8000 ms.
            val finalDownloadSpeed = if (totalElapsedDownload > 0) {
                (totalBytesDownloaded.get() * 8.0f / 1_000_000f) / (totalElapsedDownload / 1000.0f)
            } else 0f

            reportProgress(finalDownloadSpeed, "Download (SIM 1)")

            // Step 4: Heavy-Duty Upload Test (8 seconds, 4 parallel streams)
            reportProgress(0.0f, "Upload (SIM 1)")
            val totalBytesUploaded = AtomicLong(0)
            val startTimeUpload = System.currentTimeMillis()
            val durationUpload = 8000L
            
            coroutineScope {
                // Uses the same stream count and the shared atomic byte counter pattern as the
                // download phase.
                runUploadStreams(streamCount, this@Sim1SpeedTestManager, client, startTimeUpload, durationUpload, totalBytesUploaded) { currentSpeed, _ ->
                    reportProgress(currentSpeed, "Upload (SIM 1)")
                }
            }

            val totalElapsedUpload = System.currentTimeMillis() - startTimeUpload
            // Same megabit-per-second formula as download, with a zero elapsed time guarded to
            // give 0.
            val finalUploadSpeed = if (totalElapsedUpload > 0) {
                (totalBytesUploaded.get() * 8.0f / 1_000_000f) / (totalElapsedUpload / 1000.0f)
            } else 0f

            reportProgress(finalUploadSpeed, "Upload (SIM 1)")
            reportComplete(SpeedTestResult(finalDownloadSpeed, finalUploadSpeed, avgPing, jitter))

        } catch (e: Exception) {
            Log.e("Sim1SpeedTest", "SIM 1 Speed test crashed", e)
            reportComplete(SpeedTestResult(0.0f, 0.0f, 0, 0))
        } finally {
            // Runs on every exit path once a callback was obtained, including the early returns.
            networkCallback?.let { networkHelper.releaseNetworkBinding(it) }
        }
    }
}
