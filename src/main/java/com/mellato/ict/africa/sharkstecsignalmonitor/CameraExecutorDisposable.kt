/*
 * Shuts down the camera executor when the owning Compose effect is disposed, and logs any shutdown
 * exception instead of rethrowing it.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class CameraExecutorDisposable(private val cameraExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        try { cameraExecutor.shutdown() } catch (e: Exception) { Log.e("CameraX", "Error shutting down executor", e) }
    }
}
