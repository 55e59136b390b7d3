/*
 * Runs streamCount concurrent upload coroutines in the caller's scope, each calling uploadStream
 * repeatedly inside manager.executeWithRetry(3, 1000) until uploadDuration ms past startTimeUpload
 * or cancellation. All streams add into the shared totalBytesUploaded counter. A separate
 * coroutine samples that counter every 250 ms and reports the average rate as "Upload (SIM 2)".
 * The function returns once every stream job has finished, then cancels the reporter.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal suspend fun CoroutineScope.uploadStreams(
    manager: Sim2SpeedTestManager,
    streamCount: Int,
    client: OkHttpClient,
    startTimeUpload: Long,
    uploadDuration: Long,
    totalBytesUploaded: AtomicLong,
    reportProgress: (Float, String) -> Unit,
) {
    val uploadJobs = ArrayList<Deferred<Any?>>(streamCount)
    repeat(streamCount) { index ->
        uploadJobs.add(
            async {
                try {
                    manager.executeWithRetry(3, 1000) {
                        // A new body follows each one sent, until the deadline
                        while (System.currentTimeMillis() - startTimeUpload < uploadDuration && isActive) {
                            uploadStream(
                                client,
                                startTimeUpload,
                                uploadDuration,
                                this,
                                totalBytesUploaded,
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Sim2SpeedTest", "Upload Stream $index failed", e)
                }
            },
        )
    }

    val uploadProgressJob =
        launch {
            // This loop exits by itself at the deadline; the cancel below covers streams finishing
            // earlier.
            while (System.currentTimeMillis() - startTimeUpload < uploadDuration) {
                delay(250)
                val elapsed = System.currentTimeMillis() - startTimeUpload
                if (elapsed > 0) {
                    // Bytes so far converted to megabits per second
                    val speedMbps = (totalBytesUploaded.get() * 8f / 1_000_000f) / (elapsed / 1000f)
                    reportProgress(speedMbps, "Upload (SIM 2)")
                }
            }
        }

    uploadJobs.awaitAll()
    uploadProgressJob.cancel()
}
