/*
 * Turns a raw camera capture into a stored survey photo. The temp file is compressed into
 * survey_photos under a timestamped, category-tagged name and then removed. On success, the new
 * file URI goes to savePhotoToSlot on the main thread. Any exception is only logged.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processCapturedPhoto(
    context: Context,
    photoFile: File,
    currentPhotoCategory: MutableState<String>,
    sessionViewModel: SurveySessionViewModel,
    scope: CoroutineScope,
    selectedSurvey: State<SurveyEntity?>,
    dao: SurveyDao
) {
    try {
        val dir = File(context.filesDir, "survey_photos")
        if (!dir.exists()) dir.mkdirs()

        // Spaces in the category become underscores, so "Site View" gives
        // photo_<millis>_Site_View.jpg.
        val finalFile = File(dir, "photo_${System.currentTimeMillis()}_${currentPhotoCategory.value.replace(" ", "_")}.jpg")

        // The URI authority must match a FileProvider declared as packageName plus ".provider".
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            photoFile
        )

        // Compress and scale the captured image into the survey photo directory
        val success = ImageUtils.compressAndScaleImage(
            context,
            uri,
            finalFile,
            1080,
            80
        )

        // The temp file is deleted whether or not compression succeeded, so a failed capture
        // leaves nothing behind and fills no slot.
        if (photoFile.exists()) photoFile.delete()

        if (success) {
            val savedUri = Uri.fromFile(finalFile).toString()
            withContext(Dispatchers.Main) {
                savePhotoToSlot(savedUri, sessionViewModel, scope, selectedSurvey, currentPhotoCategory, dao)
            }
        }
    } catch (e: Exception) {
        Log.e("SurveyCamera", "Failed to process captured photo", e)
    }
}
