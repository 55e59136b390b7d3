/*
 * Connects the dark-mode preference in UserPreferencesRepository to the UI, reading it as a
 * StateFlow and writing it in a coroutine.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val userPrefs: UserPreferencesRepository) : ViewModel() {

    /**
     * Null means the stored value has not loaded yet, and collection continues for 5000 ms after
     * the last subscriber leaves.
     */
    val isDarkMode = userPrefs.darkMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun setDarkMode(enabled: Boolean) {
        viewModelScope.launch {
            userPrefs.setDarkMode(enabled)
        }
    }

}
