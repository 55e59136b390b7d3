package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream

/**
 * Survey photo helpers: an in-memory bitmap cache keyed by the photo's fileUri, and the
 * compress-and-scale step that turns a camera capture into the stored JPEG.
 */
object ImageUtils {
    private val cache = LruCache<String, Bitmap>(32)

    fun getCachedBitmap(key: String): Bitmap? = cache.get(key)

    fun putCachedBitmap(key: String, bmp: Bitmap) {
        cache.put(key, bmp)
    }

    fun clearCache() = cache.evictAll()

    /**
     * Decodes the image at uri, scales it so its longer side is at most maxDim, and writes it to
     * dest as a JPEG of the given quality. Returns false when the image can't be read or written.
     */
    fun compressAndScaleImage(context: Context, uri: Uri, dest: File, maxDim: Int, quality: Int): Boolean {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return false
            val scale = minOf(1f, maxDim.toFloat() / maxOf(decoded.width, decoded.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
            } else decoded
            FileOutputStream(dest).use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: Exception) {
            Log.e("ImageUtils", "Failed to compress image: ${e.message}")
            false
        }
    }
}
