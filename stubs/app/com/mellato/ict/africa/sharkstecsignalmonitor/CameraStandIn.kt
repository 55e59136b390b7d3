// Stand-in for the device camera where CameraX can't run (no camera under Robolectric): writes a captured frame to the photo file and hands it to the capture callback.
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream

object CameraStandIn {
    fun takePicture(photoFile: File, captureCallback: (File) -> Unit) {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        FileOutputStream(photoFile).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        captureCallback(photoFile)
    }
}
