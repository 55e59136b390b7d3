/*
 * Saves the survey with a false flag, then starts the automated flow on the main dispatcher with
 * the id returned by the save.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveAndStartAutomatedFlow(
    private val saveSurvey: suspend (Boolean) -> String,
    private val runAutomatedFlow: (String?, Boolean) -> Unit,
    private val isInitial: Boolean
) {
    suspend operator fun invoke() {
        try {
            val activeSurveyId = saveSurvey(false)
            withContext(Dispatchers.Main) {
                AutomatedFlowStarter(runAutomatedFlow, activeSurveyId, isInitial).invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
