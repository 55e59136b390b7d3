/*
 * Suspends while the DAO fetches the speed tests for the given survey ID, then replaces the
 * history state's whole list with that result.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState

suspend fun loadSpeedTestHistory(
    dao: SurveyDao,
    activeSurveyId: String,
    history: MutableState<List<SpeedTestResultEntity>>
) {
    history.value = dao.getSpeedTestsForSurvey(activeSurveyId)
}
