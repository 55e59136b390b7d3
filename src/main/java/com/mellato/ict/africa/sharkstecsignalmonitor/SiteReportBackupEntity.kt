package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room assigns id when it is 0; it is separate from remoteId, kept unique by an index.
 */
@Entity(tableName = "site_report_backups", indices = [Index(value = ["remoteId"], unique = true)])
data class SiteReportBackupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    val remoteId: String,

    val userId: String,
    val siteName: String,
    val metricsSummary: String,
    val publicStorageUrl: String,
    val createdAt: Long
)
