/*
 * Carries one survey record through kotlinx serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * client_name, site_location and survey_data accept JSON null; the other three must be strings.
 */
@Serializable
data class SurveyDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("client_name") val clientName: String?,
    @SerialName("site_location") val siteLocation: String?,
    @SerialName("survey_data") val surveyData: String?,
    @SerialName("created_at") val createdAt: String
)
