/*
 * Stores the survey with its lock cleared, then toasts on the main dispatcher, so callers may run
 * on any thread.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unlockSurveyReport(survey: SurveyEntity, dao: SurveyDao, context: Context) {
    dao.updateSurvey(survey.copy(isLocked = false))
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "Report Unlocked", Toast.LENGTH_SHORT).show()
    }
}
