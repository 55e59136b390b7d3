// Stand-in for the speed-test servers (download/upload host and ping target): JDK HttpServer on 127.0.0.1:18323.
package com.mellato.ict.africa.sharkstecsignalmonitor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * GET /__down?bytes=N sends N bytes; POST /__up reads the whole body and answers with the count it got;
 * any other path (the ping target, GET or HEAD) answers 200 with no body. Each answer comes after a
 * short simulated round trip, as from a host across the network.
 */
object SpeedTestServer {
    const val PORT = 18323
    private const val ROUND_TRIP_MS = 5L
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        // Robolectric loads this class once per sandbox: a system property marks the JVM's one server.
        if (server != null || System.getProperty("speedtest.standin.running") != null) return
        System.setProperty("speedtest.standin.running", "true")
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/__down") { ex -> answer(ex) { download(ex) } }
            createContext("/__up") { ex -> answer(ex) { upload(ex) } }
            createContext("/") { ex -> answer(ex) { ex.sendResponseHeaders(200, -1) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "speedtest-stand-in").apply { isDaemon = true } }
            start()
        }
    }

    private fun answer(ex: HttpExchange, block: () -> Unit) {
        try {
            Thread.sleep(ROUND_TRIP_MS)
            block()
        } catch (_: java.io.IOException) {
            // The client hung up (e.g. at its deadline)
        } finally {
            ex.close()
        }
    }

    private fun download(ex: HttpExchange) {
        val bytes = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("bytes=") }?.substringAfter('=')?.toLongOrNull()
        if (bytes == null || bytes < 0) {
            ex.sendResponseHeaders(400, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
        val chunk = ByteArray(32 * 1024)
        var left = bytes
        ex.responseBody.use { out ->
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun upload(ex: HttpExchange) {
        var received = 0L
        val buf = ByteArray(32 * 1024)
        ex.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                received += n
            }
        }
        val body = "{\"received\":$received}".toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
