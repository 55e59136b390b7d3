/*
 * Sends an edited profile through the view model's repository, logging any failure instead of
 * throwing it.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log

suspend fun AuthViewModel.backgroundSyncUpdate(updatedProfile: TechProfile) {
    try {
        techProfileRepository.updateProfile(updatedProfile)
    } catch (e: Exception) {
        Log.e("AuthViewModel", "Background sync update failed: ${e.message}")
    }
}
