/*
 * Loads a user's survey with its readings and photos through the DAO, then has ReportingEngine
 * build the report file from them and the current tower list snapshot.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import androidx.compose.runtime.State
import java.io.File

suspend fun generateReportFile(
    surveyDao: SurveyDao,
    userId: String,
    surveyId: String,
    context: Context,
    allTowersState: State<List<TowerInfo>>
): File {
    val currentSurveys = surveyDao.getAllSurveys(userId)
    // first throws NoSuchElementException when none of the user's surveys has this id.
    val finalSurvey = currentSurveys.first { it.id == surveyId }
    val readings = surveyDao.getReadingsForSurvey(surveyId)
    val capturedPhotos = surveyDao.getPhotosForSurvey(surveyId)
    val reportingEngine = ReportingEngine(context)
    return reportingEngine.generateSurveyReport(
        finalSurvey, readings, capturedPhotos, allTowersState.value, userId
    )
}
