/*
 * Measures ping, jitter, download and upload speed over HTTP and reports them through the
 * onProgress and onComplete callbacks. runSpeedTest first sends a HEAD probe to PING_URL and, if
 * that fails, reports all zeros and stops. Five timed HEAD requests then give the average ping and
 * jitter. Each transfer phase runs four coroutines for about 8 s, adding bytes to a shared
 * AtomicLong, while a separate coroutine reports the running rate every 250 ms. Each stream runs
 * inside executeWithRetry, so an exception restarts that stream's whole loop.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSink

class WifiSpeedTestManager(private val context: Context) : ISpeedTestManager {

    /**
     * One client is shared by every request in a run; retryOnConnectionFailure lets OkHttp retry
     * some failed connects on its own, before executeWithRetry sees an exception.
     */
    private val baseClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Runs block up to maxAttempts times and returns its first successful value, or null once
     * every attempt has thrown. With the defaults there are three attempts and at most two 1000 ms
     * waits.
     */
    private suspend fun <T> executeWithRetry(
        maxAttempts: Int = 3,
        delayMillis: Long = 1000,
        block: suspend () -> T
    ): T? {
        var lastException: Exception? = null
        repeat(maxAttempts) { attempt ->
            try {
                // Because repeat is inline, this return leaves executeWithRetry itself, not just
                // the current attempt.
                return block()
            } catch (e: java.net.SocketException) {
                lastException = e
                Log.w("WifiSpeedTest", "SocketException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: java.io.IOException) {
                lastException = e
                Log.w("WifiSpeedTest", "IOException on attempt ${attempt + 1}: ${e.message}")
            } catch (e: Exception) {
                lastException = e
                Log.e("WifiSpeedTest", "Unexpected error on attempt ${attempt + 1}: ${e.message}")
            }
            // There is no wait after the last attempt, so failure is reported at once.
            if (attempt < maxAttempts - 1) delay(delayMillis)
        }
        Log.e("WifiSpeedTest", "Failed after $maxAttempts attempts", lastException)
        return null
    }

    /**
     * Runs on Dispatchers.IO because execute() blocks the calling thread.
     */
    override suspend fun runSpeedTest(
        onProgress: (downloadSpeed: Float, phase: String) -> Unit,
        onComplete: (SpeedTestResult) -> Unit
    ) = withContext(Dispatchers.IO) {
        val client = baseClient

        // 0. Internet Validation Probe (using google.com)
        var hasInternet = false
        try {
            val checkRequest = Request.Builder()
                .url(BuildConfig.PING_URL)
                .head()
                .build()
            client.newCall(checkRequest).execute().use { response ->
                if (response.isSuccessful) hasInternet = true
            }
        } catch (e: Exception) {
            Log.w("WifiSpeedTest", "Internet validation probe failed: ${e.message}")
        }

        // A failed probe ends the run early with zero speeds, zero ping and zero jitter, and no
        // ping or transfer phase runs.
        if (!hasInternet) {
            onProgress(0f, "No Internet Connection")
            onComplete(SpeedTestResult(0f, 0f, 0, 0))
            return@withContext
        }

        var finalDownloadSpeed = 0f
        var finalUploadSpeed = 0f

        // 1. Ping and Jitter
        onProgress(0f, "Ping")
        val pings = mutableListOf<Long>()
        // Each sample is the time for a whole HEAD request. Failed requests add no sample, so the
        // average uses only the pings that succeeded.
        repeat(5) {
            val start = System.currentTimeMillis()
            try {
                val request = Request.Builder()
                    .url(BuildConfig.PING_URL)
                    .head()
                    .build()
                client.newCall(request).execute().use { 
                    // Just measuring connectivity
                }
                pings.add(System.currentTimeMillis() - start)
            } catch (e: Exception) {
                // Ignore ping failures
            }
            delay(100)
        }
        // Example: pings 40, 50 and 45 ms give an average of 45. The differences 10 and 5 average
        // 7.5, which becomes a jitter of 7. With fewer than two samples, jitter is 0.
        val avgPing = if (pings.isNotEmpty()) pings.average().toInt() else 0
        val jitter = if (pings.size > 1) {
            pings.zipWithNext { a, b -> abs(b - a) }.average().toInt()
        } else 0

        // 2. Download Test (Duration-based + Multi-threaded)
        onProgress(0f, "Download")
        
        // All four download coroutines add to this counter concurrently, so it must be atomic.
        val totalBytesDownloaded = AtomicLong(0)
        val startTimeDownload = System.currentTimeMillis()
        val downloadDuration = 8000L

        // Four parallel streams share one start time and one 8000 ms deadline.
        val downloadJobs = List(4) { index ->
            async {
                executeWithRetry {
                    // Each stream asks for a new body whenever one ends, until the shared deadline.
                    while (System.currentTimeMillis() - startTimeDownload < downloadDuration && isActive) {
                        // Add cache buster to URL
                        val url = "${BuildConfig.SPEEDTEST_URL}/__down?bytes=524288&nocache=${System.currentTimeMillis()}_$index"
                        // The identity encoding keeps the counted bytes uncompressed. The no-store
                        // header and the per-request nocache value keep responses from coming out
                        // of a cache.
                        val request = Request.Builder()
                            .url(url)
                            .header("Accept-Encoding", "identity")
                            .header("Cache-Control", "no-store, no-cache")
                            .header("Connection", "close")
                            .build()
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                Log.e("WifiSpeedTest", "WiFi Stream $index failed: ${response.code}")
                                // This ends the block normally, so a non-2xx status stops this
                                // stream for good instead of triggering a retry.
                                return@executeWithRetry
                            }
                            val source = response.body?.source() ?: return@executeWithRetry
                        
                            val buffer = ByteArray(32768)
                            // Checking the deadline inside the read loop cuts a body off part-way,
                            // so a stream does not keep reading a whole 524288-byte response after
                            // time is up.
                            while (System.currentTimeMillis() - startTimeDownload < downloadDuration && isActive) {
                                val read = source.read(buffer)
                                if (read == -1) break
                                totalBytesDownloaded.addAndGet(read.toLong())
                            }
                        }
                    }
                }
            }
        }

        // Runs beside the streams and only reads the counter, so it never slows the transfer.
        val progressJob = launch {
            while (System.currentTimeMillis() - startTimeDownload < downloadDuration) {
                delay(250)
                val elapsedMillis = System.currentTimeMillis() - startTimeDownload
                if (elapsedMillis > 0) {
                    // The value is megabits, not megabytes. Example: 5,000,000 bytes after 2000 ms
                    // gives 40 Mbit divided by 2 s, or 20 Mbps.
                    val totalMB = totalBytesDownloaded.get() * 8.0f / 1_000_000f
                    val elapsedSec = elapsedMillis / 1000f
                    onProgress(totalMB / elapsedSec, "Download")
                }
            }
        }

        downloadJobs.awaitAll()
        // This coroutine may still be waiting in delay after the streams finish, so it is
        // cancelled to stop a late progress report.
        progressJob.cancel()

        val totalElapsedDownload = System.currentTimeMillis() - startTimeDownload
        // The elapsed time includes any time after the deadline until the slowest stream returns.
        // That lowers the result slightly rather than overstating it.
        finalDownloadSpeed = if (totalElapsedDownload > 0) {
            (totalBytesDownloaded.get() * 8.0f / 1_000_000f) / (totalElapsedDownload / 1000f)
        } else 0f
        
        onProgress(finalDownloadSpeed, "Download")

        // 3. Upload Test (Duration-based + Multi-threaded)
        onProgress(0f, "Upload")

        // As with download, the four upload coroutines add to this counter concurrently.
        val totalBytesUploaded = AtomicLong(0)
        val startTimeUpload = System.currentTimeMillis()
        val uploadDuration = 8000L

        val uploadJobs = List(4) {
            async {
                executeWithRetry {
                    // A new body follows each one sent, until the shared deadline.
                    while (System.currentTimeMillis() - startTimeUpload < uploadDuration && isActive) {
                        // The body is built again on each pass of the loop, so every POST writes a
                        // fresh body of up to 524288 bytes.
                        val requestBody = object : okhttp3.RequestBody() {
                            override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
                            // No fixed length: a body cut short at the deadline is still whole (chunked).
                            override fun contentLength(): Long = -1L
                            override fun writeTo(sink: BufferedSink) {
                                val buffer = ByteArray(8192)
                                var bytesWritten = 0L
                                val limit = 524288L
                                // Bytes are counted when they are handed to the sink, before the
                                // server confirms them, so the running figure can lead what has
                                // actually arrived.
                                while (bytesWritten < limit && System.currentTimeMillis() - startTimeUpload < uploadDuration && isActive) {
                                    // Example: 524288 divided by 8192 gives exactly 64 full
                                    // writes, so the min only matters if the limit or buffer size
                                    // changes.
                                    val toWrite = min(buffer.size.toLong(), limit - bytesWritten).toInt()
                                    sink.write(buffer, 0, toWrite)
                                    bytesWritten += toWrite
                                    totalBytesUploaded.addAndGet(toWrite.toLong())
                                }
                            }
                        }
                        val request = Request.Builder()
                            .url("${BuildConfig.SPEEDTEST_URL}/__up")
                            .post(requestBody)
                            .build()
                        // The response body is closed and its status is not checked. Only the
                        // bytes written count toward the upload result.
                        client.newCall(request).execute().use { }
                    }
                }
            }
        }

        // Mirrors the download progress loop, but reads the upload counter and start time.
        val uploadProgressJob = launch {
            while (System.currentTimeMillis() - startTimeUpload < uploadDuration) {
                delay(250)
                val elapsedMillis = System.currentTimeMillis() - startTimeUpload
                if (elapsedMillis > 0) {
                    val totalMB = totalBytesUploaded.get() * 8.0f / 1_000_000f
                    val elapsedSec = elapsedMillis / 1000f
                    onProgress(totalMB / elapsedSec, "Upload")
                }
            }
        }

        uploadJobs.awaitAll()
        uploadProgressJob.cancel()

        val totalElapsedUpload = System.currentTimeMillis() - startTimeUpload
        finalUploadSpeed = if (totalElapsedUpload > 0) {
            (totalBytesUploaded.get() * 8.0f / 1_000_000f) / (totalElapsedUpload / 1000f)
        } else 0f

        onProgress(finalUploadSpeed, "Upload")
        
        // Ping and jitter come from the first phase and the speeds from the two timed phases, all
        // delivered together in one result.
        onComplete(SpeedTestResult(
            download = finalDownloadSpeed,
            upload = finalUploadSpeed,
            ping = avgPing,
            jitter = jitter
        ))
    }
}
