/*
 * Passes the survey to onShareReport when hasAccess was true at construction, and otherwise calls
 * onShowPaywall without the survey; hasAccess is fixed, so a change in access needs a new action.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class ShareReportAction(
    private val hasAccess: Boolean,
    private val onShareReport: (SurveyEntity) -> Unit,
    private val survey: SurveyEntity,
    private val onShowPaywall: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (hasAccess) onShareReport(survey) else onShowPaywall()
    }
}
