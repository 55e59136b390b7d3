/*
 * Holds one survey and passes it to onDeleteSurvey whenever this no-argument action is invoked.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class DeleteSurveyAction(
    private val onDeleteSurvey: (SurveyEntity) -> Unit,
    private val survey: SurveyEntity,
) : () -> Unit {
    override fun invoke() = onDeleteSurvey(survey)
}
