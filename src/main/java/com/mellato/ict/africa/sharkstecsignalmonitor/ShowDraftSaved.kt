/*
 * Makes the saved survey the session's selected one, then tells the user with a short toast that
 * the draft was saved.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast

fun showDraftSaved(
    sessionViewModel: SurveySessionViewModel,
    updated: SurveyEntity,
    context: Context
) {
    sessionViewModel.setSelectedSurvey(updated)
    Toast.makeText(context, "Draft Saved & Report Staged", Toast.LENGTH_SHORT).show()
}
