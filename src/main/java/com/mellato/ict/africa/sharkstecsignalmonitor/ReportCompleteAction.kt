/*
 * Passes a finished speed test result unchanged to the completion callback.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

internal suspend fun reportCompleteAction(
    onComplete: (SpeedTestResult) -> Unit,
    result: SpeedTestResult
) {
    onComplete(result)
}
