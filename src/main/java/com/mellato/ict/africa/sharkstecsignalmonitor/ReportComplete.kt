/*
 * Hands a finished SpeedTestResult unchanged to the completion callback.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

private fun reportComplete(
    onComplete: (SpeedTestResult) -> Unit,
    result: SpeedTestResult,
) = onComplete(result)
