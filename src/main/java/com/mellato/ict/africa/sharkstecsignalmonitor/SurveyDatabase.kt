/*
 * Room database combining nine entity tables with the enum converters and exposing a single DAO
 * for all of them.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

// ── Database ─────────────────────────────────────────────────────────────────

@Database(
    entities = [
        SurveyEntity::class,
        BandReadingEntity::class,
        SpeedTestResultEntity::class,
        RegulatoryProfileEntity::class,
        HardwareItemEntity::class,
        BoosterCatalogItemEntity::class,
        AntennaEntity::class,
        SurveyPhotoEntity::class,
        SiteReportBackupEntity::class
    ],
    version = 42,
    exportSchema = false
)
/**
 * Registered at database level, so the converters apply to every entity and DAO query here.
 */
@TypeConverters(SurveyConverters::class)
abstract class SurveyDatabase : RoomDatabase() {
    abstract fun surveyDao(): SurveyDao
}
