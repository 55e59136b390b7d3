/*
 * Keeps user settings and account state in one Preferences DataStore. Each value is read as a Flow
 * that maps the store's data, with a default where one applies, and is written through a suspend
 * edit transaction. Tech name, company name and trial end are written twice: once to a shared key
 * and, when a user id is already stored, to a key ending in that id. User and device ids are
 * created on first request inside an edit, so reading, generating and storing happen in one
 * transaction. On devices reporting the HUAWEI manufacturer, the id comes from an encrypted
 * shared-preferences file instead of a fresh random UUID.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives a single DataStore for the file "user_preferences", so every key in this
 * class lives in that one file and shares its transactions.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class UserPreferencesRepository(internal val context: Context) {

    private val IS_PRO_USER = booleanPreferencesKey("is_pro_user")
    private val HAS_OVERRIDE = booleanPreferencesKey("has_override")
    internal val TRIAL_ENDS_AT = stringPreferencesKey("trial_ends_at")
    internal val TECH_NAME = stringPreferencesKey("tech_name")
    internal val COMPANY_NAME = stringPreferencesKey("company_name")
    internal val USER_ID = stringPreferencesKey("user_id")
    internal val DEVICE_ID = stringPreferencesKey("device_id")
    private val SUBSCRIPTION_STATUS = stringPreferencesKey("subscription_status")
    internal val INSTALL_TIMESTAMP = longPreferencesKey("install_timestamp")
    internal val DARK_MODE = booleanPreferencesKey("dark_mode")
    private val LOG_RETENTION_DAYS = intPreferencesKey("log_retention_days")
    private val WALK_TEST_STEP_SIZE = androidx.datastore.preferences.core.floatPreferencesKey("walk_test_step_size")

    // For user id "abc" this yields the key "tech_name_abc", separate from the shared TECH_NAME
    // key.
    internal fun techNameKey(userId: String): Preferences.Key<String> = stringPreferencesKey("tech_name_$userId")
    internal fun companyNameKey(userId: String): Preferences.Key<String> = stringPreferencesKey("company_name_$userId")

    val darkMode: Flow<Boolean?> = DarkModeFlow(context.dataStore.data, this)
    val techName: Flow<String> = techNameFlow(context.dataStore.data)
    val companyName: Flow<String> = CompanyNameFlow(context.dataStore.data, this)

    // The defaults of 30 days and 1.0f are only applied on read and never written back, so the
    // stored key stays absent until a setter runs.
    val logRetentionDays: Flow<Int> = context.dataStore.data.map { it[LOG_RETENTION_DAYS] ?: 30 }
    val walkTestStepSize: Flow<Float> = context.dataStore.data.map { it[WALK_TEST_STEP_SIZE] ?: 1.0f }

    suspend fun setDarkMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[DARK_MODE] = enabled
        }
    }

    suspend fun setLogRetention(days: Int) {
        context.dataStore.edit { preferences ->
            preferences[LOG_RETENTION_DAYS] = days
        }
    }

    suspend fun setWalkTestStepSize(size: Float) {
        context.dataStore.edit { preferences ->
            preferences[WALK_TEST_STEP_SIZE] = size
        }
    }

    suspend fun setTechName(name: String) {
        context.dataStore.edit { preferences ->
            val userId = preferences[USER_ID] ?: ""
            // USER_ID is read inside the same edit, so the per-user copy goes to the id stored at
            // write time. With no id, null or empty, only the shared key is set.
            if (userId.isNotEmpty()) {
                preferences[techNameKey(userId)] = name
            }
            preferences[TECH_NAME] = name
        }
    }

    suspend fun setCompanyName(name: String) {
        context.dataStore.edit { preferences ->
            val userId = preferences[USER_ID] ?: ""
            if (userId.isNotEmpty()) {
                preferences[companyNameKey(userId)] = name
            }
            preferences[COMPANY_NAME] = name
        }
    }

    val isProUser: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[IS_PRO_USER] ?: false
    }

    val trialEndsAt: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[TRIAL_ENDS_AT]
    }

    val hasOverride: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[HAS_OVERRIDE] ?: false
    }

    val subscriptionStatus: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[SUBSCRIPTION_STATUS]
    }

    val userId: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[USER_ID]
    }

    val installTimestamp: Flow<Long?> = context.dataStore.data.map { preferences ->
        preferences[INSTALL_TIMESTAMP]
    }

    suspend fun setProUser(isPro: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_PRO_USER] = isPro
        }
    }

    suspend fun setHasOverride(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[HAS_OVERRIDE] = enabled
        }
    }

    suspend fun setTrialEndsAt(timestamp: String?) {
        context.dataStore.edit { preferences ->
            val userId = preferences[USER_ID] ?: ""
            // A null timestamp removes both the per-user and the shared key, while a non-null one
            // writes both, so the two stay in step whenever a user id exists.
            if (timestamp == null) {
                if (userId.isNotEmpty()) {
                    preferences.remove(stringPreferencesKey("trial_ends_at_$userId"))
                }
                preferences.remove(TRIAL_ENDS_AT)
            } else {
                if (userId.isNotEmpty()) {
                    preferences[stringPreferencesKey("trial_ends_at_$userId")] = timestamp
                }
                preferences[TRIAL_ENDS_AT] = timestamp
            }
        }
    }

    suspend fun setUserId(id: String) {
        context.dataStore.edit { preferences ->
            preferences[USER_ID] = id
        }
    }

    suspend fun setSubscriptionStatus(status: String) {
        context.dataStore.edit { preferences ->
            preferences[SUBSCRIPTION_STATUS] = status
        }
    }

    suspend fun clear() {
        context.dataStore.edit { preferences ->
            // Remove user-identifiable data
            preferences.remove(IS_PRO_USER)
            // Only these five keys go. DEVICE_ID, TRIAL_ENDS_AT, HAS_OVERRIDE, the settings, the
            // install time and any per-user name or trial keys remain. Because USER_ID is removed,
            // the next getOrCreateUserId call generates a new id.
            preferences.remove(USER_ID)
            preferences.remove(COMPANY_NAME)
            preferences.remove(TECH_NAME)
            preferences.remove(SUBSCRIPTION_STATUS)
        }
    }

    suspend fun recordInstallTimestamp() {
        context.dataStore.edit { preferences ->
            if (preferences[INSTALL_TIMESTAMP] == null) {
                preferences[INSTALL_TIMESTAMP] = System.currentTimeMillis()
            }
        }
    }

    suspend fun getOrCreateUserId(): String {
        var id = ""
        // DataStore runs edits one at a time, so two concurrent callers cannot both see an empty
        // id and store different ones. The captured id is returned only after the edit has
        // finished, and an exception from the edit propagates to the caller.
        context.dataStore.edit { preferences ->
            id = preferences[USER_ID] ?: ""
            if (id.isEmpty()) {
                // Both this method and getOrCreateDeviceId take their Huawei value from the same
                // "device_uuid" entry, so on those devices USER_ID and DEVICE_ID normally end up
                // equal.
                id = if (isHuawei()) {
                    getHuaweiFallbackId()
                } else {
                    java.util.UUID.randomUUID().toString()
                }
                preferences[USER_ID] = id
            }
        }
        return id
    }

    internal fun isHuawei(): Boolean {
        return android.os.Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
    }

    // Keeps a generated UUID in encrypted preferences; falls back to a fresh UUID on failure
    internal fun getHuaweiFallbackId(): String {
        // Any exception while creating the master key or opening the encrypted file yields a new
        // random UUID that is not saved there. The calling edit still stores it in DataStore, so
        // later calls return that stored value.
        return try {
            val masterKeyAlias = androidx.security.crypto.MasterKeys.getOrCreate(androidx.security.crypto.MasterKeys.AES256_GCM_SPEC)
            val sharedPrefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                "huawei_secure_id",
                masterKeyAlias,
                context,
                androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            var deviceUuid = sharedPrefs.getString("device_uuid", null)
            if (deviceUuid == null) {
                deviceUuid = java.util.UUID.randomUUID().toString()
                // apply writes the entry asynchronously, while the value is returned at once.
                sharedPrefs.edit().putString("device_uuid", deviceUuid).apply()
            }
            deviceUuid
        } catch (e: Exception) {
            java.util.UUID.randomUUID().toString()
        }
    }

    suspend fun getOrCreateDeviceId(): String {
        var id = ""
        context.dataStore.edit { preferences ->
            id = preferences[DEVICE_ID] ?: ""
            // Same create-once flow as getOrCreateUserId, but stored under DEVICE_ID, which clear
            // does not remove.
            if (id.isEmpty()) {
                id = if (isHuawei()) {
                    getHuaweiFallbackId()
                } else {
                    java.util.UUID.randomUUID().toString()
                }
                preferences[DEVICE_ID] = id
            }
        }
        return id
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The startsWith check is case-sensitive. For example, with manufacturer "samsung" and
        // model "SM-G991B" the result is "Samsung SM-G991B". With manufacturer "Google" and model
        // "Google Pixel" only the model is returned.
        return if (model.startsWith(manufacturer)) {
            model.replaceFirstChar { it.uppercase(Locale.ROOT) }
        } else {
            "${manufacturer.replaceFirstChar { it.uppercase(Locale.ROOT) }} $model"
        }
    }
}
