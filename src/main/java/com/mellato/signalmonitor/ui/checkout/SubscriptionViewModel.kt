/*
 * Exposes the user's subscription state as two StateFlows, which start at false and null. They are
 * filled once from init and again on each later checkSubscriptionStatus call. Each call fetches
 * the profile through the repository in viewModelScope.
 */
package com.mellato.signalmonitor.ui.checkout

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mellato.signalmonitor.data.repository.SubscriptionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SubscriptionViewModel(
    private val subscriptionRepository: SubscriptionRepository,
    private val userId: String
) : ViewModel() {

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    private val _subscriptionStatus = MutableStateFlow<String?>(null)
    val subscriptionStatus: StateFlow<String?> = _subscriptionStatus.asStateFlow()

    init {
        checkSubscriptionStatus()
    }

    fun checkSubscriptionStatus() {
        // Calls are not serialised, so overlapping checks can finish in any order and the last one
        // to finish sets the values.
        viewModelScope.launch {
            try {
                if (userId.isNotBlank()) {
                    val profile = subscriptionRepository.getUserProfile(userId)
                    if (profile != null) {
                        // Both conditions must hold: a pro flag with status "ACTIVE" gives true,
                        // but with "cancelled" it gives false.
                        val active = profile.isPro && profile.subscriptionStatus.equals("active", ignoreCase = true)
                        _isPro.value = active
                        _subscriptionStatus.value = profile.subscriptionStatus
                        Log.d("SubscriptionViewModel", "Checked subscription for user $userId: isPro=$active, status=${profile.subscriptionStatus}")
                    }
                }
            } catch (e: Exception) {
                // A failed fetch, like a blank id or a null profile, leaves both flows at their
                // previous values.
                Log.e("SubscriptionViewModel", "Error checking subscription status", e)
            }
        }
    }
}
