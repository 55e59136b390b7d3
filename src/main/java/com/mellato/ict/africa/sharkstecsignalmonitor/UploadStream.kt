package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

// Function for upload stream
suspend fun uploadChunk(
    client: OkHttpClient,
    startTimeUpload: Long,
    uploadDuration: Long,
    scope: CoroutineScope, // Inject the main coroutine scope
    totalBytesUploaded: AtomicLong
) {
    val requestBody = object : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        // No fixed length: a body cut short at the deadline or on cancellation is still whole (chunked).
        override fun contentLength() = -1L

        override fun writeTo(sink: BufferedSink) {
            val targetBytes = 512L * 1024L // Write 512 KB per stream
            // The zero-filled buffer is sent as is, since only the byte count matters.
            val buffer = ByteArray(8192)
            var bytesWritten = 0L

            // writeTo is not a suspend function, so cancellation is checked through the injected
            // scope.
            while (
                bytesWritten < targetBytes &&
                System.currentTimeMillis() - startTimeUpload < uploadDuration &&
                scope.isActive // Respect cancellation
            ) {
                // 512 KB is 64 chunks of 8192, so every chunk here is full size.
                val toWrite = minOf(buffer.size.toLong(), targetBytes - bytesWritten).toInt()
                sink.write(buffer, 0, toWrite)
                bytesWritten += toWrite
                // Bytes are counted once handed to the sink, not when the server confirms them.
                totalBytesUploaded.addAndGet(toWrite.toLong())
            }
        }

    }

    val request = Request.Builder()
        .url("${BuildConfig.SPEEDTEST_URL}/__up")
        .post(requestBody)
        .build()

    client.newCall(request).execute().use { /* Response ignored */ }
}
