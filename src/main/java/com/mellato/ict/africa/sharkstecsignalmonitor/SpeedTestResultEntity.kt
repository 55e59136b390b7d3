/*
 * Room row in speed_test_results that stores one interface's speeds, ping and jitter under a
 * surveyId.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * If not passed in, timestamp is taken when the object is built rather than on insert, and
 * isBefore is true.
 */
@Entity(tableName = "speed_test_results")
data class SpeedTestResultEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val surveyId: String,
    val interfaceName: String,
    val downloadSpeed: Float,
    val uploadSpeed: Float,
    val ping: Int,
    val jitter: Int,
    val isBefore: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
)
