/*
 * Lists one card per metrics map, each holding a reading for one SIM slot. When a list arrives, a
 * LaunchedEffect marks every slot in it active in gaugeActiveStates, and a card shows its gauge
 * and values only once its slot is active. This composable never sets a slot back to false, so
 * clearing the map elsewhere shows "Refreshing…" until the next list arrives. Every value is read
 * from the map's string keys and shown as "-" when missing.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One gauge per SIM for its serving cell. A SIM's gauge shows once metrics for it arrive; a refresh
 * clears gaugeActiveStates, so the gauge waits for the next reading instead of showing stale values.
 */
@Composable
fun MainContent(
    metrics: List<Map<String, String>>,
    sessionViewModel: SurveySessionViewModel,
    isProUser: Boolean,
    gaugeActiveStates: SnapshotStateMap<String, Boolean>
) {
    // Keyed on metrics, so it runs again for each new list. A missing SIM_SLOT counts as "0".
    // Because the effect runs after composition, the first frame after a clear can still show
    // "Refreshing…".
    LaunchedEffect(metrics) { metrics.forEach { gaugeActiveStates[it["SIM_SLOT"] ?: "0"] = true } }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shown as its own item; with an empty list no cards follow it.
        if (metrics.isEmpty()) item { Text("Waiting for signal data…") }
        items(metrics) { m ->
            val slot = m["SIM_SLOT"] ?: "0"
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val dataSim = if (m["IS_DATA_ACTIVE"] == "true") " (data)" else ""
                    // Slots are shown 1-based: "0" becomes SIM 1, and a slot that isn't a number
                    // also shows as SIM 1.
                    Text("SIM ${(slot.toIntOrNull() ?: 0) + 1}: ${m["OPERATOR"] ?: "Unknown"}$dataSim", style = MaterialTheme.typography.titleMedium)
                    Text("${m["RAT"] ?: "-"}  ${m["Band"] ?: "-"}  ${m["Fc"] ?: ""}")
                    if (gaugeActiveStates[slot] == true) {
                        // RSRP from -140 dBm (empty) to -44 dBm (full); "-1" means no reading.
                        val rsrp = m["RSRP"]?.toIntOrNull()?.takeIf { it != -1 }
                        // Example: −95 dBm gives (−95 + 140) / 96 ≈ 0.47. Readings below −140 are
                        // clamped to 0 and readings above −44 to 1, and a missing reading shows an
                        // empty bar.
                        LinearProgressIndicator(
                            progress = { rsrp?.let { ((it + 140) / 96f).coerceIn(0f, 1f) } ?: 0f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text("RSRP ${rsrp ?: "-"} dBm", style = MaterialTheme.typography.headlineSmall)
                        // RSRQ and RSSNR are printed as stored, without parsing; the RSSNR value
                        // is shown under the SINR label.
                        Text("RSRQ ${m["RSRQ"] ?: "-"} dB   SINR ${m["RSSNR"] ?: "-"} dB")
                        Text("Interference: ${m["INTERFERENCE"] ?: "-"}")
                    } else {
                        Text("Refreshing…")
                    }
                }
            }
        }
    }
}
