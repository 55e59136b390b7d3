/*
 * Forwards a speed value and phase label unchanged to the progress callback.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal suspend fun reportProgressAction(
    onProgress: (Float, String) -> Unit,
    speed: Float,
    phase: String
) {
    onProgress(speed, phase)
}
