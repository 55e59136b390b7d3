/*
 * Runs a speed test over the second SIM's data connection. It finds the subscription for slot
 * index 1 and obtains an OkHttp client plus network callback through requestNetwork within 20
 * seconds. It then checks reachability with a HEAD probe, takes five HEAD timings for ping and
 * jitter, and runs download and upload phases of four streams for 8 seconds each. Blocking work
 * runs on Dispatchers.IO while progress and completion callbacks are posted to Dispatchers.Main,
 * and the binding is released in a finally block once it has been obtained.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * SIM 2 Speed Test Manager
 *
 * Fully isolated speed test implementation for background/secondary SIM (SIM 2).
 * Uses OkHttp with network binding to route traffic through SIM 2's
 * cellular interface.
 */
class Sim2SpeedTestManager(private val context: Context) : ISpeedTestManager {

    /**
     * Used both to look up the SIM 2 subscription and, in runSpeedTest's finally block, to release
     * the binding obtained through requestNetwork.
     */
    internal val networkHelper = DualSimNetworkHelper(context)

    /**
     * Get SIM 2's subscription ID (slot index 1)
     */
    fun getSubscriptionId(): Int? {
        // A null result here is turned into -1 by runSpeedTest and reported as SIM 2 not found.
        return networkHelper.getSubscriptionIdForSlot(1)
    }

