/*
 * Plain holder of one speed test's download and upload rates, ping and jitter.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class SpeedTestResult(
    val download: Float,
    val upload: Float,
    val ping: Int,
    val jitter: Int)
