/*
 * Sends a single POST of up to 512 KiB of zero bytes, counting each write into the shared counter;
 * the body stops early at the deadline or on cancellation, and network errors from execute are
 * thrown to the caller.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

suspend fun uploadStream(
    client: OkHttpClient,
    startTimeUpload: Long,
    uploadDuration: Long,
    scope: CoroutineScope,
    totalBytesUploaded: AtomicLong
) {
    val chunkSize = 512 * 1024
    val requestBody = object : RequestBody() {
        override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
        // No fixed length, as writeTo stops early at the deadline or on cancellation (chunked).
        override fun contentLength(): Long = -1L
        override fun writeTo(sink: BufferedSink) {
            val buffer = ByteArray(8192)
            var written = 0
            while (written < chunkSize && (System.currentTimeMillis() - startTimeUpload < uploadDuration) && scope.isActive) {
                // The last write is trimmed to fit the chunk; with 8192-byte writes, 524288 bytes
                // take exactly 64 writes.
                val toWrite = minOf(buffer.size, chunkSize - written)
                sink.write(buffer, 0, toWrite)
                written += toWrite
                // Bytes count once they are handed to the sink, not when the server receives them.
                totalBytesUploaded.addAndGet(toWrite.toLong())
            }
        }
    }
    val request = Request.Builder().url("${BuildConfig.SPEEDTEST_URL}/__up").post(requestBody).build()
    
    client.newCall(request).execute().use { 
        // The response is only closed; its status is not checked
    }
}
