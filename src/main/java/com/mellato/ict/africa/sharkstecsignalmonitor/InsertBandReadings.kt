package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.runtime.State

/**
 * Stores every metrics map as a BandReadingEntity under surveyId, tagged with isBefore. An empty
 * list inserts nothing.
 */
suspend fun insertBandReadings(
    metricsList: State<List<Map<String, String>>>,
    dao: SurveyDao,
    surveyId: String,
    isBefore: Boolean
) {
    // The list is read from the State once, so later updates to it do not affect this loop.
    for (m in metricsList.value) {
        // Each map becomes one row, passed to the DAO in its own call. If a call throws, the loop
        // stops, and rows already passed stay with the DAO. Missing keys mostly become "-". The
        // exceptions are operator "Unknown", asu "43", rat "LTE" and roaming "No". Neighbour
        // operators fall back to the serving OPERATOR. A missing or non-numeric serving CI yields
        // eNodeB "0" and cell "0". Neighbours show "-" unless their CI parses above zero. For CI
        // 12345 the split gives 12345 / 256 = 48 and 12345 % 256 = 57. The sinr field copies
        // RSSNR. isActiveData is true only for the exact string "true".
        dao.insertReading(
            BandReadingEntity(
                surveyId = surveyId,
                isBefore = isBefore,
                simSlot = m["SIM_SLOT"]?.toIntOrNull() ?: 0,
                operatorName = m["OPERATOR"] ?: "Unknown",
                bandNo = m["Band"] ?: "-",
                frequency = m["Fc"] ?: "-",
                rsrp = m["RSRP"] ?: "-",
                rssnr = m["RSSNR"] ?: "-",
                mcc = m["MCC"] ?: "-",
                mnc = m["MNC"] ?: "-",
                tac = m["TAC"] ?: "-",
                eci = m["CI"] ?: "-",
                // The cell identity splits into the eNodeB ID (CI / 256) and the local cell ID (CI % 256)
                enb = ((m["CI"]?.toLongOrNull() ?: 0L) / 256).toString(),
                lcid = ((m["CI"]?.toLongOrNull() ?: 0L) % 256).toString(),
                pci = m["PCI"] ?: "-",
                rsrq = m["RSRQ"] ?: "-",
                sinr = m["RSSNR"] ?: "-",
                asu = m["ASU"] ?: "43",
                cqi = m["CQI"] ?: "-",
                ta = m["TA"] ?: "-",
                operatorBands = m["OPERATOR_BANDS"] ?: "-",
                rat = m["RAT"] ?: "LTE",
                earfcn = m["EARFCN"] ?: "-",
                roaming = m["ROAMING"] ?: "No",
                n1Operator = m["N1_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n1Band = m["N1_Band"] ?: "-",
                n1Freq = m["N1_Fc"] ?: "-",
                n1Rsrp = m["N1_RSRP"] ?: "-",
                n1Rsrq = m["N1_RSRQ"] ?: "-",
                n1Sinr = m["N1_RSSNR"] ?: "-",
                n1Pci = m["N1_PCI"] ?: "-",
                n1Tac = m["N1_TAC"] ?: "-",
                n1Eci = m["N1_CI"] ?: "-",
                n1Enb = if ((m["N1_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N1_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n1Lcid   = if ((m["N1_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N1_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n2Operator = m["N2_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n2Band = m["N2_Band"] ?: "-",
                n2Freq = m["N2_Fc"] ?: "-",
                n2Rsrp = m["N2_RSRP"] ?: "-",
                n2Rsrq = m["N2_RSRQ"] ?: "-",
                n2Sinr = m["N2_RSSNR"] ?: "-",
                n2Pci = m["N2_PCI"] ?: "-",
                n2Tac = m["N2_TAC"] ?: "-",
                n2Eci = m["N2_CI"] ?: "-",
                n2Enb = if ((m["N2_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N2_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n2Lcid   = if ((m["N2_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N2_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n3Operator = m["N3_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n3Band = m["N3_Band"] ?: "-",
                n3Freq = m["N3_Fc"] ?: "-",
                n3Rsrp = m["N3_RSRP"] ?: "-",
                n3Rsrq = m["N3_RSRQ"] ?: "-",
                n3Sinr = m["N3_RSSNR"] ?: "-",
                n3Pci = m["N3_PCI"] ?: "-",
                n3Tac = m["N3_TAC"] ?: "-",
                n3Eci = m["N3_CI"] ?: "-",
                n3Enb = if ((m["N3_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N3_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n3Lcid   = if ((m["N3_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N3_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n4Operator = m["N4_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n4Band = m["N4_Band"] ?: "-",
                n4Freq = m["N4_Fc"] ?: "-",
                n4Rsrp = m["N4_RSRP"] ?: "-",
                n4Rsrq = m["N4_RSRQ"] ?: "-",
                n4Sinr  = m["N4_RSSNR"]  ?: "-",
                n4Pci    = m["N4_PCI"]    ?: "-",
                n4Tac    = m["N4_TAC"]    ?: "-",
                n4Eci     = m["N4_CI"]     ?: "-",
                n4Enb = if ((m["N4_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N4_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n4Lcid   = if ((m["N4_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N4_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                isActiveData = m["IS_DATA_ACTIVE"] == "true"
            )
        )
    }
}
