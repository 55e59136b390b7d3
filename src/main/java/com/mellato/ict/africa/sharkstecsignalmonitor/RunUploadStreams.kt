/*
 * Runs a timed multi-stream upload by starting streamCount concurrent upload coroutines that share
 * one byte counter, plus a progress coroutine that reads that counter to report speed.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal suspend fun runUploadStreams(
    streamCount: Int,
    manager: Sim1SpeedTestManager,
    client: OkHttpClient,
    startTimeUpload: Long,
    uploadDuration: Long,
    totalBytesUploaded: AtomicLong,
    reportProgress: (Float, String) -> Unit
) = coroutineScope {
    val uploadJobs = List(streamCount) { index ->
        async {
            uploadStreamJob(this, manager, index, client, startTimeUpload, uploadDuration, totalBytesUploaded)
        }
    }
    val progressJob = launch {
        uploadProgressJob(startTimeUpload, uploadDuration, totalBytesUploaded, reportProgress)
    }
    uploadJobs.awaitAll()
    // The progress loop runs until the deadline, so it must be cancelled once the streams finish
    // early, or coroutineScope would keep waiting on it.
    progressJob.cancel()
}
