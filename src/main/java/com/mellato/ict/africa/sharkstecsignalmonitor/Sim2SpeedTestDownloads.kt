/*
 * Starts streamCount parallel downloads, each run through the manager's executeWithRetry with 3
 * and 1000L, while a second coroutine reports average Mbps every 250 ms from the shared byte
 * counter. The function returns once all downloads end, after stopping the reporter.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

suspend fun CoroutineScope.runDownloadStreams(
    streamCount: Int,
    manager: Sim2SpeedTestManager,
    client: OkHttpClient,
    startTimeDownload: Long,
    downloadDuration: Long,
    totalBytesDownloaded: AtomicLong,
    reportProgress: (Float, String) -> Unit
) {
    val downloadJobs = List(streamCount) { i ->
        async {
            try {
                manager.executeWithRetry(3, 1000L) { 
                    downloadStream(i, client, startTimeDownload, downloadDuration, this, totalBytesDownloaded) 
                }
            } catch (e: Exception) {
                Log.e("Sim2SpeedTest", "Download Stream $i failed", e)
            }
        }
    }
    
    val progressJob = launch {
        if (System.currentTimeMillis() - startTimeDownload >= downloadDuration) return@launch

        while (true) {
            delay(250)
            val elapsedMs = System.currentTimeMillis() - startTimeDownload
            if (elapsedMs > 0) {
                // This is the average since the start: 25,000,000 bytes after 4000 ms gives 200 Mb
                // over 4 s, which is 50 Mbps.
                val mbps = (totalBytesDownloaded.get() * 8.0f / 1_000_000.0f) / (elapsedMs / 1000.0f)
                reportProgress(mbps, "Download (SIM 2)")
            }
            if (System.currentTimeMillis() - startTimeDownload >= downloadDuration) break
        }
    }
    
    downloadJobs.awaitAll()
    progressJob.cancel()
}
