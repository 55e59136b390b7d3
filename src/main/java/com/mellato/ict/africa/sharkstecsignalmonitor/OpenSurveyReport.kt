/*
 * Opens a survey's PDF report in a chosen viewer app. It reuses the stored file if that file still
 * exists; otherwise it builds one from the survey's readings and photos and saves its path.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openSurveyReport(survey: SurveyEntity, context: Context, dao: SurveyDao, userId: String) {
    try {
        var file: File? = if (survey.reportPath != null) File(survey.reportPath) else null
        // A null path and a deleted file both lead to regeneration.
        if (file == null || !file.exists()) {
            file = withContext(Dispatchers.IO) {
                val readings = dao.getReadingsForSurvey(survey.id)
                val photos = dao.getPhotosForSurvey(survey.id)
                val reportingEngine = ReportingEngine(context)
                val generatedFile = reportingEngine.generateSurveyReport(
                    survey,
                    readings,
                    photos,
                    emptyList(),
                    userId
                )
                // Only the database row gets the new path; the survey argument keeps the old one.
                dao.updateSurvey(survey.copy(reportPath = generatedFile.absolutePath))
                generatedFile
            }
        }
        if (file.exists()) {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // Without this grant the viewer could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Open Report"))
        } else {
            Toast.makeText(context, "PDF report file could not be generated.", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Failures in the database, report generation or URI lookup show a toast with the
        // exception message.
        Toast.makeText(context, "Error opening report: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
