/*
 * Shows a short confirmation toast, then switches the session view model to history display, in
 * that order on each invoke.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast

internal class ReportFinalisedToast(
    private val context: Context,
    private val sessionViewModel: SurveySessionViewModel
) {
    suspend operator fun invoke() {
        Toast.makeText(context, "Report Finalised & Locked", Toast.LENGTH_SHORT).show()
        sessionViewModel.setShowHistory(true)
    }
}
