/*
 * Calls onUnlockSurvey with the held survey only when its isLocked is true; for an unlocked
 * survey, invoking does nothing.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class UnlockSurveyAction(
    private val survey: SurveyEntity,
    private val onUnlockSurvey: (SurveyEntity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (survey.isLocked) {
            onUnlockSurvey(survey)
        }
    }
}
