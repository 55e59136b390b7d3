/*
 * Lets ViewModelProvider build SettingsViewModel, which needs a UserPreferencesRepository that the
 * provider cannot supply itself.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingsViewModelFactory(private val userPrefs: UserPreferencesRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check also accepts requests for supertypes of SettingsViewModel, and any other
        // class falls through to the exception.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(userPrefs) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
