/*
 * Stores one survey photo as a Room row in survey_photos, Parcelable so it can be passed between
 * Android components.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * The unique index allows one photo per category per survey; id 0 lets Room assign the key on
 * insert.
 */
@Parcelize
@Entity(tableName = "survey_photos", indices = [Index(value = ["surveyId", "photoCategory"], unique = true)])
data class SurveyPhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    val surveyId: String,

    val fileUri: String,

    val photoCategory: String,

    val timestamp: Long = System.currentTimeMillis()
) : Parcelable
