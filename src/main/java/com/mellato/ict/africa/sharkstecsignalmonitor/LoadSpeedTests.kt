/*
 * Fills speedResults with the stored speed tests of the selected survey; a null selection throws
 * at the `!!` before any query.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun loadSpeedTests(
    dao: SurveyDao,
    selectedSurvey: State<SurveyEntity?>,
    speedResults: MutableState<List<SpeedTestResultEntity>>
) {
    val id = selectedSurvey.value!!.id
    speedResults.value = dao.getSpeedTestsForSurvey(id)
}
