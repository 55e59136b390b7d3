/*
 * Reads and upserts rows of the tech_profiles table through the app's Supabase Postgrest client,
 * and calls a remote procedure to end a user's session. Read failures become null, while write and
 * logout failures reach the caller.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A repository for fetching and updating technician profile data. */
class TechProfileRepository(private val app: SignalMonitorApp) {
    private val postgrest by lazy {
        // Resolved on first use, so the app's client must exist by then; if it is still null, this
        // access throws.
        app.supabaseClient?.postgrest ?: throw IllegalStateException("Supabase Postgrest not initialized")
    }

    suspend fun getProfile(userId: String): TechProfile? {
        return try {
            postgrest["tech_profiles"]
                .select {
                    // Filters by id; firstOrNull below yields null when no row matches.
                    filter { eq("id", userId) }
                }.decodeList<TechProfile>().firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getUserProfile(userId: String): TechProfile? = getProfile(userId)

    suspend fun updateProfile(profile: TechProfile) {
        postgrest["tech_profiles"].upsert(listOf(profile))
    }

    suspend fun forceLogoutRemoteSession(userId: String) {
        try {
            postgrest.rpc(
                function = "force_logout_remote_session",
                parameters = buildJsonObject { put("p_user_id", userId) }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}
