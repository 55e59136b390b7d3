/*
 * Room table row for hardware inventory, holding the same fields as HardwareItem but in camelCase.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key, so each id identifies at most one row.
 */
@Entity(tableName = "hardware_inventory")
data class HardwareItemEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val category: String,
    val modelNumber: String,
    val specifications: String,
    val unitOfMeasure: String = "Unit"
)
