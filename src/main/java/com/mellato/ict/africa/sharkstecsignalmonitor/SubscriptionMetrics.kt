package com.mellato.ict.africa.sharkstecsignalmonitor

import android.telephony.CellIdentity
import android.telephony.SubscriptionInfo

suspend fun SignalProvider.collectSubscriptionMetrics(
    subInfo: SubscriptionInfo,
    defaultDataSubId: Int
): Map<String, String> {
    val result = mutableMapOf<String, String>()
    val subID = subInfo.subscriptionId
    val simSlot = subInfo.simSlotIndex

    try {
        val tm = telephonyManager.createForSubscriptionId(subID)
        var opName = subInfo.displayName?.toString() ?: "Unknown"

        // Split networkOperator into MCC (first 3 digits) and MNC (the rest)
        val networkOperator = try { tm.networkOperator } catch (e: Exception) { null }
        
        // MCC is always three digits and the MNC is the rest, so "12345" gives MCC "123" and MNC
        // "45".
        if (!networkOperator.isNullOrEmpty() && networkOperator.length >= 5) {
            val mcc = networkOperator.substring(0, 3)
            val mnc = networkOperator.substring(3)
            // The display name stays unless the repository knows this MCC/MNC pair.
            bandRulesRepository.getOperatorName(mcc, mnc)?.let { opName = it }
        }

        // Show FNB-branded operators as "MTN (FNB)"
        if (opName.contains("FNB", ignoreCase = true)) opName = "MTN (FNB)"

        result["SIM_SLOT"] = simSlot.toString()
        result["OPERATOR"] = opName
        result["RAT"] = try { getNetworkType(tm) } catch (e: Exception) { "Unknown" }
        // Only the default data subscription is marked true.
        result["IS_DATA_ACTIVE"] = (subID == defaultDataSubId).toString()
        result["SUB_ID"] = subID.toString()
        
        // Metadata Flags
        result["HW_CELL_UPDATE"] = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q).toString()
        result["HW_NR_SUPPORT"] = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q).toString()

        // 1. Force a cell info refresh
        try {
            requestFreshCellInfo(tm)
        } catch (e: Exception) {
            // Continue with cached info if update fails
        }

        // 2. Fetch all visible cell info
        val allCis = try { tm.allCellInfo ?: emptyList() } catch (e: Exception) { emptyList() }

        // 3. Huawei/EMUI specific restricted-mode detection
        if (isHuawei() && allCis.isEmpty()) {
            result["HW_SCAN_STATE"] = "Huawei-EMUI-Restricted"
        }

        // Data depth check
        result["HW_NEIGHBOR_DATA"] = if (allCis.isNotEmpty() && allCis.size > 1) "FULL" else "RESTRICTED"

        // 4. Serving Identity Fallback
        var servingId: CellIdentity? = null
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val ss = tm.serviceState
                // Later registration entries overwrite earlier ones, so the last non-null identity
                // wins.
                ss?.networkRegistrationInfoList?.forEach { rni ->
                    if (rni.cellIdentity != null) servingId = rni.cellIdentity
                }
            }
        } catch (e: Exception) {}

        populateCellData(allCis, result, servingId)

        // Tertiary fallback: if IDs are still missing, parse the final serving object
        if ((result["CI"] == null || result["CI"] == "-1") && servingId != null) {
            parseCellIdentity(servingId!!, result, "")
        }

        // A failing fallback keeps the metrics gathered so far
        try {
            addSignalStrengthFallback(tm, result)
        } catch (e: Exception) {}

    } catch (e: Exception) {
        // SIM_SLOT is re-set so the SIM_SLOT ordering still places this map, and keys gathered
        // before the failure stay.
        result["SIM_SLOT"] = simSlot.toString()
        result["OPERATOR"] = "Init Error"
    }

    // Always check for Wi-Fi on slot 0
    if (simSlot == 0) addWifiData(result)

    return result
}
