/*
 * Shows a page for aiming an antenna at a cell tower. It picks a target tower and gets its bearing
 * and distance from the current location through bearingTo. It then compares that bearing with the
 * compass heading to give a signed left or right turn. A header card shows the heading, the
 * compass accuracy and the serving SIM's reading, and every tower is listed below it. Tapping a
 * tower in the list changes the selection that drives the target. bearingTo wraps
 * Location.distanceBetween and maps its bearing into 0..360.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.hardware.SensorManager
import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Points the antenna: the bearing from the current location to the chosen tower (the serving one
 * unless another is tapped) against the compass heading, with the compass accuracy.
 */
@Composable
fun AlignmentAssistantPage(
    metrics: List<Map<String, String>>,
    towers: List<TowerInfo>,
    currentLocation: LatLng?,
    deviceHeading: Float,
    sensorAccuracy: Int
) {
    // Held only with remember, so the selection lasts while the page stays in composition; null
    // means nothing has been tapped yet.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // If the selected id is no longer in the list, this falls back to the serving tower, then to
    // the first one; target is null only when towers is empty.
    val target = towers.firstOrNull { it.id == selectedId } ?: towers.firstOrNull { it.isServing } ?: towers.firstOrNull()
    // Only the high, medium and low constants get their own text; any other value, including an
    // unreliable status, falls to the else branch.
    val accuracy = when (sensorAccuracy) {
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "High"
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "Medium"
        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "Low - calibrate the compass (figure-8 motion)"
        else -> "Unreliable - calibrate the compass (figure-8 motion)"
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Heading ${deviceHeading.roundToInt()}°", style = MaterialTheme.typography.titleMedium)
                    Text("Compass accuracy: $accuracy")
                    // The data-active SIM's map is preferred over the first one; with an empty
                    // metrics list this is null and the serving line is left out.
                    val serving = metrics.firstOrNull { it["IS_DATA_ACTIVE"] == "true" } ?: metrics.firstOrNull()
                    serving?.let { Text("Serving ${it["OPERATOR"] ?: "-"} ${it["Band"] ?: "-"}: RSRP ${it["RSRP"] ?: "-"} dBm") }
                    when {
                        currentLocation == null -> Text("Waiting for location…")
                        target == null -> Text("No towers found yet")
                        else -> {
                            // The Pair holds the bearing first and the distance in metres second,
                            // as bearingTo returns them.
                            val (bearing, metres) = bearingTo(currentLocation, target)
                            // Signed turn from the heading to the tower, -180..180 (positive: clockwise).
                            val turn = ((bearing - deviceHeading + 540f) % 360f) - 180f
                            Text("Tower ${target.id} (${target.type})", style = MaterialTheme.typography.titleMedium)
                            // Example: 1534 m shows as "1.53 km"; format uses the default locale,
                            // so the decimal separator can differ.
                            Text("Bearing ${bearing.roundToInt()}°, ${"%.2f".format(metres / 1000f)} km")
                            // A turn of exactly 0 reads "Turn right 0°". Example: bearing 10°,
                            // heading 350° gives (10 − 350 + 540) % 360 − 180 = 20, "Turn right
                            // 20°". Swapping the two gives −20, "Turn left 20°".
                            Text(if (turn >= 0) "Turn right ${abs(turn).roundToInt()}°" else "Turn left ${abs(turn).roundToInt()}°", style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                }
            }
        }
        items(towers) { t ->
            Text(
                "${if (t == target) "▶ " else ""}${t.type} ${t.id}${if (t.isServing) " (serving)" else ""}",
                Modifier.fillMaxWidth().clickable { selectedId = t.id }.padding(8.dp)
            )
        }
    }
}

/** Initial bearing (0..360, from north) and distance in metres from a point to a tower. */
fun bearingTo(from: LatLng, tower: TowerInfo): Pair<Float, Float> {
    // Two slots are needed: distanceBetween writes the distance to index 0 and the initial bearing
    // to index 1.
    val results = FloatArray(2)
    Location.distanceBetween(from.latitude, from.longitude, tower.lat, tower.lng, results)
    // distanceBetween gives the bearing in −180..180, so adding 360 and taking % 360 maps it to
    // 0..360, e.g. −90 becomes 270.
    return ((results[1] + 360f) % 360f) to results[0]
}
