/*
 * Turns each Preferences snapshot from the wrapped flow into one company name string, using key
 * objects supplied by the repository. Nothing is cached between snapshots, so every upstream
 * emission causes one emit, even when the name is unchanged.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CompanyNameFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { preferences ->
            val uid = preferences[repository.USER_ID] ?: ""
            // Prefer the per-user company name, falling back to the shared one
            val companyName = if (uid.isNotEmpty()) {
                // Empty string is the last fallback, so collectors never receive null; a user id
                // with no name of its own shows the shared one.
                preferences[repository.companyNameKey(uid)] ?: preferences[repository.COMPANY_NAME] ?: ""
            } else {
                // With no stored user id, no per-user key is built.
                preferences[repository.COMPANY_NAME] ?: ""
            }
            collector.emit(companyName)
        }
    }
}
