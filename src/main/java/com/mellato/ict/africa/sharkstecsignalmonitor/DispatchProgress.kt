/*
 * Forwards a speed and phase label unchanged to the progress callback.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

private fun dispatchProgress(
    onProgress: (Float, String) -> Unit,
    speed: Float,
    phase: String,
) = onProgress(speed, phase)
