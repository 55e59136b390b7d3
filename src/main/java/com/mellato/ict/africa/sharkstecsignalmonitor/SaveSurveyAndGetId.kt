package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * The id from saveSurvey is passed straight back to the caller.
 */
suspend fun saveSurveyAndGetId(saveSurvey: suspend (Boolean) -> String): String {
    // Saves the survey with the flag set and returns the resulting id
    return saveSurvey(true)
}
