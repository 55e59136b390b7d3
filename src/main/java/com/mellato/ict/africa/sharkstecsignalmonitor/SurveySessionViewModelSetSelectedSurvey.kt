/*
 * Applies a selected survey to the view model by parsing its mast-notes JSON array into the
 * saved-state handle, then loading its photos from the DAO into the captured-photo state.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import org.json.JSONArray

class SurveySessionViewModelSetSelectedSurvey(private val value: SurveyEntity, private val viewModel: SurveySessionViewModel) {
    suspend fun run() {
        try {
            val list = mutableListOf<String>()
            // Malformed JSON throws here, and the catch then stores an empty list.
            val jsonArray = JSONArray(value.mastNotesJson)
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getString(i))
            }
            viewModel.handle["mast_notes"] = list
        } catch (e: Exception) {
            viewModel.handle["mast_notes"] = emptyList<String>()
        }

        // Load photos for this survey from the database
        try {
            val photos = viewModel.dao.getPhotosForSurvey(value.id)
            viewModel.setCapturedPhotos(photos)
        } catch (e: Exception) {
            // A photo failure is only logged, so the mast notes set above stay in place.
            Log.e("SurveyViewModel", "Failed to load photos for survey ${value.id}: ${e.message}")
        }
    }
}
