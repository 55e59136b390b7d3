/*
 * Shares a survey's PDF report through the system chooser. When the stored path is null or its
 * file is gone, the report is first rebuilt on the IO dispatcher and the new path is saved. A
 * failure at any step shows a short toast instead of being thrown.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareSurveyReport(
    survey: SurveyEntity,
    context: Context,
    dao: SurveyDao,
    userId: String
) {
    try {
        var reportFile = survey.reportPath?.let { File(it) }
        if (reportFile == null || !reportFile.exists()) {
            // Regenerate report if missing
            reportFile = withContext(Dispatchers.IO) {
                val readings = dao.getReadingsForSurvey(survey.id)
                val photos = dao.getPhotosForSurvey(survey.id)
                val reportingEngine = ReportingEngine(context)
                // Unlike regenerateSurveyReport, no tower data is passed here, so a rebuilt report
                // gets an empty tower list.
                reportingEngine.generateSurveyReport(survey, readings, photos, emptyList(), userId)
            }
            withContext(Dispatchers.IO) {
                // Saving the path lets later shares reuse this file instead of rebuilding it.
                dao.updateSurvey(survey.copy(reportPath = reportFile.absolutePath))
            }
        }

        if (reportFile.exists()) {
            // The authority must match the FileProvider declared for this package. Otherwise
            // getUriForFile throws, and the catch shows the error toast.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                reportFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Site Survey Report: ${survey.clientName}")
                putExtra(Intent.EXTRA_TEXT, "Technical site survey report for ${survey.siteAddress} is attached.")
                // Lets the receiving app read the content URI without file access of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share Report"))
        } else {
            Toast.makeText(context, "PDF report file could not be generated.", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error sharing: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
