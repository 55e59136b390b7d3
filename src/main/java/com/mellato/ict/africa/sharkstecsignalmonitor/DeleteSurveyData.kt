/*
 * Deletes a survey and everything tied to it: the report file, photo files and their rows,
 * readings, speed tests, and then the survey row itself. Child records go before the master
 * record. UI state and toasts are touched only on the main thread.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSurveyData(
    survey: SurveyEntity,
    dao: SurveyDao,
    context: Context,
    surveyToDelete: MutableState<SurveyEntity?>
) {
    try {
        // 1. Delete Main Report
        survey.reportPath?.let { File(it).takeIf(File::exists)?.delete() }

        // 2. Delete Photos
        dao.getPhotosForSurvey(survey.id).forEach { photo ->
            File(context.filesDir, "survey_photos/" + photo.fileUri.substringAfterLast("/")).takeIf(File::exists)?.delete()
        }
        // Photo rows are removed only after their files, because the file names come from the rows
        // just fetched.
        dao.deletePhotosForSurvey(survey.id)

        // 3. Delete Readings
        dao.deleteReadingsForSurvey(survey.id)

        // 4. Delete Speed Tests
        dao.deleteSpeedTestsForSurvey(survey.id)

        // 5. Delete the Survey Master Record
        dao.deleteSurvey(survey)

        withContext(Dispatchers.Main) {
            // On failure, surveyToDelete keeps its value and steps already done are not undone.
            surveyToDelete.value = null
            Toast.makeText(context, "Survey Deleted", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Error deleting: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
