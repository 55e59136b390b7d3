/*
 * Holds one cell's metrics as display strings. Every field defaults to "-", so values that were
 * never set show as a dash.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class NeighborMetrics(
    val rat: String = "-",
    val rsrp: String = "-",
    val rsrq: String = "-",
    val rssnr: String = "-",
    val pci: String = "-",
    val tac: String = "-",
    val earfcn: String = "-",
    val ci: String = "-",
    val mcc: String = "-",
    val mnc: String = "-",
    val asu: String = "-",
    val band: String = "-",
    val fc: String = "-"
)
