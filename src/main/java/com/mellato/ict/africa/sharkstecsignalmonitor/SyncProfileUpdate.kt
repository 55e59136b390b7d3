/*
 * Sends a profile through the repository; unlike backgroundSyncUpdate, exceptions reach the
 * caller.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

suspend fun AuthViewModel.syncProfileUpdate(newProfile: TechProfile) {
    techProfileRepository.updateProfile(newProfile)
}
