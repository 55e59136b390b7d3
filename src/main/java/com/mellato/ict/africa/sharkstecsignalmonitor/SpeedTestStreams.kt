/*
 * Runs streamCount parallel download coroutines that each fetch bodies from the speed-test
 * endpoint until a shared deadline, adding every byte read to one shared counter. A separately
 * launched coroutine samples that counter every 250 ms and reports average Mbps measured from
 * startTimeDownload. The function returns only after all download streams finish, then cancels the
 * reporter.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

// Multi-threaded async download streams with Retry Logic
suspend fun CoroutineScope.runSpeedTestStreams(
    streamCount: Int,
    manager: Sim1SpeedTestManager,
    client: OkHttpClient,
    startTimeDownload: Long,
    downloadDuration: Long,
    totalBytesDownloaded: AtomicLong,
    reportProgress: (speedMbps: Float, label: String) -> Unit
) {
    val deferreds = List(streamCount) { streamIndex ->
        async {
            try {
                manager.executeWithRetry(3, 1000L) {
                    // Each stream asks for a new body whenever one ends, until the shared deadline;
                    // a refused request ends the stream.
                    while (System.currentTimeMillis() - startTimeDownload < downloadDuration && isActive) {
                        val requestBytes = 512 * 1024 // 512KB per stream
                        // The timestamp and stream index in nocache make every request URL differ,
                        // so no response can be served from a cache.
                        val requestUrl = "${BuildConfig.SPEEDTEST_URL}/__down?bytes=$requestBytes&nocache=${System.currentTimeMillis()}_$streamIndex"
                        val request = Request.Builder()
                            .url(requestUrl)
                            .header("Accept-Encoding", "identity")
                            .header("Cache-Control", "no-store, no-cache")
                            .header("Connection", "close")
                            .build()

                        client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                val body = response.body
                                if (body != null) {
                                    val source = body.source()
                                    val tempBuffer = ByteArray(32 * 1024)

                                    // The deadline is checked on each read, so a body still
                                    // arriving is cut off at the deadline, and bytes are counted
                                    // as they arrive rather than per finished body.
                                    while (System.currentTimeMillis() - startTimeDownload < downloadDuration && isActive) {
                                        val bytesRead = source.read(tempBuffer)
                                        // A return of -1 means this body is exhausted, so control
                                        // goes back to the outer loop, which requests the next
                                        // body.
                                        if (bytesRead == -1) break
                                        totalBytesDownloaded.addAndGet(bytesRead.toLong())
                                    }
                                }
                            } else return@executeWithRetry
                        }
                    }
                }
            } catch (e: Exception) {
                // A failing stream is logged and swallowed here, so awaitAll does not throw and
                // the other streams keep running.
                Log.e("Sim1SpeedTest", "Download Stream $streamIndex failed", e)
            }
        }
    }

    // Real-time progress updater coroutine
    val progressJob = launch {
        while (System.currentTimeMillis() - startTimeDownload < downloadDuration) {
            delay(250)
            val elapsed = System.currentTimeMillis() - startTimeDownload
            if (elapsed > 0) {
                val totalBytes = totalBytesDownloaded.get()
                // Bytes become megabits, divided by seconds: 12,500,000 bytes after 2000 ms gives
                // 100 Mb / 2 s = 50 Mbps.
                val mbps = (totalBytes.toFloat() * 8f / 1_000_000f) / (elapsed / 1000f)
                reportProgress(mbps, "Download (SIM 1)")
            }
        }
    }

    deferreds.awaitAll()
    // The reporter loops until the deadline, so it is cancelled here in case every stream ended
    // early.
    progressJob.cancel()
}
