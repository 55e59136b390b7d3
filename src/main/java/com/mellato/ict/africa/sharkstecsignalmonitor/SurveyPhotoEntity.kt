package com.mellato.ict.africa.sharkstecsignalmonitor

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Timestamp defaults to construction time in epoch milliseconds; id defaults to 0 unless given.
 */
@Parcelize
data class SurveyPhotoEntity(
    val id: Long = 0,

    val surveyId: String,

    val fileUri: String,

    val photoCategory: String,

    val timestamp: Long = System.currentTimeMillis()
) : Parcelable
