/*
 * Stores the report file's absolute path on a copy of the survey.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.io.File

suspend fun updateSurveyReportPath(dao: SurveyDao, survey: SurveyEntity, reportFile: File) {
    dao.updateSurvey(survey.copy(reportPath = reportFile.absolutePath))
}
