/*
 * Holds one immutable snapshot of a SIM slot's cellular readings, its neighbor cells, Wi-Fi link
 * details and hardware status flags. Text readings default to "-" or words such as "Unknown", so
 * unset values display without null checks.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

/**
 * As a data class, copy() can change a few fields and keep the rest. Equality compares every
 * field, including the neighbors list. Nothing here keeps neighborCount equal to neighbors.size.
 */
data class SignalMetrics(
    val simSlot: Int = 0,
    val operator: String = "Unknown",
    val rat: String = "Unknown",
    val isDataActive: Boolean = false,
    val subId: Int = -1,
    val rsrp: String = "-",
    val rsrq: String = "-",
    val rssnr: String = "-",
    val pci: String = "-",
    val tac: String = "-",
    val earfcn: String = "-",
    val ci: String = "-",
    val mcc: String = "-",
    val mnc: String = "-",
    val ta: String = "-",
    val cqi: String = "-",
    val asu: String = "-",
    val band: String = "-",
    val fc: String = "-",
    val interference: String = "-",
    val operatorBands: String = "-",
    val neighborCount: Int = 0,
    val neighbors: List<NeighborMetrics> = emptyList(),
    val wifiSsid: String = "Disconnected",
    val wifiRssi: String = "-",
    val wifiLinkSpeed: String = "-",
    val wifiIp: String = "-",
    val hwCellUpdate: Boolean = false,
    val hwNrSupport: Boolean = false,
    val hwNeighborData: String = "UNKNOWN",
    val hwScanState: String = "ACTIVE",
    val hwGms: String = "UNKNOWN"
)
