/*
 * Pushes a compliance flag and a batch of metric maps into MainActivity's observable state, then
 * passes the same list to the session view model.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.mutableStateOf

/** Applies a batch of computed metrics + compliance state to the UI models. */
internal fun MainActivity.applySignalData(
    allCompliant: Boolean,
    newList: List<Map<String, String>>
) {
    isBandCompliant.value = allCompliant

    // Holders are rebuilt only when the count changes; otherwise each is updated in place where
    // its map differs.
    if (metricsListState.size != newList.size) {
        metricsListState.clear()
        newList.forEach { m -> metricsListState.add(mutableStateOf(m)) }
    } else {
        newList.forEachIndexed { i, m ->
            if (metricsListState[i].value != m) metricsListState[i].value = m
        }
    }

    sessionViewModel.setMetrics(newList)
}
