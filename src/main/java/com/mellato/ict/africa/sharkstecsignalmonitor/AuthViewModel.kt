/*
 * Drives sign-up, sign-in, sign-out and tech profile sync for the auth screens, keeping form
 * input, loading and dialog flags as Compose state. Sign-in calls syncProfile, which reconciles
 * the server profile with the local device id and the subscription data cached in user
 * preferences, then writes the result back to both. The status string it returns ("active",
 * "trial", "inactive", "device_locked", "auth_error" or a stored status) tells callers what access
 * to grant, and most failures fall back to cached values. overrideSession clears a remote session
 * and re-runs the sync, and signOut unbinds the server's device before signing out.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class AuthViewModel(
    private val authRepository: SupabaseAuthRepository,
    val techProfileRepository: TechProfileRepository,
    private val userPrefs: UserPreferencesRepository
) : ViewModel() {

    /**
     * Collection of the repository flow starts with the first collector and stops 5 seconds after
     * the last one leaves. Until the first emission, collectors see Initializing.
     */
    val sessionStatus: StateFlow<SessionStatus> = authRepository.sessionStatus
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            SessionStatus.Initializing
        )

    val email = mutableStateOf("")
    val password = mutableStateOf("")
    /**
     * syncProfile reads companyName and techName as the names for a newly created profile, and as
     * fallbacks when the server profile has none.
     */
    val companyName = mutableStateOf("")
    val techName = mutableStateOf("")
    val error = mutableStateOf<String?>(null)
    val isLoading = mutableStateOf(false)
    /**
     * syncProfile sets this when the server binds the account to another device.
     * conflictingDeviceName carries that device's name for the dialog.
     */
    val showDeviceConflictDialog = mutableStateOf(false)
    val conflictingDeviceName = mutableStateOf<String?>(null)
    
    // Tracking for email verification
    val showEmailConfirmation = mutableStateOf(false)
    /**
     * Captured only after a sign-up call returns without throwing. resendVerification reuses it
     * with the current password field.
     */
    val registeredEmail = mutableStateOf("")

    private val TAG = "AuthViewModel"

    /**
     * The email is trimmed before the launch, so edits made while the call runs don't change it.
     * The confirmation flag is set only on success, and the finally block clears isLoading on both
     * paths.
     */
    fun signUp() {
        val trimmedEmail = email.value.trim()
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            Log.d(TAG, "Starting signUp for $trimmedEmail")
            try {
                authRepository.signUp(trimmedEmail, password.value.trim())
                
                // Keep the user on the confirmation screen until the email is verified
                registeredEmail.value = trimmedEmail
                showEmailConfirmation.value = true
            } catch (e: Exception) {
                Log.e(TAG, "SignUp failed", e)
                error.value = e.message ?: "Sign up failed"
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Issues signUp again with the stored email, and only when both it and the password are
     * non-blank; otherwise it does nothing. Failures are only logged, with no error text and no
     * loading flag.
     */
    fun resendVerification() {
        viewModelScope.launch {
            try {
                if (registeredEmail.value.isNotBlank() && password.value.isNotBlank()) {
                    authRepository.signUp(registeredEmail.value, password.value.trim())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Resend verification failed", e)
            }
        }
    }

    /**
     * The confirmation screen is hidden once checkSession yields a user. A null user leaves it
     * shown, and errors are only logged.
     */
    fun checkEmailVerificationStatus() {
        viewModelScope.launch {
            try {
                val user = authRepository.checkSession()
                if (user != null) {
                    showEmailConfirmation.value = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Check status error", e)
            }
        }
    }

    fun signIn() {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            Log.d(TAG, "Starting signIn for ${email.value}")
            try {
                authRepository.signIn(email.value.trim(), password.value.trim())
                val currentUser = authRepository.getCurrentUser()
                // With no current user after sign-in, the coroutine exits without an error
                // message. The finally block still clears isLoading.
                val userId = currentUser?.id ?: return@launch
                // For "device_locked", syncProfile has already set the conflict dialog. Every
                // other status leaves state as the sync wrote it.
                val status = syncProfile(userId)
                
                if (status == "device_locked") {
                    return@launch
                }
            } catch (e: Exception) {
                Log.e(TAG, "SignIn failed", e)
                error.value = e.message ?: "Sign in failed"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun signOut() {
        // The sign-in screen starts without the device conflict dialog that syncProfile may have set.
        showDeviceConflictDialog.value = false
        viewModelScope.launch {
            try {
                // Try to clear the active device on the server
                val userId = getCurrentUser()?.id
                if (userId != null) {
                    val profile = techProfileRepository.getProfile(userId)
                    if (profile != null) {
                        // Clearing both fields means a later syncProfile from any device finds no
                        // binding and passes the device check.
                        val clearedProfile = profile.copy(
                            active_device_id = null,
                            device_name = null
                        )
                        techProfileRepository.updateProfile(clearedProfile)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // FINAL SAFETY: Ensure we always actually sign out of Supabase
                authRepository.signOut()
                // Runs even when reading or clearing the server profile threw, since it sits in
                // the finally block after the auth sign-out.
                userPrefs.clear()
            }
        }
    }

    /**
     * Returns the status the app should act on and mirrors the resolved profile into preferences.
     * The fallback is computed before any network call, so it is ready if the sync throws.
     */
    suspend fun syncProfile(userId: String): String {
        val localDeviceId = userPrefs.getOrCreateDeviceId()
        val localDeviceName = userPrefs.getDeviceName()
        // With no signed-in user the email is blank, so isInternalUser is false.
        val currentUserEmail = getCurrentUser()?.email ?: ""
        // Accounts on the internal domain always get full access
        val isInternalUser = currentUserEmail.endsWith("@company.example", ignoreCase = true)
        
        Log.d(TAG, "Syncing profile for user: $userId (Admin: $isInternalUser)")
        
        // Fetch local status for fallback
        val cachedStatus = userPrefs.subscriptionStatus.first()
        val cachedIsPro = userPrefs.isProUser.first()
        val cachedHasOverride = userPrefs.hasOverride.first()
        val cachedTrialEndsAt = userPrefs.trialEndsAt.first()
        
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val currentDate = Date()
        // A trial counts only if the cached end parses and lies after now; null or unparsable text
        // gives false. The format has no zone set, so it parses in the device's default time zone.
        val isTrialActive = try {
            val trialEndDate = cachedTrialEndsAt?.let { dateFormat.parse(it) }
            trialEndDate != null && trialEndDate.after(currentDate)
        } catch (e: Exception) { false }

        // Example: cached "inactive", not internal, not pro, no override, trial end tomorrow gives
        // "trial". Cached null with nothing else also gives "trial", cached "expired" stays
        // "expired", and any non-blank status other than "inactive" is used as is.
        val fallbackStatus = when {
            cachedStatus.isNullOrBlank() || cachedStatus == "inactive" -> {
                if (isInternalUser || cachedIsPro || cachedHasOverride) "active"
                else if (isTrialActive) "trial"
                else if (!cachedStatus.isNullOrBlank()) cachedStatus
                else "trial"
            }
            else -> cachedStatus
        }

        return try {
            // After 4000 ms withTimeout throws, and the catch below turns that into
            // fallbackStatus. The block also waits for its launched child writes, so they count
            // against the 4 seconds.
            withTimeout(4000) { // 4 second timeout
                var profile = techProfileRepository.getProfile(userId)
                
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                val currentDate = Date()
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week from now.
                val sevenDaysFromNow = Date(currentDate.time + 7 * 24 * 60 * 60 * 1000L)
                
                if (profile == null) {
                    Log.d(TAG, "No profile found in Supabase, creating new one.")
                    // New profiles get a 7-day trial end and is_pro true. Internal users also get
                    // "active" and has_override; everyone else starts as "trial".
                    val initialProfile = TechProfile(
                        id = userId,
                        company_name = companyName.value.ifEmpty { null },
                        tech_name = techName.value.ifEmpty { null },
                        subscription_status = if (isInternalUser) "active" else "trial",
                        active_device_id = localDeviceId,
                        device_name = localDeviceName,
                        trial_ends_at = dateFormat.format(sevenDaysFromNow),
                        is_pro = true, // Default Trial
                        has_override = isInternalUser // Override if admin
                    )
                    
                    // The write runs as a child of the timeout scope. Its own catch keeps a failed
                    // write from failing the sync, which then still returns its status.
                    launch {
                        try {
                            techProfileRepository.updateProfile(initialProfile)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    
                    profile = initialProfile
                    // Preferences mirror the new profile so a later failed sync falls back to
                    // these values. A null name is stored as an empty string.
                    userPrefs.setCompanyName(profile.company_name ?: "")
                    userPrefs.setTechName(profile.tech_name ?: "")
                    userPrefs.setTrialEndsAt(profile.trial_ends_at)
                    userPrefs.setProUser(profile.is_pro)
                    userPrefs.setHasOverride(profile.has_override)
                    userPrefs.setSubscriptionStatus(if (isInternalUser) "active" else "trial")
                    return@withTimeout if (isInternalUser) "active" else "trial"
                } else {
                    // The device check passes when the server's device id is null, blank or equal
                    // to the local id. A different id returns "device_locked" for non-internal
                    // users before anything is written; internal users continue and take over the
                    // binding.
                    Log.d(TAG, "Profile found in Supabase: ${profile.company_name}")
                    
                    // Session Check
                    if (!profile.active_device_id.isNullOrBlank() && profile.active_device_id != localDeviceId) {
                        Log.w(TAG, "Device mismatch: ${profile.active_device_id} vs $localDeviceId")
                        if (!isInternalUser) {
                            conflictingDeviceName.value = profile.device_name ?: "Another Device"
                            showDeviceConflictDialog.value = true
                            return@withTimeout "device_locked"
                        }
                        // If admin, we allow them to hijack/sync locally
                    }
                    
                    // TRIAL CHECK:
                    val profileTrialEndsAt = profile.trial_ends_at
                    // Same parse rule as the cached trial check, applied to the server's trial
                    // end.
                    val isProfileTrialActive = try {
                        val trialEndDate = profileTrialEndsAt?.let { dateFormat.parse(it) }
                        trialEndDate != null && trialEndDate.after(currentDate)
                    } catch (e: Exception) { false }
                    
                    // A new profile's trial sets is_pro too; it grants access only until the trial ends.
                    val hasAccess = isInternalUser || profile.has_override || (profile.is_pro && profile.subscription_status != "trial")
                    // Example: status "trial", is_pro true, no override, not internal, trial
                    // ended. hasAccess is false because the status is "trial", and the trial is
                    // inactive, so the result is "inactive". With the trial still running it would
                    // be "trial".
                    val derivedStatus = when {
                        hasAccess || profile.subscription_status == "active" -> "active"
                        isProfileTrialActive -> "trial"
                        profile.subscription_status == "trial" -> "inactive"
                        else -> profile.subscription_status
                    }

                    // A profile with no trial end is given a fresh 7-day window; otherwise the
                    // existing end is kept. Both branches rebind the profile to this device and
                    // recompute is_pro and has_override.
                    val effectiveProfile = if (profile.trial_ends_at == null) {
                        profile.copy(
                            subscription_status = derivedStatus,
                            active_device_id = localDeviceId,
                            device_name = localDeviceName,
                            trial_ends_at = dateFormat.format(sevenDaysFromNow),
                            is_pro = hasAccess || isProfileTrialActive,
                            has_override = isInternalUser || profile.has_override
                        )
                    } else {
                        profile.copy(
                            subscription_status = derivedStatus,
                            active_device_id = localDeviceId,
                            device_name = localDeviceName,
                            is_pro = hasAccess || isProfileTrialActive,
                            has_override = isInternalUser || profile.has_override
                        )
                    }
                    
                    // Same guarded write as for a new profile, pushing the rebound profile to the
                    // server.
                    launch {
                        try {
                            techProfileRepository.updateProfile(effectiveProfile)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    profile = effectiveProfile
                    // When the server profile has no name, the form field values are stored
                    // instead.
                    userPrefs.setCompanyName(profile.company_name ?: companyName.value)
                    userPrefs.setTechName(profile.tech_name ?: techName.value)
                    userPrefs.setTrialEndsAt(profile.trial_ends_at)
                    userPrefs.setProUser(profile.is_pro)
                    userPrefs.setHasOverride(profile.has_override)
                    userPrefs.setSubscriptionStatus(profile.subscription_status)
                    // May be a status string other than the three derived ones, passed through
                    // from the server.
                    return@withTimeout profile.subscription_status
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Profile sync error (Network/Firewall). Failing Open: ${e.message}", e)
            // FAIL-OPEN: if the network is blocked or times out, we allow local access.
            val errorMsg = e.message ?: ""
            // This branch only logs; the result is decided by the marker check below.
            if (
                e is HttpRequestTimeoutException || 
                e is IOException || 
                errorMsg.contains("timeout", ignoreCase = true)
            ) {
                Log.w(TAG, "Profile sync timed out or was blocked by firewall. Falling back to Fail-Open.")
            }

            // Only hard-fail on a JWT error or an FK violation
            if (
                errorMsg.contains("23503") ||
                errorMsg.contains("tech_profiles_id_fkey") ||
                errorMsg.contains("JWT")
            ) {
                Log.w(TAG, "Profile sync failed due to FK violation or invalid session: $errorMsg")
                "auth_error"
            } else {
                // Fail-open: use cached status or trial
                Log.d(TAG, "Sync failed. Fail-Open triggered using status: $fallbackStatus")
                // Example: a timeout with cached "inactive" and a trial end still in the future
                // yields "trial".
                fallbackStatus
            }
        }
    }

    /**
     * Sets isLoading in the caller's coroutine and returns false on any exception, after printing
     * it.
     */
    suspend fun updateProfile(userId: String, companyName: String, techName: String, subscriptionStatus: String): Boolean {
        isLoading.value = true
        return try {
            val currentDeviceId = userPrefs.getOrCreateDeviceId()
            val currentDeviceName = userPrefs.getDeviceName()
            val currentProfile = techProfileRepository.getProfile(userId)
            
            val currentUserEmail = getCurrentUser()?.email ?: ""
            val isInternalUser = currentUserEmail.endsWith("@company.example", ignoreCase = true)
            val effectiveStatus = if (isInternalUser) "active" else subscriptionStatus
            
            // Builds a new profile rather than copying, so fields not set here take TechProfile's
            // defaults. Trial end, is_pro and has_override carry over from the current profile;
            // with none they are null and false, except that internal users get both flags true.
            // Setup counts as complete only when both names are non-empty.
            val profile = TechProfile(
                id = userId,
                company_name = companyName,
                tech_name = techName,
                subscription_status = effectiveStatus,
                is_setup_complete = companyName.isNotEmpty() && techName.isNotEmpty(),
                active_device_id = currentDeviceId,
                device_name = currentDeviceName,
                trial_ends_at = currentProfile?.trial_ends_at,
                is_pro = if (isInternalUser) true else currentProfile?.is_pro ?: false,
                has_override = if (isInternalUser) true else currentProfile?.has_override ?: false
            )
            techProfileRepository.updateProfile(profile)
            // Preferences are written only after the server update succeeds. The subscription
            // status is sent to the server but not stored locally here.
            userPrefs.setCompanyName(companyName)
            userPrefs.setTechName(techName)
            userPrefs.setTrialEndsAt(profile.trial_ends_at)
            userPrefs.setProUser(profile.is_pro)
            userPrefs.setHasOverride(profile.has_override)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            isLoading.value = false
        }
    }

    /**
     * Returns null with no signed-in user, before the loading flag is touched.
     */
    suspend fun overrideSession(): String? {
        val currentUser = getCurrentUser() ?: return null
        isLoading.value = true
        return try {
            // 4s safety timeout to prevent hangs
            val result = withTimeoutOrNull(4000) {
                techProfileRepository.forceLogoutRemoteSession(currentUser.id)
            }
            
            // withTimeoutOrNull also gives null on timeout, so a null result is only logged and
            // the sync still runs.
            if (result == null) {
                Log.w(TAG, "Session override RPC timed out. Proceeding anyway (Fail-Open).")
            }
            
            val status = syncProfile(currentUser.id)
            // The dialog is hidden whatever status syncProfile returns, including "device_locked".
            showDeviceConflictDialog.value = false
            status
        } catch (e: Exception) {
            Log.e(TAG, "Override session failed: ${e.message}. Bypassing block.")
            // FAIL OPEN: Always allow the user in if the override/sync fails
            val cached = userPrefs.subscriptionStatus.first()
            showDeviceConflictDialog.value = false
            // With no cached status the user gets "trial".
            cached ?: "trial"
        } finally {
            isLoading.value = false
        }
    }

    /** The session is no longer valid: sign out and tell the user why. */
    fun checkAuthError() {
        signOut()
        // signOut only launches its work, so this message is set at once while the sign-out still
        // runs. signOut never resets error, so the text stays visible.
        error.value = "Session Expired. Please login again."
    }

    fun getCurrentUser(): UserInfo? = authRepository.getCurrentUser()
}
