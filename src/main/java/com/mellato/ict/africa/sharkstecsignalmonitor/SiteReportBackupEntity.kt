package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns id when it is 0; it is separate from remoteId, stored in column remote_id.
 */
@Entity(tableName = "site_reports_backup")
data class SiteReportBackupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    @androidx.room.ColumnInfo(name = "remote_id")
    val remoteId: String,

    val userId: String,
    val siteName: String,
    val metricsSummary: String,
    val publicStorageUrl: String,
    val createdAt: Long
)
