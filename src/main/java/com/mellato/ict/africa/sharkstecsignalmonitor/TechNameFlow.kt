package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun UserPreferencesRepository.techNameFlow(preferencesFlow: Flow<Preferences>): Flow<String> =
preferencesFlow.map { preferences ->
val userId = preferences[USER_ID] ?: ""
// Check for user-scoped name first
if (userId.isNotEmpty()) {
// A user without a scoped name still sees the global TECH_NAME; empty when neither is set.
preferences[techNameKey(userId)] ?: preferences[TECH_NAME] ?: ""
} else {
// Without a user ID, fall back to the global key
preferences[TECH_NAME] ?: ""
}
}
