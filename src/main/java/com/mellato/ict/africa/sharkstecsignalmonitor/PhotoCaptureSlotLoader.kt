/*
 * Loads one survey photo into a Compose state for display. It checks the shared bitmap cache first
 * and only decodes on the IO dispatcher on a miss. URIs starting with http are fetched over a URL
 * connection at full size, while other URIs are read through the content resolver and downsampled.
 * Either bitmap is cached under the photo's URI before it is published.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

internal suspend fun loadPhotoCaptureSlot(
    photo: SurveyPhotoEntity,
    bitmapState: MutableState<Bitmap?>,
    context: Context
) {
    // A cache hit is published at once and skips all I/O.
    ImageUtils.getCachedBitmap(photo.fileUri)?.let {
        bitmapState.value = it
        return
    }

    withContext(Dispatchers.IO) {
        try {
            // Any string beginning with http, https included, takes the network path.
            if (photo.fileUri.startsWith("http")) {
                val url = URL(photo.fileUri)
                val connection = url.openConnection()
                connection.doInput = true
                connection.connect()
                connection.getInputStream().use { input ->
                    BitmapFactory.decodeStream(input)?.let { bmp ->
                        ImageUtils.putCachedBitmap(photo.fileUri, bmp)
                        bitmapState.value = bmp
                    }
                }
            } else {
                val uri = Uri.parse(photo.fileUri)
                // Downsample local images to keep memory use low
                val options = BitmapFactory.Options().apply {
                    // A sample size of 8 keeps one pixel in 8 along each side, so a 4000x3000
                    // image decodes to 500x375. RGB_565 stores 2 bytes per pixel and has no alpha.
                    inSampleSize = 8
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                (context.contentResolver.openInputStream(uri))?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, options)?.let { bitmap ->
                        ImageUtils.putCachedBitmap(photo.fileUri, bitmap)
                        bitmapState.value = bitmap
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, so the state keeps its earlier value. A null stream or a
            // null decode also leaves it unchanged without reaching this catch.
            Log.e("PhotoSlot", "Failed to load image: ${e.message}")
        }
    }
}
