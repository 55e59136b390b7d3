package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/**
 * The session gate's subscription verdict for the signed-in user: the locally cached status first, then the one
 * the background profile sync settles on (loadSubscriptionState -> syncProfileInBackground -> finishProfileValidation).
 */
class SubscriptionCheck(private val activity: MainActivity) {
    class Verdict(val status: String?)

    private val status = mutableStateOf<String?>(null)
    private val isSyncingProfile = mutableStateOf(true)
    private var syncJob = Job()

    // The cached status, or null when nothing is cached; starts the background sync that check() waits for.
    suspend fun localVerdict(): String? {
        syncJob.cancel()
        syncJob = Job()
        status.value = null
        isSyncingProfile.value = true
        activity.loadSubscriptionState(CoroutineScope(syncJob), activity.authViewModel.getCurrentUser()?.id, status, isSyncingProfile)
        return status.value
    }

    suspend fun check() {
        syncJob.children.toList().joinAll()
    }

    fun verdict() = Verdict(status.value)
}
