/*
 * Rebuilds a survey's report from its stored readings and photos plus the current tower list, then
 * saves the new file path back onto the survey.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import androidx.compose.runtime.State

suspend fun regenerateSurveyReport(
    dao: SurveyDao,
    id: String,
    context: Context,
    userId: String,
    towers: State<List<TowerInfo>>
) {
    // An unknown id returns quietly, with no report built.
    val updatedSurvey = dao.getSurveyById(id) ?: return
    val allReadings = dao.getReadingsForSurvey(id)
    val allPhotos = dao.getPhotosForSurvey(id)
    val reportingEngine = ReportingEngine(context)
    val reportFile = reportingEngine.generateSurveyReport(
        updatedSurvey, allReadings, allPhotos, towers.value, userId
    )

    dao.updateSurvey(updatedSurvey.copy(reportPath = reportFile.absolutePath))
}
