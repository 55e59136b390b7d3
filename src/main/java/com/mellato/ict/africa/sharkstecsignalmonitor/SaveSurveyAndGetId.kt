package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * A null id from saveSurvey is passed straight back to the caller.
 */
private suspend fun saveSurveyAndGetId(saveSurvey: suspend (Boolean) -> String?): String? {
    // Saves the survey with the flag set and returns the resulting id
    return saveSurvey(true)
}
