/*
 * Marks the selected survey as locked and saves it locally. When a user is signed in, it also
 * uploads the survey and queues a background sync, then clears the session on the main thread.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun lockSurveyAndSync(
    dao: SurveyDao,
    app: SignalMonitorApp?,
    context: Context,
    selectedSurvey: State<SurveyEntity?>,
    sessionViewModel: SurveySessionViewModel?,
) {
    // The !! throws when no survey is selected, before anything is saved.
    val locked = selectedSurvey.value!!.copy(
        isLocked = true,
        updatedAt = System.currentTimeMillis(),
    )
    dao.updateSurvey(locked)
    // Upload and schedule a sync only when a user is signed in
    if (app?.authRepository?.currentUser?.id.orEmpty().isNotEmpty()) {
        app?.surveyRepository?.uploadSurvey(locked)
        SurveySyncWorker.enqueueSync(context)
    }
    withContext(Dispatchers.Main) {
        sessionViewModel?.resetSession()
    }
}
