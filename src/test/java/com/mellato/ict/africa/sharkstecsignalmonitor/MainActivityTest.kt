/*
 * Drives MainActivity through the sign-in flows with Robolectric and the Compose test rule,
 * against SupabaseStandIn. Each test instance uses its own random e-mail, so accounts from other
 * tests never clash. Screens are found by their visible text, so any change to those labels must
 * also be made here.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellato.ict.africa.sharkstecsignalmonitor.stubs.SupabaseStandIn
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    /**
     * The empty rule launches no activity of its own; it attaches to the Compose content that
     * ActivityScenario brings up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SignalMonitorApp>()
    /**
     * Eight characters of a random UUID per instance, and JUnit creates a new instance for each
     * test.
     */
    private val email = "tech-${UUID.randomUUID().toString().take(8)}@example.org"
    private val password = "s3cret-pass"

    @Before
    @After
    fun standIns() {
        SupabaseStandIn.start()
        // The JVM client keeps its session outside the app's data: each test starts and ends signed out.
        runBlocking { app.supabaseClient.auth.run { awaitInitialization(); clearSession() } }
    }

    /**
     * Polls the semantics tree for up to 15 s until some node shows the text, and waitUntil fails
     * the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Expects the sign-in form to be on screen, and finds each field by its label text.
     */
    private fun signIn() {
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun signedOutShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Sign in to your account")
            compose.onNodeWithText("E-mail").assertExists()
        }
    }

    /**
     * After sign-up, the test dismisses the confirmation notice and taps Sign in without typing
     * again, so the form must keep the e-mail and password that were entered.
     */
    @Test
    fun signUpThenSignInReachesTheTabs() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("No account? Sign up")
            compose.onNodeWithText("No account? Sign up").performClick()
            compose.onNodeWithText("E-mail").performTextInput(email)
            compose.onNodeWithText("Password").performTextInput(password)
            compose.onNodeWithText("Sign up").performClick()
            waitFor("Confirm your e-mail")
            compose.onNodeWithText("Dismiss").performClick()
            waitFor("Sign in to your account")
            compose.onNodeWithText("Sign in").performClick()
            waitFor("GAUGE")
            compose.onNodeWithText("READINGS").assertExists()
        }
    }

    /**
     * The profile's active_device_id is set to another value before launch, so sign-in meets the
     * device lock. The restart button must then take over the session and reach the tabs.
     */
    @Test
    fun accountOnAnotherDeviceIsLockedAndRestartGetsIn() {
        runBlocking {
            app.authRepository.signUp(email, password)
            app.authRepository.signIn(email, password)
            val id = app.authRepository.getCurrentUser()!!.id
            app.techProfileRepository.updateProfile(TechProfile(id, active_device_id = "other-phone", device_name = "Other phone"))
            // Signing out here makes the activity open on the sign-in screen.
            app.authRepository.signOut()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Sign in to your account")
            signIn()
            waitFor("Device locked")
            compose.onNodeWithText("Restart session on this device").performClick()
            waitFor("GAUGE")
        }
    }
}
