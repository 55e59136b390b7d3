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
        // RSSNR. isDataActive is true only for the exact string "true".
        dao.insertReading(
            BandReadingEntity(
                surveyId = surveyId,
                isBefore = isBefore,
                simSlot = m["SIM_SLOT"]?.toIntOrNull() ?: 0,
                operator = m["OPERATOR"] ?: "Unknown",
                band = m["Band"] ?: "-",
                fc = m["Fc"] ?: "-",
                rsrp = m["RSRP"] ?: "-",
                rssnr = m["RSSNR"] ?: "-",
                mcc = m["MCC"] ?: "-",
                mnc = m["MNC"] ?: "-",
                tac = m["TAC"] ?: "-",
                ci = m["CI"] ?: "-",
                // The cell identity splits into the eNodeB ID (CI / 256) and the local cell ID (CI % 256)
                eNodeB_ID = ((m["CI"]?.toLongOrNull() ?: 0L) / 256).toString(),
                cell_ID = ((m["CI"]?.toLongOrNull() ?: 0L) % 256).toString(),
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
                n1_Operator = m["N1_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n1_Band = m["N1_Band"] ?: "-",
                n1_Fc = m["N1_Fc"] ?: "-",
                n1_RSRP = m["N1_RSRP"] ?: "-",
                n1_RSRQ = m["N1_RSRQ"] ?: "-",
                n1_RSSNR = m["N1_RSSNR"] ?: "-",
                n1_PCI = m["N1_PCI"] ?: "-",
                n1_TAC = m["N1_TAC"] ?: "-",
                n1_CI = m["N1_CI"] ?: "-",
                n1_eNodeB_ID = if ((m["N1_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N1_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n1_cell_ID   = if ((m["N1_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N1_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n2_Operator = m["N2_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n2_Band = m["N2_Band"] ?: "-",
                n2_Fc = m["N2_Fc"] ?: "-",
                n2_RSRP = m["N2_RSRP"] ?: "-",
                n2_RSRQ = m["N2_RSRQ"] ?: "-",
                n2_RSSNR = m["N2_RSSNR"] ?: "-",
                n2_PCI = m["N2_PCI"] ?: "-",
                n2_TAC = m["N2_TAC"] ?: "-",
                n2_CI = m["N2_CI"] ?: "-",
                n2_eNodeB_ID = if ((m["N2_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N2_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n2_cell_ID   = if ((m["N2_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N2_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n3_Operator = m["N3_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n3_Band = m["N3_Band"] ?: "-",
                n3_Fc = m["N3_Fc"] ?: "-",
                n3_RSRP = m["N3_RSRP"] ?: "-",
                n3_RSRQ = m["N3_RSRQ"] ?: "-",
                n3_RSSNR = m["N3_RSSNR"] ?: "-",
                n3_PCI = m["N3_PCI"] ?: "-",
                n3_TAC = m["N3_TAC"] ?: "-",
                n3_CI = m["N3_CI"] ?: "-",
                n3_eNodeB_ID = if ((m["N3_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N3_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n3_cell_ID   = if ((m["N3_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N3_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                n4_Operator = m["N4_OPERATOR"] ?: m["OPERATOR"] ?: "Unknown",
                n4_Band = m["N4_Band"] ?: "-",
                n4_Fc = m["N4_Fc"] ?: "-",
                n4_RSRP = m["N4_RSRP"] ?: "-",
                n4_RSRQ = m["N4_RSRQ"] ?: "-",
                n4_RSSNR  = m["N4_RSSNR"]  ?: "-",
                n4_PCI    = m["N4_PCI"]    ?: "-",
                n4_TAC    = m["N4_TAC"]    ?: "-",
                n4_CI     = m["N4_CI"]     ?: "-",
                n4_eNodeB_ID = if ((m["N4_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N4_CI"]?.toLongOrNull() ?: 0L) / 256).toString() else "-",
                n4_cell_ID   = if ((m["N4_CI"]?.toLongOrNull() ?: 0L) > 0) ((m["N4_CI"]?.toLongOrNull() ?: 0L) % 256).toString() else "-",
                isDataActive = m["IS_DATA_ACTIVE"] == "true"
            )
        )
    }
}
