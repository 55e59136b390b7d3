/*
 * Lists every SIM's raw metrics map as one card per SIM, titled by its SIM_SLOT value or "-". Each
 * entry is printed as key = value in natural string order, so uppercase keys come before lowercase
 * ones.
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

/** Every key and value of each SIM's metrics map, sorted by key. */
@Composable
fun RawDataPage(allMetrics: List<Map<String, String>>) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shown only when the metrics list is empty.
        if (allMetrics.isEmpty()) item { Text("No raw data yet") }
        items(allMetrics) { m ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("SIM slot ${m["SIM_SLOT"] ?: "-"}", style = MaterialTheme.typography.titleMedium)
                    // Sorting gives a stable key order across recompositions. SIM_SLOT itself is
                    // also listed among the entries.
                    m.toSortedMap().forEach { (k, v) -> Text("$k = $v", style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
