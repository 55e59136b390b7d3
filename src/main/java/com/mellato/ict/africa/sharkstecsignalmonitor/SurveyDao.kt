/*
 * Declares the Room queries for surveys and their child rows keyed by surveyId (band readings,
 * speed tests, photos), plus the catalog tables and report backups. Survey and backup reads are
 * scoped to a userId and sorted newest first, while catalog reads return whole tables or filter by
 * category. Suspend methods read once and Flow methods keep observing. Every insert uses REPLACE,
 * so a row whose key already exists is replaced rather than raising an error.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

// ── DAO ─────────────────────────────────────────────────────────────────────

@Dao
interface SurveyDao {

    /**
     * Newest first by createdAt; only rows owned by userId are returned.
     */
    @Query("SELECT * FROM surveys WHERE userId = :userId ORDER BY createdAt DESC")
    suspend fun getAllSurveys(userId: String): List<SurveyEntity>

    /**
     * Non-suspending; the query runs when the returned Flow is collected, not when the method is
     * called.
     */
    @Query("SELECT * FROM surveys WHERE userId = :userId ORDER BY createdAt DESC")
    fun getAllSurveysFlow(userId: String): Flow<List<SurveyEntity>>

    /**
     * Same query as getAllSurveysFlow; the Flow re-emits whenever surveys changes.
     */
    @Query("SELECT * FROM surveys WHERE userId = :userId ORDER BY createdAt DESC")
    fun getSurveysForUser(userId: String): Flow<List<SurveyEntity>>

    /**
     * Returns null when no survey has that id.
     */
    @Query("SELECT * FROM surveys WHERE id = :surveyId")
    suspend fun getSurveyById(surveyId: String): SurveyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSurvey(survey: SurveyEntity)

    /**
     * Writes the whole list in one transaction; rows whose keys already exist are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSurveys(surveys: List<SurveyEntity>)

    /**
     * Room matches the row to delete by the entity's primary key; other fields are ignored.
     */
    @Delete
    suspend fun deleteSurvey(survey: SurveyEntity)

    /**
     * Uses the same REPLACE strategy as upsertSurvey, so the two behave the same.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSurvey(survey: SurveyEntity)

    /**
     * Changes only an existing row with the same primary key; if none exists, nothing is written.
     */
    @Update
    suspend fun updateSurvey(survey: SurveyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReading(reading: BandReadingEntity)

    @Query("SELECT * FROM band_readings WHERE surveyId = :surveyId")
    suspend fun getReadingsForSurvey(surveyId: String): List<BandReadingEntity>

    /**
     * Removes every reading of the survey; calling it for an id with no readings does nothing.
     */
    @Query("DELETE FROM band_readings WHERE surveyId = :surveyId")
    suspend fun deleteReadingsForSurvey(surveyId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSpeedTest(result: SpeedTestResultEntity)

    @Query("SELECT * FROM speed_test_results WHERE surveyId = :surveyId")
    suspend fun getSpeedTestsForSurvey(surveyId: String): List<SpeedTestResultEntity>

    @Query("DELETE FROM speed_test_results WHERE surveyId = :surveyId")
    suspend fun deleteSpeedTestsForSurvey(surveyId: String)

    @Query("SELECT * FROM regulatory_profiles")
    suspend fun getAllProfiles(): List<RegulatoryProfileEntity>

    /**
     * Re-inserting the same seed list replaces rows with matching keys instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfiles(profiles: List<RegulatoryProfileEntity>)

    @Query("SELECT * FROM hardware_inventory")
    suspend fun getAllHardware(): List<HardwareItemEntity>

    /**
     * Filters by exact equality on category; an unknown category returns an empty list.
     */
    @Query("SELECT * FROM hardware_inventory WHERE category = :category")
    suspend fun getHardwareByCategory(category: String): List<HardwareItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHardwareInventory(items: List<HardwareItemEntity>)

    @Query("SELECT * FROM booster_catalog")
    suspend fun getBoosterCatalog(): List<BoosterCatalogItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBoosterCatalog(items: List<BoosterCatalogItemEntity>)

    @Query("SELECT * FROM antennas_catalog")
    suspend fun getAllAntennas(): List<AntennaEntity>

    @Query("SELECT * FROM antennas_catalog WHERE category = :category")
    suspend fun getAntennasByCategory(category: String): List<AntennaEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAntennaCatalog(items: List<AntennaEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhoto(photo: SurveyPhotoEntity)

    @Query("SELECT * FROM survey_photos WHERE surveyId = :surveyId")
    suspend fun getPhotosForSurvey(surveyId: String): List<SurveyPhotoEntity>

    @Query("DELETE FROM survey_photos WHERE surveyId = :surveyId")
    suspend fun deletePhotosForSurvey(surveyId: String)

    // Replaces the survey's photos; ids are reset so new rows get fresh keys
    @Transaction
    suspend fun updatePhotosForSurvey(surveyId: String, photos: List<SurveyPhotoEntity>) {
        // The delete runs before the inserts inside one transaction. With 3 stored photos and a
        // list of 2, the survey ends with exactly those 2, and an empty list simply clears them.
        deletePhotosForSurvey(surveyId)
        // surveyId is overwritten, so photos passed in with another surveyId are still stored
        // under this one.
        photos.forEach { photo ->
            insertPhoto(photo.copy(id = 0L, surveyId = surveyId))
        }
    }

    /**
     * Newest backup first by createdAt, scoped to userId.
     */
    @Query("SELECT * FROM site_report_backups WHERE userId = :userId ORDER BY createdAt DESC")
    suspend fun getReportBackups(userId: String): List<SiteReportBackupEntity>

    /**
     * Observable form of getReportBackups with the same filter and order.
     */
    @Query("SELECT * FROM site_report_backups WHERE userId = :userId ORDER BY createdAt DESC")
    fun getReportBackupsFlow(userId: String): Flow<List<SiteReportBackupEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReportBackups(backups: List<SiteReportBackupEntity>)
}
