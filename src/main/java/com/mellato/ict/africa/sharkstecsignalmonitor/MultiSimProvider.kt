/*
 * Reads signal metrics for each active SIM subscription and returns them as string maps keyed by
 * subscription id. The one suspend method runs on the IO dispatcher. It lists the active
 * subscriptions, scopes a TelephonyManager to each one, and reads that subscription's cell info.
 * Every entry carries OPERATOR and SIM_SLOT. A registered LTE cell adds RAT, RSRP and PCI, and a
 * registered NR cell adds RAT and RSRP.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.os.Build
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Multi-SIM Provider - reads serving cell metrics for each active subscription, keyed by subscription id
 */
class MultiSimProvider(private val context: Context) {
    
    /**
     * Resolved once at construction and reused by every call.
     */
    private val subscriptionManager = 
        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

    suspend fun getActiveSimMetrics(): Map<Int, Map<String, String>> = withContext(Dispatchers.IO) {
        val result = mutableMapOf<Int, Map<String, String>>()
        // A null subscription list gives an empty map. An empty list also ends with an empty
        // result.
        val subs = subscriptionManager.activeSubscriptionInfoList ?: return@withContext emptyMap()
        
        for (info in subs) {
            val subId = info.subscriptionId
            val slot = info.simSlotIndex
            
            // createForSubscriptionId makes allCellInfo return this subscription's view, not the
            // default SIM's.
            val tm = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .createForSubscriptionId(subId)
                
            val metrics = mutableMapOf<String, String>()
            // displayName is a CharSequence, so it is stored as text with toString.
            metrics["OPERATOR"] = info.displayName.toString()
            metrics["SIM_SLOT"] = "$slot"
            
            // Only the registered (serving) cell of this subscription is reported
            val cells = tm.allCellInfo
            if (!cells.isNullOrEmpty()) {
                // Only the first registered cell is kept. If none is registered, the entry has
                // only OPERATOR and SIM_SLOT.
                val active = cells.find { it.isRegistered }
                if (active != null) {
                    if (active is CellInfoLte) {
                        metrics["RAT"] = "LTE"
                        metrics["RSRP"] = active.cellSignalStrength.rsrp.toString()
                        metrics["PCI"] = active.cellIdentity.pci.toString()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && active is CellInfoNr) {
                        metrics["RAT"] = "5G"
                        // The cast is needed because CellInfoNr declares its signal strength as
                        // the base CellSignalStrength type, and ssRsrp exists only on the NR
                        // subclass.
                        val nr = active.cellSignalStrength as CellSignalStrengthNr
                        metrics["RSRP"] = nr.ssRsrp.toString()
                    }
                }
            }
            // Every active subscription gets an entry, even one with only the two base keys.
            result[subId] = metrics
        }
        return@withContext result
    }
}
