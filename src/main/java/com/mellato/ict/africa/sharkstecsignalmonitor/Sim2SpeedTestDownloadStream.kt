/*
 * Pulls repeated 512 KiB bodies from the speed-test server, adding each read's byte count to the
 * shared counter, until the deadline passes or the scope is cancelled; network errors are thrown
 * to the caller.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun downloadStream(
    index: Int,
    client: OkHttpClient,
    startTimeDownload: Long,
    downloadDuration: Long,
    scope: CoroutineScope,
    totalBytesDownloaded: AtomicLong
) {
    // A new body is asked for each time one ends, until the deadline; a refused request ends the
    // stream.
    while (System.currentTimeMillis() - startTimeDownload < downloadDuration && scope.isActive) {
        // The nocache value joins the current milliseconds with the stream index, so parallel
        // streams asking in the same millisecond still get distinct URLs.
        val url = "${BuildConfig.SPEEDTEST_URL}/__down?bytes=524288&nocache=${System.currentTimeMillis()}_$index"
        val request = Request.Builder()
            .url(url)
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store, no-cache")
            .header("Connection", "close")
            .build()
    
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return

            // A missing body also returns from the whole function, not just from this request.
            val source = response.body?.source() ?: return
            val buffer = ByteArray(32768)
        
            while (System.currentTimeMillis() - startTimeDownload < downloadDuration && scope.isActive) {
                val read = source.read(buffer)
                if (read == -1) break
                totalBytesDownloaded.addAndGet(read.toLong())
            }
        }
    }
}
