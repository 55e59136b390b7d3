/*
 * Saves the new company and technician names to preferences, then, when a user is signed in,
 * updates or creates that user's tech profile in the repository. A success toast follows, and any
 * exception from these steps is logged and shown as a failure toast. Both toasts run on the main
 * dispatcher.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateCompanyProfile(
    authApp: SignalMonitorApp,
    newCompanyName: String,
    newTechName: String,
    context: Context,
) {
    try {
        authApp.userPrefs.setCompanyName(newCompanyName)
        authApp.userPrefs.setTechName(newTechName)

        val currentUserId = authApp.authRepository.getCurrentUser()?.id
        // A null or blank id skips the repository step, so only the preferences change.
        if (!currentUserId.isNullOrBlank()) {
            val existingProfile = authApp.techProfileRepository.getProfile(currentUserId)
            // An existing profile keeps its other fields, and only the names and timestamp change.
            val updatedProfile = if (existingProfile != null) {
                existingProfile.copy(
                    company_name = newCompanyName,
                    tech_name = newTechName,
                    updated_at = Instant.now().toString(),
                )
            } else {
                TechProfile(
                    id = currentUserId,
                    company_name = newCompanyName,
                    tech_name = newTechName,
                    updated_at = Instant.now().toString(),
                )
            }
            authApp.techProfileRepository.updateProfile(updatedProfile)
        }

        withContext(Dispatchers.Main) {
            showProfileUpdatedToast(context)
        }
    } catch (e: Exception) {
        Log.e("CompanyProfile", "Failed to update company profile", e)
        withContext(Dispatchers.Main) {
            showProfileUpdateFailedToast(context, e)
        }
    }
}
