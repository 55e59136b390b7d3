/*
 * Holds one survey and passes it to onSelectSurvey whenever this no-argument action is invoked.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class SelectSurveyAction(
    private val onSelectSurvey: (SurveyEntity) -> Unit,
    private val survey: SurveyEntity,
) : () -> Unit {
    override fun invoke() = onSelectSurvey(survey)
}
