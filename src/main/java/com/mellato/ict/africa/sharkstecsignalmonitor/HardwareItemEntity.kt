package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * Camel-case counterpart of HardwareItem; unitOfMeasure keeps the same "Unit" default.
 */
data class HardwareItemEntity(
    val id: Int,
    val name: String,
    val category: String,
    val modelNumber: String,
    val specifications: String,
    val unitOfMeasure: String = "Unit"
)
