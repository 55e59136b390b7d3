/*
 * Builds an edit block for the trial end timestamp.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Null removes TRIAL_ENDS_AT instead of storing a value.
 */
private fun UserPreferencesRepository.trialEndsAtEditor(timestamp: String?): suspend (MutablePreferences) -> Unit =
{ preferences ->
if (timestamp != null) preferences[TRIAL_ENDS_AT] = timestamp
else preferences.remove(TRIAL_ENDS_AT)
}
