// Stand-in for the OpenCellID API: answers cell/getInArea with the cells of stubs/data/opencellid-cells.json within range of the point asked.
package com.mellato.ict.africa.sharkstecsignalmonitor.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers come from the cells in the data file, kept when their great-circle distance (Earth
 * radius 6371000 m) from lat/lon is within range metres (30000 by default), not from the
 * OpenCellID database.
 */
object OpenCellIdStandIn {
    const val PORT = 18322
    private var server: HttpServer? = null

    @Synchronized
    fun start(dataFile: File = File("stubs/data/opencellid-cells.json")) {
        // Robolectric loads this class once per sandbox: a system property marks the JVM's one server.
        if (server != null || System.getProperty("opencellid.standin.running") != null) return
        System.setProperty("opencellid.standin.running", "true")
        val cells = JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonArray("cells")
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/cell/getInArea") { ex ->
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val lat = q["lat"]?.toDoubleOrNull()
                val lon = q["lon"]?.toDoubleOrNull()
                val range = q["range"]?.toDoubleOrNull() ?: 30000.0
                // Any non-blank key is accepted here, unlike OpenCellID, which rejects keys it has
                // not issued.
                val (status, body) = if (q["key"].isNullOrBlank()) {
                    401 to JsonObject().apply { addProperty("error", "Invalid API key") }
                } else if (lat == null || lon == null) {
                    400 to JsonObject().apply { addProperty("error", "lat and lon are required") }
                } else {
                    val found = JsonArray()
                    cells.map { it.asJsonObject }
                        .filter { metres(lat, lon, it["lat"].asDouble, it["lon"].asDouble) <= range }
                        .forEach { found.add(it) }
                    200 to JsonObject().apply { addProperty("count", found.size()); add("cells", found) }
                }
                val bytes = body.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(a))
    }
}
