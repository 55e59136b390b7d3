/*
 * Defers a call to the supplied flow runner, passing the stored survey id and initial flag when
 * invoked.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal class AutomatedFlowStarter(
    private val runAutomatedFlow: (String?, Boolean) -> Unit,
    private val activeSurveyId: String,
    private val isInitial: Boolean
) {
    suspend operator fun invoke() {
        runAutomatedFlow(activeSurveyId, isInitial)
    }
}