    /**
     * Execute an IO block with automatic retries upon network or IO exceptions.
     */
    suspend fun <T> executeWithRetry(
        maxAttempts: Int = 3,
        delayMillis: Long = 1000L,
        block: suspend () -> T
    ): T? {
        // Overwritten on each failure, so the final error log carries only the last exception.
        var lastException: Exception? = null
        repeat(maxAttempts) { attempt ->
            try {
                // A successful result returns from executeWithRetry itself, not just from the
                // repeat lambda, so no further attempts run.
                return block()
            } catch (e: SocketException) {
                lastException = e
                Log.w("Sim2SpeedTest", "SocketException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: IOException) {
                lastException = e
                Log.w("Sim2SpeedTest", "IOException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: Exception) {
                lastException = e
                Log.e("Sim2SpeedTest", "Unexpected error on attempt ${attempt + 1}: ${e.message}")
            }
            // The pause is skipped after the last attempt. With the defaults that means three
            // attempts and two 1000 ms waits before null is returned.
            if (attempt < maxAttempts - 1) {
                delay(delayMillis)
            }
        }
        Log.e("Sim2SpeedTest", "Failed after $maxAttempts attempts", lastException)
        return null
    }

    /**
     * Execute SIM 2 speed test with isolated routing.
     * Parallelizes download/upload streams to evaluate aggregate link throughput.
     *
     * @param onProgress Callback for progress updates (speed in Mbps, status message)
     * @param onComplete Callback when test completes with final results
     */
    override suspend fun runSpeedTest(
        onProgress: (Float, String) -> Unit,
        onComplete: (SpeedTestResult) -> Unit
    ) {
        // The Main launches below are children of this scope, so withContext does not return until
        // the queued callback jobs have finished.
        withContext(Dispatchers.IO) {
            // Deliver progress and completion callbacks on Dispatchers.Main
            val safeOnProgress: (Float, String) -> Unit = { speed: Float, phase: String ->
                launch(Dispatchers.Main) { onProgress(speed, phase) }
            }
            val safeOnComplete = { result: SpeedTestResult ->
                launch(Dispatchers.Main) { onComplete(result) }
            }

            // -1 marks a missing subscription so the check below can take the early exit.
            val simSubId = getSubscriptionId() ?: -1
            if (simSubId == -1) {
                safeOnProgress(0f, "SIM 2 Not Found")
                safeOnComplete(SpeedTestResult(0f, 0f, 0, 0))
                return@withContext
            }

            // Declared outside the try so finally can see it. It stays null when binding never
            // succeeded, and then nothing is released.
            var networkCallback: ConnectivityManager.NetworkCallback? = null
            try {
                // Request and map the cellular network for SIM 2
                safeOnProgress(0f, "Requesting SIM 2 Connection...")
                
                // Add 20-second timeout to the SIM network request
                val bindingResult = withTimeoutOrNull(20000L) {
                    // withTimeoutOrNull yields null if 20000 ms pass first, or if the call itself
                    // yields null. Either case leads to the failure branch below.
                    requestNetwork(this@Sim2SpeedTestManager, simSubId)
                }
                
                if (bindingResult == null) {
                    safeOnProgress(0f, "Connection Failed (Device Modem Limit)")
                    safeOnComplete(SpeedTestResult(0f, 0f, 0, 0))
                    return@withContext
                }
                
                safeOnProgress(0.1f, "SIM 2 Ready (Forced Path)")
                // Only the callback is kept outside this block, because finally needs it to
                // release the binding.
                val (client, callback) = bindingResult
                networkCallback = callback
                
                // Issue an internet validation probe to detect an exhausted data balance
                var hasInternet = false
                // Probe failures are caught here rather than by the outer catch, so an unreachable
                // connection gets its own message instead of the generic failure path.
                try {
                    val validationRequest = Request.Builder()
                        .url(BuildConfig.PING_URL)
                        .head()
                        .build()
                    // use closes the response, so the probe does not leave its body open.
                    client.newCall(validationRequest).execute().use { response ->
                        if (response.isSuccessful) {
                            hasInternet = true
                        }
                    }
                } catch (e: Exception) {
                    Log.w("Sim2SpeedTest", "Internet validation probe failed: ${e.message}")
                }
                
                if (!hasInternet) {
                    safeOnProgress(0f, "No Internet / Zero Data Balance")
                    safeOnComplete(SpeedTestResult(0f, 0f, 0, 0))
                    return@withContext
                }

                // Use Google as a stable target to evaluate carrier responsiveness
                val testUrl = BuildConfig.PING_URL

                // 1. Latency (Ping) evaluation
                safeOnProgress(0f, "Ping (SIM 2)")
                // Only successful requests add a sample, so ping and jitter average just the pings
                // that succeeded.
                var pingValues = mutableListOf<Long>()
                repeat(5) {
                    val start = System.currentTimeMillis()
                    try {
                        val request = Request.Builder().url(testUrl).head().build()
                        client.newCall(request).execute().use { }
                        pingValues.add(System.currentTimeMillis() - start)
                    } catch (e: Exception) {
                        // Failed pings are skipped
                    }
                    // Spacing of 100 ms between the five attempts, applied after failures too.
                    delay(100)
                }
                // Example: samples 40, 60 and 50 ms average to 50 ms. With no successful samples,
                // ping is reported as 0.
                val pingMs = if (pingValues.isNotEmpty()) pingValues.average().toInt() else 0
                val jitterMs = if (pingValues.size > 1) {
                    // Jitter is the mean absolute difference between consecutive samples. For 40,
                    // 60 and 50 that is 20 and 10, giving 15 ms. With fewer than two samples it is
                    // 0.
                    pingValues.zipWithNext { a, b -> abs(a - b) }.average().toInt()
                } else 0

                // 2. Multi-Threaded Download Evaluation
                safeOnProgress(0f, "Download (SIM 2)")
                val downloadDurationMs = 8000L // 8 seconds
                val totalDownloadedBytes = AtomicLong(0)
                val startTimeDownload = System.currentTimeMillis()
                // The same stream count is reused for the upload phase.
                val streamCount = 4

                // coroutineScope returns only after all children started in it complete, so the
                // elapsed time below covers the whole phase.
                coroutineScope {
                    runDownloadStreams(
                        streamCount = streamCount,
                        manager = this@Sim2SpeedTestManager,
                        client = client,
                        startTimeDownload = startTimeDownload,
                        downloadDuration = downloadDurationMs,
                        totalBytesDownloaded = totalDownloadedBytes,
                        reportProgress = safeOnProgress
                    )
                }

                // Elapsed time is measured after the streams finish, so it can run past the 8000
                // ms target. Example: 20,000,000 bytes over 8000 ms gives 160 megabits divided by
                // 8 s, which is 20 Mbps.
                val downloadTotalElapsed = System.currentTimeMillis() - startTimeDownload
                val downloadMbps = if (downloadTotalElapsed > 0) {
                    (totalDownloadedBytes.get() * 8f / 1_000_000f) / (downloadTotalElapsed / 1000f)
                } else 0f
                // Reports the final aggregate download rate before the upload phase starts from 0.
                safeOnProgress(downloadMbps, "Download (SIM 2)")

                // 3. Multi-Threaded Upload Evaluation
                safeOnProgress(0f, "Upload (SIM 2)")
                val uploadDurationMs = 8000L
                val totalUploadedBytes = AtomicLong(0)
                val startTimeUpload = System.currentTimeMillis()

                coroutineScope {
                    uploadStreams(
                        streamCount = streamCount,
                        manager = this@Sim2SpeedTestManager,
                        client = client,
                        startTimeUpload = startTimeUpload,
                        uploadDuration = uploadDurationMs,
                        totalBytesUploaded = totalUploadedBytes,
                        reportProgress = safeOnProgress
                    )
                }

                // Uses the same bytes-to-megabits-per-second formula as the download phase, with
                // its own start time and counter.
                val uploadTotalElapsed = System.currentTimeMillis() - startTimeUpload
                val uploadMbps = if (uploadTotalElapsed > 0) {
                    (totalUploadedBytes.get() * 8f / 1_000_000f) / (uploadTotalElapsed / 1000f)
                } else 0f
                safeOnProgress(uploadMbps, "Upload (SIM 2)")

                // Send final results back to the caller
                safeOnComplete(
                    SpeedTestResult(downloadMbps, uploadMbps, pingMs, jitterMs)
                )
            } catch (e: Exception) {
                // The failure is logged and completes with an all-zero result.
                Log.e("Sim2SpeedTest", "SIM 2 Speed test crashed", e)
                // Any exception from binding onward ends in the same all-zero result as the early
                // exits.
                safeOnComplete(SpeedTestResult(0f, 0f, 0, 0))
            } finally {
                // Release the SIM 2 network binding
                if (networkCallback != null) {
                    // Reached on the no-internet return, on success and after caught exceptions,
                    // so a binding that was obtained is released on those paths.
                    networkHelper.releaseNetworkBinding(networkCallback)
                }
            }
        }
    }
}
