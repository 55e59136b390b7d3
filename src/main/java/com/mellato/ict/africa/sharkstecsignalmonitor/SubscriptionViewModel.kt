/*
 * Keeps subscription state for the UI and works with PayFast checkout, mirroring each value in
 * both Compose state and local preferences. At startup it records the install time, syncs from the
 * server profile if a user is signed in, and then re-syncs every 30 seconds for as long as the
 * ViewModel lives. Email change, cancellation and code redemption each validate input on the
 * caller's thread, then run in viewModelScope and report results through Toasts. Checkout only
 * builds the data for the PayFast form; the UI reads it from checkoutData and resets it with
 * clearCheckoutData.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.util.Log
import android.util.Patterns
import android.widget.Toast
import androidx.compose.runtime.IntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mellato.signalmonitor.data.repository.SubscriptionRepository
import com.mellato.signalmonitor.ui.checkout.PayFastHelper
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil

/**
 * Each mutable state below is written from coroutines in viewModelScope, so the last writer
 * decides what the UI shows.
 */
class SubscriptionViewModel(
    private val repository: UserPreferencesRepository,
    private val api: SupabaseApi,
    private val techProfileRepository: TechProfileRepository,
    private val authRepository: SupabaseAuthRepository,
    private val subscriptionRepository: SubscriptionRepository
) : ViewModel() {

    /**
     * Written by sync, cancel and redeem. The preference collector also writes it, but only when
     * no user was signed in at startup.
     */
    val _isProUser = mutableStateOf(false)
    val isProUser: State<Boolean> get() = _isProUser

    private val _isTrialActive = mutableStateOf(false)
    val isTrialActive: State<Boolean> get() = _isTrialActive

    /**
     * Fed by the preferences collector started in init and also set directly, so after a sync the
     * collector echoes the same value back.
     */
    val _subscriptionStatus = mutableStateOf<String?>(null)
    val subscriptionStatus: State<String?> get() = _subscriptionStatus

    /**
     * Only syncSubscriptionStatus sets this, so it stays 0 until a sync succeeds.
     */
    private val _daysRemaining = mutableIntStateOf(0)
    val daysRemaining: IntState get() = _daysRemaining

    /**
     * Null until startPayFastCheckout runs, and null again after clearCheckoutData.
     */
    private val _checkoutData = mutableStateOf<PayFastCheckoutData?>(null)
    val checkoutData: State<PayFastCheckoutData?> get() = _checkoutData

    init {
        viewModelScope.launch {
            // This suspend call finishes before the user lookup and all collectors, so they start
            // only after the install time is stored.
            repository.recordInstallTimestamp()
            val userId = authRepository.getCurrentUser()?.id
            if (userId != null) {
                syncSubscriptionStatus(userId)
            } else {
                // This collector runs only when nobody is signed in at startup; it keeps running
                // even after a later sign-in.
                launch {
                    repository.isProUser.collect { _isProUser.value = it }
                }
            }
            launch {
                repository.subscriptionStatus.collect { _subscriptionStatus.value = it }
            }

            // Re-sync live subscription status every 30 seconds
            launch {
                // The delay comes first, so the first periodic sync runs 30 seconds after startup.
                // The user is read again on each pass, so a later sign-in is picked up within 30
                // seconds.
                while (true) {
                    delay(30000L)
                    val currentUserId = authRepository.getCurrentUser()?.id
                    if (currentUserId != null) {
                        syncSubscriptionStatus(currentUserId)
                    }
                }
            }
        }
    }

    // Sync subscription status
    fun syncSubscriptionStatus(userId: String) {
        // Runs in its own coroutine, so callers return before the profile is fetched.
        viewModelScope.launch {
            try {
                val profile = subscriptionRepository.getUserProfile(userId)
                // Both conditions must hold: a profile with isPro true but status "canceled" gives
                // false, and a null profile gives false with status "trial".
                val isActive = profile?.isPro == true && profile.subscriptionStatus.equals("active", ignoreCase = true)
                val status = profile?.subscriptionStatus ?: "trial"

                // Persist in local preferences
                repository.setProUser(isActive)
                repository.setSubscriptionStatus(status)

                // Update reactive observers instantly
                _isProUser.value = isActive
                _subscriptionStatus.value = status
                _isTrialActive.value = status.equals("trial", ignoreCase = true)
                // Whole days left to the profile's trial end, read as loadSubscriptionState reads it; 0 when missing or past.
                val msLeft = profile?.trial_ends_at?.let { runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(it)!!.time }.getOrNull() }
                    ?.minus(System.currentTimeMillis()) ?: 0L
                // For example, 1.5 days left is 129,600,000 ms, which gives 1.5 and rounds up to
                // 2. Any time left under a full day still counts as 1.
                _daysRemaining.intValue = if (msLeft > 0) ceil(msLeft / 86_400_000.0).toInt() else 0

                Log.d("SubscriptionViewModel", "Synced live subscription status for user $userId: isActive=$isActive, status=$status")
            } catch (e: Exception) {
                // Failures are only logged. Any value already written before the exception stays
                // in place.
                e.printStackTrace()
                Log.e("SubscriptionViewModel", "Error syncing live subscription status for user $userId", e)
            }
        }
    }

    fun clearCheckoutData() {
        _checkoutData.value = null
    }

    /**
     * Blank or badly formed addresses are rejected here, before any coroutine or network call.
     */
    fun updateEmail(newEmail: String, context: Context) {
        val trimmedEmail = newEmail.trim()
        if (trimmedEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) {
            Toast.makeText(context, "Please enter a valid email address.", Toast.LENGTH_SHORT).show()
            return
        }
        viewModelScope.launch {
            try {
                // Needs the application context to be SignalMonitorApp. Otherwise the exception
                // reaches the catch below and shows as a failure Toast.
                val supabaseClient = (context.applicationContext as? SignalMonitorApp)?.supabaseClient
                    ?: throw IllegalStateException("Supabase client not available")
                
                supabaseClient.auth.updateUser {
                    email = trimmedEmail
                }
                
                Toast.makeText(context, "Confirmation link sent to $trimmedEmail. Please verify.", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Failed to update email: ${e.message ?: "Unknown error"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * userId is used only by the fallback update that targets the profile row.
     */
    fun cancelSubscription(context: Context, userId: String) {
        viewModelScope.launch {
            try {
                val postgrest = (context.applicationContext as? SignalMonitorApp)?.supabaseClient?.postgrest
                    ?: throw IllegalStateException("Supabase Postgrest client not available")
                
                try {
                    // Any exception from the RPC triggers the direct update. If that update also
                    // fails, the outer catch reports the error and local state is left unchanged.
                    postgrest.rpc("cancel_user_subscription", buildJsonObject {})
                } catch (e: Exception) {
                    // Fall back to updating the profile row directly
                    postgrest.from("profiles").update(
                        {
                            set("subscription_status", "canceled")
                            set("is_pro", false)
                        }
                    ) {
                        filter {
                            eq("id", userId)
                        }
                    }
                }
                
                // Update states
                repository.setProUser(false)
                repository.setSubscriptionStatus("canceled")
                _isProUser.value = false
                _subscriptionStatus.value = "canceled"
                
                Toast.makeText(context, "Subscription canceled successfully.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Failed to cancel subscription: ${e.message ?: "Unknown error"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun redeemCode(code: String, context: Context) {
        // An empty or whitespace-only code stops here with a Toast and makes no server call.
        val trimmedCode = code.trim()
        if (trimmedCode.isEmpty()) {
            Toast.makeText(context, "Please enter a redemption code.", Toast.LENGTH_SHORT).show()
            return
        }
        viewModelScope.launch {
            try {
                val postgrest = (context.applicationContext as? SignalMonitorApp)?.supabaseClient?.postgrest
                    ?: throw IllegalStateException("Supabase Postgrest client not available")
                
                try {
                    postgrest.rpc("redeem_admin_code", buildJsonObject {
                        put("code", trimmedCode)
                    })
                } catch (primaryEx: Exception) {
                    // Retry with the alternative parameter name; report the first error if both fail
                    try {
                        postgrest.rpc("redeem_admin_code", buildJsonObject {
                            put("p_code", trimmedCode)
                        })
                    } catch (fallbackEx: Exception) {
                        throw primaryEx
                    }
                }
                
                // Update preferences directly
                repository.setProUser(true)
                repository.setSubscriptionStatus("active")
                _isProUser.value = true
                _subscriptionStatus.value = "active"
                
                // Sync with live server database status
                val userId = authRepository.getCurrentUser()?.id
                if (userId != null) {
                    syncSubscriptionStatus(userId)
                }
                
                // Shown as soon as the sync is launched, before its result arrives.
                Toast.makeText(context, "Admin Code Redeemed! Premium Access Unlocked.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Redemption failed: ${e.message ?: "Invalid or expired code."}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Makes no network call; it only publishes form data for the UI to submit to PayFast.
     */
    fun startPayFastCheckout(context: Context, userId: String, plan: String, amount: Double = 100.0) {
        // Strip trailing slashes from the Supabase URL to avoid duplicated slashes
        val rawSupabaseUrl = BuildConfig.SUPABASE_URL.ifBlank { "https://backend.example" }.trimEnd('/')
        
        // PayFast callback URLs
        val notifyUrl = "$rawSupabaseUrl/functions/v1/payfast-itn"
        val returnUrl = "$rawSupabaseUrl/payment-success"
        val cancelUrl = "$rawSupabaseUrl/payment-cancel"
    
        // Uses a fixed address when there is no signed-in user or the user has no email.
        val userEmail = authRepository.getCurrentUser()?.email ?: "support@mail.example"
    
        val dataMap = PayFastHelper.createPayFastDataMap(
            userEmail = userEmail,
            returnUrl = returnUrl,
            cancelUrl = cancelUrl,
            notifyUrl = notifyUrl,
            customUserId = userId,
            customPlanType = plan,
            amount = String.format(Locale.US, "%.2f", amount)
        )
    
        // The form's target address comes from build config, separate from the callback base
        // above.
        _checkoutData.value = PayFastCheckoutData(
            processUrl = BuildConfig.PAYFAST_URL,
            dataMap = dataMap
        )
    }
}
