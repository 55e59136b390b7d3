/*
 * Re-emits the stored dark-mode flag from each Preferences snapshot of the wrapped flow,
 * unchanged, one value per upstream emission.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DarkModeFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        // Null is passed through when the key is unset, so collectors can tell "never chosen"
        // apart from false.
        flow.collect { preferences ->
            collector.emit(preferences[repository.DARK_MODE])
        }
    }
}
