/*
 * Holds the app-wide Supabase client, Room database and repositories as lazy properties, so each
 * is built on first access and then shared. The repositories take the client, the application or
 * the database's surveyDao from here. onCreate only schedules the periodic survey sync, and
 * WorkManager builds itself from the default configuration returned below.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import com.mellato.signalmonitor.data.repository.SubscriptionRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.Json

/**
 * Creates the app's shared classes once, on first use; WorkManager initialises on demand from the
 * configuration given here.
 */
class SignalMonitorApp : Application(), Configuration.Provider {

    val supabaseClient: SupabaseClient by lazy {
        createSupabaseClient(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY) {
            install(Auth)
            // Fields that keep their default value (a cleared device, a false flag) are written too.
            install(Postgrest) { serializer = KotlinXSerializer(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            install(Storage)
        }
    }
    val database: SurveyDatabase by lazy {
        // The database file is named survey_database; a different name would open a separate,
        // empty file.
        Room.databaseBuilder(this, SurveyDatabase::class.java, "survey_database").build()
    }
    val userPrefs by lazy { UserPreferencesRepository(this) }
    val surveyRepository by lazy { SurveyRepository(this, supabaseClient, database.surveyDao()) }
    val antennaRepository by lazy { AntennaRepository(supabaseClient) }
    val hardwareCatalogRepository by lazy { HardwareCatalogRepository(supabaseClient, database.surveyDao()) }
    val authRepository by lazy { SupabaseAuthRepository(this) }
    val techProfileRepository by lazy { TechProfileRepository(this) }
    /**
     * Not a separate object: this returns the same lazily built TechProfileRepository, typed as
     * the SubscriptionRepository.
     */
    val subscriptionRepository: SubscriptionRepository get() = techProfileRepository
    val supabaseApi by lazy { SupabaseApi(supabaseClient) }

    /**
     * A getter, so each read builds a new default Configuration.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        SurveySyncWorker.schedulePeriodicSync(this)
    }
}
