/*
 * Uploads the survey through the app's repository, which is skipped when app is null, then queues
 * a background sync either way.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context

suspend fun uploadAndSync(
    app: SignalMonitorApp?,
    updated: SurveyEntity,
    context: Context
) {
    app?.surveyRepository?.uploadSurvey(updated)
    SurveySyncWorker.enqueueSync(context)
}
