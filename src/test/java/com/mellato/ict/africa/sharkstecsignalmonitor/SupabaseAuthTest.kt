/*
 * Drives AuthViewModel and SubscriptionViewModel after SupabaseStandIn.start(). Each test signs up
 * a new account, signs in, checks the tech profile that results, then follows one path: a wrong
 * password, a profile held by another device, or a refused code followed by a cancellation.
 * View-model calls return at once and finish on the main looper, so each is followed by waitFor,
 * and the profile is reread from techProfileRepository to confirm the stored state.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupabaseAuthTest {
    private lateinit var app: SignalMonitorApp
    private lateinit var auth: AuthViewModel

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        SupabaseStandIn.start()
        // Built from the application's own repositories and preferences, so the view model and the
        // direct repository reads below share one session and one device id.
        auth = AuthViewModel(app.authRepository, app.techProfileRepository, app.userPrefs)
    }

    // The client keeps its session in java.util.prefs: leave the next test signed out.
    @After
    fun signOut() = runBlocking { app.authRepository.signOut() }

    /** Runs the main looper until [done] holds (view model work resumes there). */
    private fun waitFor(done: () -> Boolean) {
        // 30 s cap; the failure message carries the toast count and latest toast text to show
        // where the flow stalled.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; toasts ${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signUpAndSignIn(password: String = "secret-pass"): String {
        // A random address per call gives every test its own account.
        auth.email.value = "tech-${UUID.randomUUID()}@example.org"
        auth.password.value = password
        auth.signUp()
        waitFor { !auth.isLoading.value }
        // Sign-up must ask for email confirmation; the sign-in that follows must still succeed, or
        // getCurrentUser below is null and !! throws.
        assertTrue(auth.showEmailConfirmation.value)
        auth.signIn()
        waitFor { !auth.isLoading.value }
        return app.authRepository.getCurrentUser()!!.id
    }

    private fun profile(userId: String) = runBlocking { app.techProfileRepository.getProfile(userId)!! }

    @Test
    fun signUpThenSignInStartsTheTrialOnThisDeviceAndWrongPasswordShowsTheError() {
        val userId = signUpAndSignIn()
        assertNotNull(runBlocking { app.authRepository.checkSession() })
        val created = profile(userId)
        assertEquals("trial", created.subscription_status)
        // The new profile is tied to this install's device id from userPrefs.
        assertEquals(runBlocking { app.userPrefs.getOrCreateDeviceId() }, created.active_device_id)
        val trialEnd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(created.trial_ends_at!!)!!.time
        val days = (trialEnd - System.currentTimeMillis()) / 3_600_000.0 / 24
        // The trial end must be no more than 7 days away and at most 0.01 day (14.4 minutes) less,
        // room for the time spent since sign-in.
        assertTrue("trial of $days days", days > 6.99 && days <= 7.0)
        assertEquals("trial", runBlocking { app.userPrefs.subscriptionStatus.first() })

        auth.password.value = "wrong-pass"
        auth.signIn()
        waitFor { !auth.isLoading.value }
        assertTrue(auth.error.value!!.contains("Invalid login credentials"))
    }

    @Test
    fun profileActiveOnAnotherDeviceIsLockedUntilTheSessionIsOverridden() {
        val userId = signUpAndSignIn()
        // Another phone signs in to the same account and takes the profile.
        runBlocking {
            app.techProfileRepository.updateProfile(profile(userId).copy(active_device_id = "other-device", device_name = "Other phone"))
        }
        // The profile now names another device, so syncProfile answers device_locked and the
        // dialog shows that device's name.
        assertEquals("device_locked", runBlocking { auth.syncProfile(userId) })
        assertTrue(auth.showDeviceConflictDialog.value)
        assertEquals("Other phone", auth.conflictingDeviceName.value)

        // overrideSession returns the subscription status and writes this device back as the
        // active one.
        assertEquals("trial", runBlocking { auth.overrideSession() })
        assertFalse(auth.showDeviceConflictDialog.value)
        assertEquals(runBlocking { app.userPrefs.getOrCreateDeviceId() }, profile(userId).active_device_id)
    }

    @Test
    fun subscriptionSyncReadsTheProfileRedeemIsRefusedAndCancelSetsCanceled() {
        val userId = signUpAndSignIn()
        val subscription = SubscriptionViewModel(app.userPrefs, app.supabaseApi, app.techProfileRepository, app.authRepository, app.subscriptionRepository)
        // Trial state is loaded asynchronously after construction, so it is awaited rather than
        // read once.
        waitFor { subscription.isTrialActive.value }
        assertFalse(subscription.isProUser.value)

        subscription.redeemCode("FREE-PRO", app)
        // The refusal shows only as a toast; the status must stay trial both in the view model and
        // in the stored profile.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Redemption failed") == true }
        assertFalse(subscription.isProUser.value)
        assertEquals("trial", subscription.subscriptionStatus.value)
        assertEquals("trial", profile(userId).subscription_status)

        subscription.cancelSubscription(app, userId)
        // Cancelling must reach three places: the view model, the stored profile with is_pro
        // cleared, and userPrefs.
        waitFor { subscription.subscriptionStatus.value == "canceled" }
        assertEquals("canceled", profile(userId).subscription_status)
        assertFalse(profile(userId).is_pro)
        assertEquals("canceled", runBlocking { app.userPrefs.subscriptionStatus.first() })
    }
}
