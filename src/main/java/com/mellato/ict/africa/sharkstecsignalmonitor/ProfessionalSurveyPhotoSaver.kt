/*
 * Records a captured photo against the current survey. It builds the photo entity, maps its
 * category to a slot index in the session view model, and inserts the photo through the DAO on an
 * IO coroutine when a survey is selected. Categories with no slot get no update and no insert.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun savePhotoToSlot(
    finalUri: String,
    sessionViewModel: SurveySessionViewModel,
    scope: CoroutineScope,
    selectedSurveyState: State<SurveyEntity?>,
    currentPhotoCategory: MutableState<String>,
    dao: SurveyDao
) {
    // With no selected survey the id is an empty string; such a photo can still fill a slot but is
    // not inserted.
    val photo = SurveyPhotoEntity(
        surveyId = selectedSurveyState.value?.id ?: "",
        fileUri = finalUri,
        photoCategory = currentPhotoCategory.value
    )

    // Map the photo category to its slot index, -1 when it has none
    val idx = when(currentPhotoCategory.value) {
        "Outdoor Antenna" -> 0
        "Signal Booster" -> 1
        "Unit Working" -> 2
        else -> {
            val currentCategory = currentPhotoCategory.value
            if (currentCategory.startsWith("Indoor Antenna")) {
                val num = currentCategory.substringAfter("Indoor Antenna ").toIntOrNull()
                // Indoor antennas 1 to 8 take slots 3 to 10, e.g. "Indoor Antenna 4" gives 6.
                if (num != null && num in 1..8) num + 2 else -1
            } else if (currentCategory.startsWith("Photo Slot ")) {
                val num = currentCategory.substringAfter("Photo Slot ").toIntOrNull()
                // "Photo Slot 1" gives 0 and "Photo Slot 20" gives 19.
                if (num != null && num in 1..20) num - 1 else -1
            } else {
                -1
            }
        }
    }
    if (idx != -1) {
        sessionViewModel.updatePhotoSlot(idx, photo)
        if (selectedSurveyState.value != null) {
            // The insert is launched and not awaited, so this function returns before the row is
            // written.
            scope.launch(Dispatchers.IO) { dao.insertPhoto(photo) }
        }
    }
}
