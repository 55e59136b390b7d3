/*
 * Holds one survey and passes it to onOpenReport whenever this no-argument action is invoked.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class OpenReportAction(
    private val onOpenReport: (SurveyEntity) -> Unit,
    private val survey: SurveyEntity,
) : () -> Unit {
    override fun invoke() = onOpenReport(survey)
}
