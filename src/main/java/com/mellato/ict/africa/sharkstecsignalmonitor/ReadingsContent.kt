/*
 * Draws one card per metrics map, each showing a SIM's serving cell as "label: value" lines, then
 * up to four neighbour lines and a Wi-Fi line. Every map is read by fixed string keys, and a line
 * appears only when its key is present, so the maps decide what shows.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The serving-cell readings of each SIM, and its first neighbours, as labelled rows. */
@Composable
fun ReadingsContent(metrics: List<Map<String, String>>) {
    // Pairs of map key and shown label, in display order. Keys missing from a map are skipped, so
    // showing a new reading only needs its key added here.
    val rows = listOf(
        "RAT" to "RAT", "Band" to "Band", "Fc" to "Frequency", "RSRP" to "RSRP (dBm)", "RSRQ" to "RSRQ (dB)",
        "RSSNR" to "SINR (dB)", "ASU" to "ASU", "PCI" to "PCI", "TAC" to "TAC", "CI" to "Cell ID", "EARFCN" to "EARFCN",
        "MCC" to "MCC", "MNC" to "MNC", "TA" to "Timing advance", "CQI" to "CQI", "INTERFERENCE" to "Interference",
        "OPERATOR_BANDS" to "Operator bands", "NEIGHBOR_COUNT" to "Neighbours"
    )
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty list still gets one item, so the screen is never blank.
        if (metrics.isEmpty()) item { Text("No readings yet") }
        items(metrics) { m ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // SIM_SLOT is zero-based, so "1" shows as SIM 2. A missing or non-numeric slot
                    // falls back to 0 and shows as SIM 1.
                    Text("SIM ${(m["SIM_SLOT"]?.toIntOrNull() ?: 0) + 1}: ${m["OPERATOR"] ?: "Unknown"}", style = MaterialTheme.typography.titleMedium)
                    rows.forEach { (key, label) -> m[key]?.let { Text("$label: $it") } }
                    (1..4).forEach { n ->
                        m["N${n}_RAT"]?.let { Text("Neighbour $n: $it ${m["N${n}_Band"] ?: ""} PCI ${m["N${n}_PCI"] ?: "-"} RSRP ${m["N${n}_RSRP"] ?: "-"}") }
                    }
                    m["WIFI_SSID"]?.let { Text("Wi-Fi: $it ${m["WIFI_RSSI"]?.let { r -> "($r dBm)" } ?: ""}") }
                }
            }
        }
    }
}
