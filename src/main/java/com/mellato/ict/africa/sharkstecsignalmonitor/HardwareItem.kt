package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

/**
 * Serializable hardware item model.
 */
@Serializable
data class HardwareItem(
    val id: Int,
    val name: String,
    val category: String,
    val model_number: String,
    val specifications: String,
    val unit_of_measure: String = "Unit"
)
