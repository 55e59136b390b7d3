package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

/**
 * Forwards capture results: errors go to errorCallback, and on success the known photoFile is
 * reported rather than output's location.
 */
class CameraXImageSavedCallback(
    private val errorCallback: (ImageCaptureException) -> Unit,
    private val captureCallback: (File) -> Unit,
    private val photoFile: File
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exc: ImageCaptureException) {
        errorCallback(exc)
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // Clear the bitmap cache and trigger GC after the camera is done with the capture
        ImageUtils.clearCache()
        System.gc()

        captureCallback(photoFile)
    }
}
