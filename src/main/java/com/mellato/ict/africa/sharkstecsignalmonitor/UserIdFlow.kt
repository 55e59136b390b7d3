package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits again on every preferences change, even when USER_ID is unchanged.
 */
private fun UserPreferencesRepository.userIdFlow(preferencesFlow: Flow<Preferences>): Flow<String> =
preferencesFlow.map { preferences ->
// Empty until a user ID has been stored; no ID is generated here.
preferences[USER_ID] ?: ""
}
