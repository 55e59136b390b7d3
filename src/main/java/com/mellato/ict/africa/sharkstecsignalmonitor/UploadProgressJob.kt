/*
 * Reports average upload speed every 250 ms until the upload window closes, using the shared byte
 * total divided by the time since start.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

internal suspend fun uploadProgressJob(
    startTimeUpload: Long,
    uploadDuration: Long,
    totalBytesUploaded: AtomicLong,
    reportProgress: (Float, String) -> Unit
) {
    // Returns with no report when the window has already closed.
    if (System.currentTimeMillis() - startTimeUpload >= uploadDuration) return
    delay(250L)

    while (true) {
        val now = System.currentTimeMillis()
        // For example, 2,500,000 bytes after 2000 ms gives 10 Mbps.
        val elapsed = now - startTimeUpload

        // Only report once some time has passed, avoiding division by zero
        if (elapsed > 0) {
            // Bytes to megabits per second
            val currentMbps = totalBytesUploaded.get() * 8.0f / 1_000_000f / (elapsed / 1000.0f)
            reportProgress(currentMbps, "Upload (SIM 1)")
        }

        if (System.currentTimeMillis() - startTimeUpload >= uploadDuration) break
        delay(250L)
    }
}
