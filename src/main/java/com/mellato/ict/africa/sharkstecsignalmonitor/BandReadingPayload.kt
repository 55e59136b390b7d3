/*
 * Holds one serializable snapshot of a SIM slot's serving-cell radio readings and two neighbour
 * cells, with the isBefore and isActiveData flags. All readings are stored as text.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin uses each property name as its encoded key, so renaming a
 * property changes the format. No property has a default, so decoding fails when any key is
 * missing.
 */
@Serializable
data class BandReadingPayload(
    val isBefore:     Boolean,
    val simSlot:      Int,
    val operatorName: String,
    val bandNo:       String,
    val frequency:    String,
    val rsrp:         String,
    val sinr:         String,
    val mcc:          String,
    val mnc:          String,
    val tac:          String,
    val eci:          String,
    val enb:          String,
    val lcid:         String,
    val pci:          String,
    val rsrq:         String,
    val rssnr:        String,
    val asu:          String,
    val cqi:          String,
    val ta:           String,
    val operatorBands: String,
    // Neighbour 1
    val n1Operator: String, val n1Band: String, val n1Freq: String, val n1Rsrp: String,
    val n1Rsrq: String, val n1Sinr: String, val n1Pci: String, val n1Tac: String,
    val n1Eci: String, val n1Enb: String, val n1Lcid: String,
    // Neighbour 2
    val n2Operator: String, val n2Band: String, val n2Freq: String, val n2Rsrp: String,
    val n2Rsrq: String, val n2Sinr: String, val n2Pci: String, val n2Tac: String,
    val n2Eci: String, val n2Enb: String, val n2Lcid: String,
    val isActiveData: Boolean
)
