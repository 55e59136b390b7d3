/*
 * Turns a key into the DAO's report-backup flow, or a flow of one empty list when the key is
 * empty.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.coroutines.flow.flowOf

class SurveySessionViewModelReportBackupsFlow(private val viewModel: SurveySessionViewModel) {
    fun transform(value: String) =
        if (value.isEmpty()) flowOf(emptyList()) else viewModel.dao.getReportBackupsFlow(value)
}
