/*
 * Shows a long toast confirming the saved report, then switches the session view model to show
 * history.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast

fun showSurveySavedToast(
    context: Context,
    sessionViewModel: SurveySessionViewModel
) {
    Toast.makeText(context, "Report Generated & Saved Successfully", Toast.LENGTH_LONG).show()
    sessionViewModel.setShowHistory(true)
}
