/*
 * Wraps the Supabase Auth plugin of the app's client for email sign-up, sign-in, sign-out and
 * session checks. The Auth handle is resolved lazily on first use, so any member that touches it,
 * including sessionStatus, throws IllegalStateException if the client is still null at that
 * moment. Kotlin's lazy does not cache that failure, so a later call tries again. getCurrentUser
 * and checkSession catch errors and return null instead of throwing.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.exceptions.SupabaseEncodingException
import kotlinx.coroutines.flow.Flow

class SupabaseAuthRepository(private val app: SignalMonitorApp) {

    private val auth: Auth by lazy {
        app.supabaseClient?.auth ?: throw IllegalStateException("Supabase Auth not initialized")
    }

    val sessionStatus: Flow<SessionStatus> by lazy { auth.sessionStatus }

    suspend fun signUp(email: String, pass: String) {
        auth.signUpWith(Email) {
            this.email = email
            this.password = pass
        }
    }

    @Throws(SupabaseEncodingException::class)
    suspend fun signIn(email: String, pass: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = pass
        }
    }

    suspend fun signOut() {
        auth.signOut()
    }

    /**
     * Renames the JVM getter, which would otherwise be getCurrentUser() and clash with the
     * function of that name below.
     */
    @get:JvmName("currentUserOrNull")
    val currentUser: UserInfo? get() = getCurrentUser()

    suspend fun updateProfile(companyName: String, techName: String) = updateCompanyProfile(app, companyName, techName, app)

    fun getCurrentUser(): UserInfo? {
        return try {
            auth.currentUserOrNull()
        } catch (e: Exception) {
            Log.e("SupabaseAuthRepository", "Error getting current authenticated user offline/online", e)
            null
        }
    }

    suspend fun checkSession(): UserInfo? {
        try {
            auth.refreshCurrentSession()
        } catch (e: Exception) {
            // A failed refresh falls through to the locally stored session
        }
        // Returns a user only when a session exists, whether freshly refreshed or stored; any
        // error is logged and yields null.
        return try {
            if (auth.currentSessionOrNull() != null) {
                auth.currentUserOrNull()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("SupabaseAuthRepository", "Error checking session status", e)
            null
        }
    }
}
