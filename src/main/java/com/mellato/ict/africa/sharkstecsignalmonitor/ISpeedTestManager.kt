package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Interface for Speed Test operations.
 * Decouples the ViewModel from the specific testing library.
 */
interface ISpeedTestManager {
    /**
     * Runs a speed test.
     * @param onProgress Callback for updates (progress, status message)
     * @param onComplete Callback for final result
     */
    suspend fun runSpeedTest(
        onProgress: (Float, String) -> Unit,
        onComplete: (SpeedTestResult) -> Unit
    )
}
