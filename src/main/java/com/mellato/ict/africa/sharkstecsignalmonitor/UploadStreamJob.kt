/*
 * Runs one upload stream by calling uploadChunk again and again with the shared byte counter,
 * inside the manager's retry wrapper, until the upload window closes or the given scope is no
 * longer active.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient

internal suspend fun uploadStreamJob(
    scope: CoroutineScope,
    manager: Sim1SpeedTestManager,
    index: Int,
    client: OkHttpClient,
    startTimeUpload: Long,
    uploadDuration: Long,
    totalBytesUploaded: AtomicLong
) {
    try {
        // Up to 3 attempts, 1000 ms apart
        manager.executeWithRetry(3, 1000L) {
            // A new body follows each one sent, until the deadline
            while (System.currentTimeMillis() - startTimeUpload < uploadDuration && scope.isActive) {
                uploadChunk(
                    client = client,
                    startTimeUpload = startTimeUpload,
                    uploadDuration = uploadDuration,
                    scope = scope,
                    totalBytesUploaded = totalBytesUploaded
                )
            }
        }
    } catch (e: Exception) {
        // Failures are logged and swallowed here, so one broken stream does not fail the other
        // streams started alongside it.
        Log.e("Sim1SpeedTest", "Upload Stream $index failed", e)
    }
}
