/*
 * Emits the stored install timestamp from each Preferences snapshot of the wrapped flow, one value
 * per upstream emission.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstallTimestampFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An unset key yields 0L instead of null, so collectors cannot tell a missing timestamp
        // from a stored zero.
        flow.collect { preferences ->
            collector.emit(preferences[repository.INSTALL_TIMESTAMP] ?: 0L)
        }
    }
}
