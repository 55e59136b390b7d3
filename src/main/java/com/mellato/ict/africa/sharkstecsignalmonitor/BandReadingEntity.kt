/*
 * Defines one row of the Room table band_readings: a single band measurement tied to a survey by
 * surveyId and an isBefore flag. It holds serving-cell identifiers and signal values, plus up to
 * four neighbour cells flattened into n1 to n4 prefixed columns. Nearly every value is stored as
 * text; unset fields default to "-", so a partial reading still makes a complete row.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to 0, so Room's autoGenerate assigns a fresh key on insert. The neighbour slots
 * are fixed columns, so holding a fifth neighbour would need new fields and a table schema change.
 */
@Entity(tableName = "band_readings")
data class BandReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val surveyId: String, val isBefore: Boolean, val simSlot: Int = 0, val operatorName: String = "Unknown",
    val bandNo: String, val frequency: String, val rsrp: String, val sinr: String,
    val mcc: String = "-", val mnc: String = "-", val tac: String = "-", val eci: String = "-",
    val enb: String = "-", val lcid: String = "-", val pci: String = "-",
    val rsrq: String = "-", val rssnr: String = "-", val asu: String = "-", val cqi: String = "-",
    val ta: String = "-", val operatorBands: String = "-",
    val rat: String = "LTE", val earfcn: String = "-", val roaming: String = "No",

    // Neighbor cell readings, slots 1 to 4
    val n1Operator: String = "-", val n1Band: String = "-", val n1Freq: String = "-",
    val n1Rsrp: String = "-", val n1Rsrq: String = "-", val n1Sinr: String = "-",
    val n1Pci: String = "-", val n1Tac: String = "-", val n1Eci: String = "-",
    val n1Enb: String = "-", val n1Lcid: String = "-",

    val n2Operator: String = "-", val n2Band: String = "-", val n2Freq: String = "-",
    val n2Rsrp: String = "-", val n2Rsrq: String = "-", val n2Sinr: String = "-",
    val n2Pci: String = "-", val n2Tac: String = "-", val n2Eci: String = "-",
    val n2Enb: String = "-", val n2Lcid: String = "-",

    val n3Operator: String = "-", val n3Band: String = "-", val n3Freq: String = "-",
    val n3Rsrp: String = "-", val n3Rsrq: String = "-", val n3Sinr: String = "-",
    val n3Pci: String = "-", val n3Tac: String = "-", val n3Eci: String = "-",
    val n3Enb: String = "-", val n3Lcid: String = "-",

    val n4Operator: String = "-", val n4Band: String = "-", val n4Freq: String = "-",
    val n4Rsrp: String = "-", val n4Rsrq: String = "-", val n4Sinr: String = "-",
    val n4Pci: String = "-", val n4Tac: String = "-", val n4Eci: String = "-",
    val n4Enb: String = "-", val n4Lcid: String = "-",

    val isActiveData: Boolean = false
)
