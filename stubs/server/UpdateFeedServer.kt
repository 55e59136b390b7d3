// Stand-in for the app's update feed: serves /update.json (from stubs/data/update.json) and the APK it names, on 127.0.0.1:18324.
package com.mellato.ict.africa.sharkstecsignalmonitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress

/**
 * Each request rereads the data file; /update.json returns its version fields with apkUrl built
 * from the request's Host, the named APK is served from beside the data file, and other paths get
 * 404.
 */
object UpdateFeedServer {
    const val PORT = 18324

    /** The feed's data file; the system property `update.feed.data` points it at another file. */
    private fun dataFile() = File(System.getProperty("update.feed.data") ?: "stubs/data/update.json")

    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (e: BindException) {
            return // already serving: Robolectric loads this class once per sandbox
        }
        server!!.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server!!.start()
    }

    private fun handle(exchange: HttpExchange) {
        val data = JSONObject(dataFile().readText())
        val apkFile = data.getString("apkFile")
        when (exchange.requestURI.path) {
            "/update.json" -> {
                val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$PORT"
                val feed = JSONObject()
                    .put("versionCode", data.getLong("versionCode"))
                    .put("versionName", data.getString("versionName"))
                    .put("releaseNotes", data.optString("releaseNotes"))
                    .put("apkUrl", "http://$host/$apkFile")
                send(exchange, 200, "application/json", feed.toString().toByteArray())
            }
            "/$apkFile" -> send(exchange, 200, "application/vnd.android.package-archive", File(dataFile().parentFile, apkFile).readBytes())
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
