/*
 * A serializable record pairing a photo category with its remote URL.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

@Serializable
data class PhotoPayload(
    val category: String,
    val remoteUrl: String
)
