/*
 * Stores the report file's absolute path on the survey, then, for a signed-in user, uploads the
 * survey when a repository exists and queues a background sync in every case.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.first

suspend inline fun surveyFinalizeFlow(
    surveyDao: SurveyDao,
    userId: String,
    finalReportFile: File,
    app: SignalMonitorApp?,
    context: Context,

    surveyId: String
) {
    val currentSurveys = surveyDao.getAllSurveys(userId)
    val finalSurvey = currentSurveys.first { it.id == surveyId }

    val updatedSurvey = finalSurvey.copy(reportPath = finalReportFile.absolutePath)
    surveyDao.updateSurvey(updatedSurvey)

    val userPrefs = app?.userPrefs
    val authUserId = app?.authRepository?.currentUser?.id.orEmpty()
    val companyName = userPrefs?.companyName?.first() ?: ""
    val techName = userPrefs?.techName?.first() ?: ""
    // An empty auth id, which includes a null app, ends the flow after the path update, with no
    // upload and no sync queued.
    if (authUserId.isEmpty()) return
    if (app != null) {
        val repository = app.surveyRepository
        if (repository != null) {
            repository.uploadSurvey(updatedSurvey)
            SurveySyncWorker.enqueueSync(context)
        } else {
            SurveySyncWorker.enqueueSync(context)
        }
    } else {
        SurveySyncWorker.enqueueSync(context)
    }
}
