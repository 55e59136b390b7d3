/*
 * Holds the version, download link and notes of an app update.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
