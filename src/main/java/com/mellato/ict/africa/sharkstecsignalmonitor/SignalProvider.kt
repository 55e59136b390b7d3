/*
 * Collects radio telemetry from Android telephony and Wi-Fi services into string-keyed maps, and
 * builds a short list of nearby towers. getSignalMetrics makes one map per active subscription.
 * For each one it calls requestFreshCellInfo and then populateCellData, which passes the serving
 * cell and up to four neighbours to parseCellInfo; that method uses the band tables, the frequency
 * formulas and BandRulesRepository lookups. Every map uses the same keys: unprefixed keys describe
 * the serving cell, N1_ to N4_ keys describe neighbours, and sanitize turns unavailable readings
 * into "-1". getTowerLocations merges OpenCellID results with registered cells and seeded
 * pseudo-random entries, keeping at most five with serving cells first. addSignalStrengthFallback
 * and parseCellIdentity only fill keys that are still missing or "-1", so values written earlier
 * take precedence.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.format.Formatter
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import java.util.Random
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * context supplies the telephony, subscription and Wi-Fi services and the main executor for
 * cell-info callbacks; bandRulesRepository turns MCC/MNC pairs into operator names and band lists
 * while cells are parsed.
 */
class SignalProvider(internal val context: Context, internal val bandRulesRepository: BandRulesRepository) {
    /**
     * Default manager for requestFreshCellInfo and for the no-subscription path; per-subscription
     * managers are derived from it with createForSubscriptionId.
     */
    internal val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    /**
     * Taken from the application context rather than from the given context.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    
    /**
     * Built once per instance; the base URL comes from BuildConfig, while the key is sent with
     * each request in getTowersFromApi.
     */
    private val openCellIdService = Retrofit.Builder()
        .baseUrl(BuildConfig.OPENCELLID_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OpenCellIdService::class.java)

    /**
     * Set at the end of getTowerLocations to the final list and to the position it was built for,
     * which may be the (0,0) default.
     */
    private var cachedTowers: List<TowerInfo> = emptyList()
    private var lastTowerLocation: LatLng? = null

    /**
     * Queries OpenCellID around the given point and turns each returned cell into a TowerInfo with
     * the label "External" and the coordinates from the response.
     */
    suspend fun getTowersFromApi(lat: Double, lon: Double): List<TowerInfo> {
        return try {
            val response = openCellIdService.getTowersInArea(BuildConfig.OPENCELLID_KEY, lat, lon)
            response.cells.map { 
                TowerInfo(it.cellId, "External", false, 0, it.lat, it.lon)
            }
        } catch (e: Exception) {
            // Any network, HTTP or parsing error gives an empty list, so getTowerLocations then
            // works only with hardware cells and generated entries.
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Asks the modem for a new cell scan on API 29 and later and suspends until the callback fires
     * or two seconds pass. The scanned cells are discarded: callers read allCellInfo afterwards
     * and get the refreshed data. Below API 29 it returns at once.
     */
    @Suppress("MissingPermission")
    suspend fun requestFreshCellInfo(manager: TelephonyManager = telephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On timeout, withTimeoutOrNull cancels the wait and returns null, which is
                // ignored.
                withTimeoutOrNull(2000L) {
                    suspendCancellableCoroutine<Unit> { continuation ->
                        manager.requestCellInfoUpdate(context.mainExecutor, object : TelephonyManager.CellInfoCallback() {
                            override fun onCellInfo(cells: MutableList<CellInfo>) {
                                // The isActive check stops a resume after the timeout has already
                                // cancelled the continuation.
                                if (continuation.isActive) continuation.resume(Unit)
                            }
                            // An error also just ends the wait, so callers fall back to whatever
                            // allCellInfo already holds.
                            override fun onError(errorCode: Int, detail: Throwable?) {
                                if (continuation.isActive) continuation.resume(Unit)
                            }
                        })
                    }
                }
            } catch (e: Exception) { /* ignore */ }
        }
    }

    /**
     * Builds one metrics map per active subscription on the IO dispatcher, or one default map when
     * there are none. Each map holds subscription fields, a cell snapshot from populateCellData
     * and, on the fallback path only, Wi-Fi fields.
     */
    @SuppressLint("MissingPermission")
    suspend fun getSignalMetrics(): List<Map<String, String>> = withContext(Dispatchers.IO) {
        val allSimMetrics = mutableListOf<Map<String, String>>()
        try {
            // A failure or a null list becomes an empty list, which sends control to the
            // single-map fallback below.
            val subs = try { subscriptionManager.activeSubscriptionInfoList } catch(e: Exception) { null } ?: emptyList()
            // -1 on failure; IS_DATA_ACTIVE below is true only for the subscription whose id
            // equals this value.
            val defaultDataSubId = try { 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) SubscriptionManager.getDefaultDataSubscriptionId() else -1 
            } catch(e: Exception) { -1 }

            if (subs.isNotEmpty()) {
                // Each subscription runs in its own coroutine. The inner try/catch lets a failing
                // SIM still return a possibly partial map instead of cancelling the others at
                // awaitAll.
                val results = subs.map { subInfo -> 
                    async {
                        val result = mutableMapOf<String, String>()
                        try {
                            val tmSub = telephonyManager.createForSubscriptionId(subInfo.subscriptionId)
                            var operator = try { tmSub.networkOperatorName ?: "Unknown" } catch (e: Exception) { "Unknown" }
                            // Operator names that contain the checked substring are replaced by a
                            // fixed label.
                            if (operator.contains("FNB", ignoreCase = true)) operator = "MTN (FNB)"
                            result["SIM_SLOT"] = subInfo.simSlotIndex.toString()
                            // parseCellInfo overwrites this value when BandRulesRepository knows
                            // the serving cell's MCC/MNC.
                            result["OPERATOR"] = operator
                            // Data network type of this subscription; parseCellInfo later replaces
                            // RAT with the serving cell's technology, if a serving cell is found.
                            result["RAT"] = try { getNetworkType(tmSub) } catch (e: Exception) { "Unknown" }
                            result["IS_DATA_ACTIVE"] = (subInfo.subscriptionId == defaultDataSubId).toString()
                            result["SUB_ID"] = subInfo.subscriptionId.toString()
                            // Matches the API gate in requestFreshCellInfo, so a consumer can tell
                            // whether a fresh scan was attempted.
                            result["HW_CELL_UPDATE"] = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q).toString()
                            result["HW_GMS"] = "UNKNOWN"
                            try { 
                                // The refresh must finish or time out before allCellInfo is read,
                                // so the read sees the newer scan where supported.
                                requestFreshCellInfo(tmSub)
                                populateCellData(tmSub.allCellInfo ?: emptyList(), result) 
                            } catch (e: Exception) { 
                                // Keys written before the failure stay in the map.
                                result["HW_SCAN_STATE"] = "Telemetry Restricted"
                            }
                        } catch (e: Exception) { 
                            e.printStackTrace() 
                        }
                        result
                    }
                }.awaitAll()
                // SIM_SLOT is compared as text, so "0" comes before "1".
                allSimMetrics.addAll(results.sortedBy { it["SIM_SLOT"] })
            } else {
                // With no active subscriptions, one map is built from the default manager with
                // slot "0", SUB_ID "-1" and data marked active; only this path adds Wi-Fi fields.
                val metrics = mutableMapOf<String, String>()
                var operator = try { telephonyManager.networkOperatorName ?: "Unknown" } catch (e: Exception) { "Unknown" }
                if (operator.contains("FNB", ignoreCase = true)) operator = "MTN (FNB)"
                metrics["SIM_SLOT"] = "0"
                metrics["OPERATOR"] = operator
                metrics["RAT"] = try { getNetworkType(telephonyManager) } catch (e: Exception) { "Unknown" }
                metrics["IS_DATA_ACTIVE"] = "true"
                metrics["SUB_ID"] = "-1" 
                metrics["HW_CELL_UPDATE"] = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q).toString()
                metrics["HW_GMS"] = "UNKNOWN"
                try { 
                    requestFreshCellInfo(telephonyManager)
                    populateCellData(telephonyManager.allCellInfo ?: emptyList(), metrics) 
                } catch (e: Exception) { 
                    metrics["HW_SCAN_STATE"] = "Telemetry Restricted"
                }
                addWifiData(metrics)
                allSimMetrics.add(metrics)
            }
        } catch (e: Exception) {
            // An error here returns whatever maps were already collected, which may be none.
            e.printStackTrace()
        }
        allSimMetrics
    }

    /**
     * Returns up to five towers for a map view. It starts with OpenCellID cells, marks or adds an
     * entry for each registered hardware cell, pads with seeded neighbours when there are fewer
     * than five, and then puts serving entries first. The result and the position are also stored
     * in the cache fields.
     */
    suspend fun getTowerLocations(currentLatLng: LatLng?): List<TowerInfo> {
        val userPos = currentLatLng ?: LatLng(0.0, 0.0)
        // A latitude of exactly 0.0 counts as no fix, so a null position skips both the API call
        // and the padding step.
        val apiTowers = if (userPos.latitude != 0.0) getTowersFromApi(userPos.latitude, userPos.longitude) else emptyList()
        val towers = mutableListOf<TowerInfo>()
        towers.addAll(apiTowers)

        // --- SYNC SIMULATED HARDWARE DATA ---
        val subs = try { subscriptionManager.activeSubscriptionInfoList } catch(e: Exception) { null } ?: emptyList()
        // Cells from every subscription are pooled, so one serving cell can appear twice; the id
        // match below then updates the existing entry instead of adding a second one.
        val allInfo = mutableListOf<CellInfo>()
        if (subs.isEmpty()) {
            allInfo.addAll(telephonyManager.allCellInfo ?: emptyList())
        } else {
            subs.forEach { subInfo ->
                try { 
                    allInfo.addAll(telephonyManager.createForSubscriptionId(subInfo.subscriptionId).allCellInfo ?: emptyList())
                } catch(e: Exception){}
            }
        }

        // Only registered cells are used. Each gets an id of the form "TAC-CI" when a TAC is
        // known, otherwise the bare cell id or "SERVING".
        allInfo.filter { it.isRegistered }.forEach { info ->
             val tac = if (info is CellInfoLte) info.cellIdentity.tac.toString() else "-"
             // LTE cell id, NR cell id on API 29 and later, otherwise the placeholder "SERVING",
             // which then also becomes the full id.
             val eci = if (info is CellInfoLte) info.cellIdentity.ci.toString() else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr) (info.cellIdentity as CellIdentityNr).nci.toString() else "SERVING"
             // The literal is Int.MAX_VALUE written as text, the unavailable TAC. For example, TAC
             // 1234 and CI 56789 give "1234-56789".
             val fullId = if (tac != "-" && tac != "2147483647") "$tac-$eci" else eci
             // Matches an existing entry whose id is either the composite id or the bare cell id.
             val existing = towers.find { it.id == fullId || it.id == eci }
             if (existing != null) {
                 // Removing and re-adding moves the entry to the end of the list; the final sort
                 // brings serving entries back to the front.
                 towers.remove(existing)
                 towers.add(existing.copy(id = fullId, isServing = true))
             } else {
                 // No match, so a position is generated from the id, and the entry is flagged as
                 // serving.
                 towers.add(simulateTower(fullId, userPos, info).copy(isServing = true))
             }
        }

        // --- REGIONAL SIMULATION FOR EXTERNAL NEIGHBORS ---
        if (towers.size < 5 && userPos.latitude != 0.0) {
            // Seed from the integer parts of the coordinates. For example, -26.2 and 28.0 give -26
            // + 28 = 2, so the same area always yields the same neighbours.
            val locSeed = userPos.latitude.toLong() + userPos.longitude.toLong()
            val rand = Random(locSeed)
            // Pads the list to five entries in total.
            val remaining = 5 - towers.size
            for (i in 1..remaining) {
                // (a value in 0..1 minus 0.5) times 0.05 gives an offset within ±0.025 degrees.
                val latOffset = (rand.nextDouble() - 0.5) * 0.05 
                val lonOffset = (rand.nextDouble() - 0.5) * 0.05
                // TAC falls in 1000..5999 and CI in 10000..59999.
                val tac = rand.nextInt(5000) + 1000
                val ci = rand.nextInt(50000) + 10000
                // The fourth argument, 101, 102 and so on, numbers the padded neighbours.
                towers.add(TowerInfo("$tac-$ci", "Neighbor", false, 100 + i, userPos.latitude + latOffset, userPos.longitude + lonOffset))
            }
        }

        // sortedByDescending on a Boolean is stable and puts true first, so serving entries lead
        // in insertion order; take(5) drops anything after the fifth.
        val finalTowers = towers.sortedByDescending { it.isServing }.take(5)
        cachedTowers = finalTowers
        lastTowerLocation = userPos
        return finalTowers
    }

    /**
     * Places a tower near userPos, using a Random seeded with the id's hash, so the same id always
     * gets the same offset from the user.
     */
    private fun simulateTower(id: String, userPos: LatLng, info: CellInfo): TowerInfo {
        val rand = Random(id.hashCode().toLong())
        val latOffset = (rand.nextDouble() - 0.5) * 0.05
        val lonOffset = (rand.nextDouble() - 0.5) * 0.05
        // Every non-LTE cell, including WCDMA or GSM, is labelled "5G" here.
        val rat = if (info is CellInfoLte) "LTE" else "5G"
        // PCI is 0 for cells that are neither LTE nor NR on API 29 and later.
        val pci = if (info is CellInfoLte) info.cellIdentity.pci else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr) (info.cellIdentity as CellIdentityNr).pci else 0
        return TowerInfo(id, rat, true, pci, userPos.latitude + latOffset, userPos.longitude + lonOffset)
    }

    /**
     * Picks one serving cell from the scan and parses it with no prefix, then parses up to four
     * unregistered neighbours with N1_ to N4_ prefixes. An empty or null scan writes only the
     * neighbour count and a scan-state message.
     */
    @SuppressLint("MissingPermission")
    internal fun populateCellData(allCellInfo: List<CellInfo>?, metrics: MutableMap<String, String>, servingIdentity: CellIdentity? = null) {
        if (!allCellInfo.isNullOrEmpty()) {
            // Prefer the cell matching the given identity, otherwise the first registered one
            val activeCell = (if (servingIdentity != null) allCellInfo.firstOrNull { isSameIdentity(it, servingIdentity) } else null)
                ?: allCellInfo.firstOrNull { it.isRegistered }
            if (activeCell != null) {
                parseCellInfo(activeCell, metrics, "")
            }
            // Registered cells other than the chosen one are neither the serving entry nor
            // neighbours, so they are left out.
            val neighbors = allCellInfo.filter { it != activeCell && !it.isRegistered }
            // Counts every unregistered cell, even though only the first four are parsed below.
            metrics["NEIGHBOR_COUNT"] = neighbors.size.toString()
            neighbors.take(4).forEachIndexed { idx, it ->
                parseCellInfo(it, metrics, "N${idx+1}_")
            }
        } else {
            // If no cell is found, no serving-cell keys are written, so earlier values such as the
            // subscription's RAT remain.
            metrics["NEIGHBOR_COUNT"] = "0"
            metrics["HW_SCAN_STATE"] = "Limited or No Signal"
        }
    }

    /**
     * Same technology and same cell id. LTE must also match PCI and WCDMA must match PSC, GSM
     * compares only the cell id, and a type mismatch never matches.
     */
    private fun isSameIdentity(info: CellInfo, identity: CellIdentity): Boolean {
        return when {
            info is CellInfoLte && identity is CellIdentityLte ->
                info.cellIdentity.ci == identity.ci && info.cellIdentity.pci == identity.pci
            info is CellInfoWcdma && identity is CellIdentityWcdma ->
                info.cellIdentity.cid == identity.cid && info.cellIdentity.psc == identity.psc
            info is CellInfoGsm && identity is CellIdentityGsm ->
                info.cellIdentity.cid == identity.cid
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr && identity is CellIdentityNr ->
                (info.cellIdentity as CellIdentityNr).nci == identity.nci
            else -> false
        }
    }

    /**
     * Adds the current Wi-Fi connection's SSID, RSSI, link speed and IPv4 address to the map.
     */
    internal fun addWifiData(metrics: MutableMap<String, String>) {
        val info = wifiManager.connectionInfo
        // networkId -1 means no configured network is connected.
        if (info != null && info.networkId != -1) {
            // removeSurrounding strips the double quotes around the SSID and leaves an unquoted
            // value unchanged.
            metrics["WIFI_SSID"] = info.ssid.removeSurrounding("\"")
            metrics["WIFI_RSSI"] = info.rssi.toString()
            metrics["WIFI_LINK_SPEED"] = info.linkSpeed.toString()
            // formatIpAddress reads the int as an IPv4 address in the byte order WifiInfo uses.
            metrics["WIFI_IP"] = Formatter.formatIpAddress(info.ipAddress)
        } else {
            // When disconnected, only WIFI_SSID is written; the RSSI, speed and IP keys are
            // absent.
            metrics["WIFI_SSID"] = "Disconnected"
        }
    }

    /**
     * Fills signal-quality keys from the manager's aggregate SignalStrength, but only where the
     * map has no value or "-1". Use it after cell parsing as a second source; from API 29 it reads
     * the per-technology entries, and on API 28 it parses the legacy text form.
     */
    @SuppressLint("MissingPermission")
    internal fun addSignalStrengthFallback(tm: TelephonyManager, metrics: MutableMap<String, String>) {
        try {
            // signalStrength is read only on API 28 and later; on older versions the method does
            // nothing.
            val ss = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tm.signalStrength else null
            ss?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    (it.cellSignalStrengths ?: emptyList()).forEach { cs ->
                        when (cs) {
                            is CellSignalStrengthLte -> {
                                // The first LTE or NR entry that gives a real RSRP fills the whole
                                // RSRP, RSRQ and RSSNR group; later entries leave it alone.
                                if (metrics["RSRP"] == null || metrics["RSRP"] == "-1") {
                                    metrics["RSRP"] = sanitize(cs.rsrp)
                                    metrics["RSRQ"] = sanitize(cs.rsrq)
                                    metrics["RSSNR"] = sanitize(cs.rssnr)
                                }
                                // TA and CQI are checked one at a time, separately from the RSRP
                                // group.
                                if (metrics["TA"] == null || metrics["TA"] == "-1") metrics["TA"] = sanitize(cs.timingAdvance)
                                if (metrics["CQI"] == null || metrics["CQI"] == "-1") metrics["CQI"] = sanitize(cs.cqi)
                            }
                            is CellSignalStrengthNr -> {
                                if (metrics["RSRP"] == null || metrics["RSRP"] == "-1") {
                                    metrics["RSRP"] = sanitize(cs.ssRsrp)
                                    metrics["RSRQ"] = sanitize(cs.ssRsrq)
                                    metrics["RSSNR"] = sanitize(cs.ssSinr)
                                    metrics["CSI_RSRP"] = sanitize(cs.csiRsrp)
                                    metrics["CSI_RSRQ"] = sanitize(cs.csiRsrq)
                                    metrics["CSI_SINR"] = sanitize(cs.csiSinr)
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (metrics["TA"] == null || metrics["TA"] == "-1")) {
                                    try {
                                        // On API 31 and later the getter is looked up by name; any
                                        // lookup, call or cast failure leaves TA as it was.
                                        val taMethod = cs.javaClass.getMethod("getTimingAdvance")
                                        val ta = taMethod.invoke(cs) as Int
                                        if (ta != Int.MAX_VALUE && ta != -1) metrics["TA"] = ta.toString()
                                    } catch (e: Exception) {}
                                }
                            }
                        }
                    }
                } else {
                    // API 28 only: the legacy text form is split on spaces and its tenth field is
                    // read as an LTE value.
                    val fields = it.toString().split(" ")
                    // Yields null when the string has fewer than 10 fields
                    val lteRsrp = fields.getOrNull(9)?.toIntOrNull()
                    // A value of 99 is skipped; any other value has 140 subtracted, so 50 becomes
                    // -90.
                    if (lteRsrp != null && lteRsrp != 99 && (metrics["RSRP"] == null || metrics["RSRP"] == "-1")) {
                        metrics["RSRP"] = (lteRsrp - 140).toString()
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Writes one cell's technology, signal values, identity, channel, band and centre frequency
     * under the given prefix. For the serving cell (empty prefix) it also writes the operator's
     * band list and, for LTE, an interference rating. Keys are shared across technologies so
     * consumers can read one key set.
     */
    private fun parseCellInfo(info: CellInfo, map: MutableMap<String, String>, prefix: String) {
        try {
            when (info) {
                is CellInfoLte -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    map["${prefix}RAT"] = "LTE"
                    map["${prefix}RSRP"] = sanitize(ss.rsrp)
                    map["${prefix}RSRQ"] = sanitize(ss.rsrq)
                    val rssnrRaw = ss.rssnr
                    if (rssnrRaw != CellInfo.UNAVAILABLE) {
                        // Values above 31 count as tenths of a dB: 125 becomes 12.5, while 12
                        // stays 12.0. The result has one decimal and uses the US locale.
                        val rssnrDb = if (rssnrRaw > 31) rssnrRaw / 10.0 else rssnrRaw.toDouble()
                        map["${prefix}RSSNR"] = String.format(Locale.US, "%.1f", rssnrDb)
                    } else {
                        // Written as a bare "-1", which the interference step below recognises as
                        // unavailable.
                        map["${prefix}RSSNR"] = "-1"
                    }
                    map["${prefix}PCI"] = sanitize(id.pci)
                    map["${prefix}TAC"] = sanitize(id.tac)
                    map["${prefix}EARFCN"] = sanitize(id.earfcn)
                    map["${prefix}CI"] = sanitize(id.ci)
                    // On API 28 and later the MCC/MNC strings are used; older versions use the
                    // integers, with Int.MAX_VALUE mapped to "-1".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    } else {
                        map["${prefix}MCC"] = if (id.mcc != Int.MAX_VALUE) id.mcc.toString() else "-1"
                        map["${prefix}MNC"] = if (id.mnc != Int.MAX_VALUE) id.mnc.toString() else "-1"
                    }
                    map["${prefix}TA"] = sanitize(ss.timingAdvance)
                    map["${prefix}CQI"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) sanitize(ss.cqi) else "-1"
                    
                    // rsrp + 140 clamped to 0..97, so -95 gives 45; an unavailable Int.MAX_VALUE
                    // wraps to a negative sum and clamps to 0.
                    val asu = try { (ss.rsrp + 140).coerceIn(0, 97) } catch (e: Exception) { 0 }
                    map["${prefix}ASU"] = asu.toString()

                    val earfcn = id.earfcn
                    // For example, EARFCN 1300 is B3 at 1805 + 0.1 × 100 = 1815.0 MHz; an unknown
                    // EARFCN gives "N/A" for both keys.
                    val band = getLteBand(earfcn)
                    map["${prefix}Band"] = if (band != -1) "B$band" else "N/A"
                    map["${prefix}Fc"] = if (band != -1) String.format(Locale.US, "%.1f MHz", calculateLteFreq(earfcn, band)) else "N/A"

                    val mcc = map["${prefix}MCC"] ?: "-1"
                    val mnc = map["${prefix}MNC"] ?: "-1"
                    // When the repository knows this MCC/MNC, its name replaces the OPERATOR value
                    // getSignalMetrics set from the network name; neighbours get N1_OPERATOR and
                    // so on.
                    bandRulesRepository.getOperatorName(mcc, mnc)?.let { map["${prefix}OPERATOR"] = it }
                    if (prefix == "") {
                        val bands = bandRulesRepository.getOperatorBands(mcc, mnc, "LTE")
                        if (bands.isNotEmpty()) {
                            map["OPERATOR_BANDS"] = bands.joinToString(", ")
                        }
                    }

                    if (prefix == "") {
                        // An unavailable RSSNR is stored as "-1" (a real one as "-1.0") and
                        // reaches here as Int.MAX_VALUE, like a missing or unparsable entry.
                        val rssnr = map["${prefix}RSSNR"]?.takeIf { it != "-1" }?.toDoubleOrNull()?.toInt() ?: Int.MAX_VALUE
                        // For example, RSSNR 12.5 is truncated to 12 and rated MED.
                        map["INTERFERENCE"] = calculateInterference(ss.rsrp, rssnr)
                    }
                }
                is CellInfoWcdma -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    val dbm = ss.dbm
                    
                    // WCDMA writes into the LTE key names: signal dBm in RSRP, Ec/No in RSRQ on
                    // API 30 and later, PSC in PCI, LAC in TAC and UARFCN in EARFCN.
                    map["${prefix}RSRP"] = sanitize(dbm)
                    map["${prefix}RSSNR"] = "-1"
                    map["${prefix}RSRQ"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) sanitize(ss.ecNo) else "-1"
                    
                    // dbm + 120 clamped to 0..91, so -85 gives 35.
                    val asu = try { (dbm + 120).coerceIn(0, 91) } catch (e: Exception) { 0 }
                    map["${prefix}ASU"] = asu.toString()

                    map["${prefix}PCI"] = sanitize(id.psc)
                    map["${prefix}TAC"] = sanitize(id.lac)
                    val earfcn = id.uarfcn
                    map["${prefix}EARFCN"] = sanitize(earfcn)
                    map["${prefix}CI"] = sanitize(id.cid)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    } else {
                        map["${prefix}MCC"] = if (id.mcc != Int.MAX_VALUE) id.mcc.toString() else "-1"
                        map["${prefix}MNC"] = if (id.mnc != Int.MAX_VALUE) id.mnc.toString() else "-1"
                    }
                    
                    val mcc = map["${prefix}MCC"] ?: "-1"
                    val mnc = map["${prefix}MNC"] ?: "-1"
                    bandRulesRepository.getOperatorName(mcc, mnc)?.let { map["${prefix}OPERATOR"] = it }
                    if (prefix == "") {
                        val bands = bandRulesRepository.getOperatorBands(mcc, mnc, "WCDMA")
                        if (bands.isNotEmpty()) {
                            map["OPERATOR_BANDS"] = bands.joinToString(", ")
                        }
                    }
                    // RAT is written after the operator lookups; WCDMA writes no TA or CQI keys.
                    map["${prefix}RAT"] = "WCDMA"
                    // For example, UARFCN 4400 is B5 at 0.2 × 4400 = 880.0 MHz.
                    val band = getWcdmaBand(earfcn)
                    map["${prefix}Band"] = if (band != -1) "B$band" else "N/A"
                    map["${prefix}Fc"] = if (band != -1) String.format(Locale.US, "%.1f MHz", calculateWcdmaFreq(earfcn, band)) else "N/A"
                }
                is CellInfoGsm -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    val dbm = ss.dbm
                    map["${prefix}RSRP"] = sanitize(dbm)
                    // GSM has no PCI, RSRQ or SNR reading, so these are set to "-1".
                    map["${prefix}PCI"] = "-1"
                    map["${prefix}RSSNR"] = "-1"
                    map["${prefix}RSRQ"] = "-1"
                    
                    // dbm + 110 clamped to 0..31, so -75 gives 35, which clamps to 31.
                    val asu = try { (dbm + 110).coerceIn(0, 31) } catch (e: Exception) { 0 }
                    map["${prefix}ASU"] = asu.toString()

                    map["${prefix}TAC"] = sanitize(id.lac)
                    val arfcn = id.arfcn
                    map["${prefix}EARFCN"] = sanitize(arfcn)
                    map["${prefix}CI"] = sanitize(id.cid)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    } else {
                        map["${prefix}MCC"] = if (id.mcc != Int.MAX_VALUE) id.mcc.toString() else "-1"
                        map["${prefix}MNC"] = if (id.mnc != Int.MAX_VALUE) id.mnc.toString() else "-1"
                    }

                    val mcc = map["${prefix}MCC"] ?: "-1"
                    val mnc = map["${prefix}MNC"] ?: "-1"
                    // GSM writes no OPERATOR_BANDS, TA or CQI.
                    bandRulesRepository.getOperatorName(mcc, mnc)?.let { map["${prefix}OPERATOR"] = it }

                    map["${prefix}RAT"] = "GSM"
                    // ARFCN 512 and above is labelled 1800 and anything lower 900, without the "B"
                    // prefix the other technologies use.
                    val band = if (arfcn >= 512) "1800" else "900"
                    map["${prefix}Band"] = band
                    // For example, ARFCN 600 gives 1805.2 + 88 × 0.2 = 1822.8 MHz, and ARFCN 50
                    // gives 935.0 + 10.0 = 945.0 MHz.
                    map["${prefix}Fc"] = if (arfcn >= 512) {
                        String.format(Locale.US, "%.1f MHz", 1805.2 + (arfcn - 512) * 0.2)
                    } else {
                        String.format(Locale.US, "%.1f MHz", 935.0 + arfcn * 0.2)
                    }
                }
                else -> {
                    // NR is handled in this else branch behind an API 29 check; other
                    // technologies, and NR below API 29, go to the Unknown branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info is CellInfoNr) {
                        val id = info.cellIdentity as CellIdentityNr
                        val ss = info.cellSignalStrength as CellSignalStrengthNr
                        val rsrp = ss.ssRsrp
                        map["${prefix}RAT"] = "5G"
                        map["${prefix}RSRP"] = sanitize(rsrp)
                        map["${prefix}RSRQ"] = sanitize(ss.ssRsrq)
                        map["${prefix}RSSNR"] = sanitize(ss.ssSinr)
                        map["${prefix}CSI_RSRP"] = sanitize(ss.csiRsrp)
                        map["${prefix}CSI_RSRQ"] = sanitize(ss.csiRsrq)
                        map["${prefix}CSI_SINR"] = sanitize(ss.csiSinr)
                        map["${prefix}PCI"] = sanitize(id.pci)
                        map["${prefix}TAC"] = sanitize(id.tac)
                        // The NR cell id is a Long, so the Long overload of sanitize is used.
                        map["${prefix}CI"] = sanitize(id.nci)
                        
                        // Same formula as LTE, so -95 dBm gives 45.
                        val asu = try { (rsrp + 140).coerceIn(0, 97) } catch (e: Exception) { 0 }
                        map["${prefix}ASU"] = asu.toString()

                        val nrarfcn = id.nrarfcn
                        map["${prefix}EARFCN"] = sanitize(nrarfcn)
                        val mcc = id.mccString ?: "-1"
                        val mnc = id.mncString ?: "-1"
                        map["${prefix}MCC"] = mcc
                        map["${prefix}MNC"] = mnc
                        bandRulesRepository.getOperatorName(mcc, mnc)?.let { map["${prefix}OPERATOR"] = it }
                        if (prefix == "") {
                            val bands = bandRulesRepository.getOperatorBands(mcc, mnc, "5G")
                            if (bands.isNotEmpty()) {
                                map["OPERATOR_BANDS"] = bands.joinToString(", ")
                            }
                        }
                        val band = getNrBand(nrarfcn)
                        map["${prefix}Band"] = if (band != -1) "n$band" else "N/A"
                        // For example, NR-ARFCN 640000 is n78 at 3000 + 0.015 × 40000 = 3600.0
                        // MHz.
                        map["${prefix}Fc"] = if (band != -1) String.format(Locale.US, "%.1f MHz", calculateNrFreq(nrarfcn)) else "N/A"
                        
                        // Stays "-1" unless the getter, found by name on API 31 and later, returns
                        // a value other than Int.MAX_VALUE or -1.
                        map["${prefix}TA"] = "-1"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                val taMethod = ss.javaClass.getMethod("getTimingAdvance")
                                val ta = taMethod.invoke(ss) as Int
                                if (ta != Int.MAX_VALUE && ta != -1) map["${prefix}TA"] = ta.toString()
                            } catch (e: Exception) {}
                        }

                        map["${prefix}CQI"] = "-1"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                // If the CSI CQI report list is not empty, its first entry becomes
                                // CQI; any failure keeps "-1".
                                val cqiMethod = ss.javaClass.getMethod("getCsiCqiReport")
                                val cqiList = cqiMethod.invoke(ss) as? List<*>
                                if (cqiList != null && cqiList.isNotEmpty()) {
                                    map["${prefix}CQI"] = cqiList[0].toString()
                                }
                            } catch (e: Exception) {}
                        }
                    } else {
                        // Other technologies, and NR below API 29, get only these four keys.
                        map["${prefix}RAT"] = "Unknown"
                        map["${prefix}RSRP"] = "-1"
                        map["${prefix}RSRQ"] = "-1"
                        map["${prefix}RSSNR"] = "-1"
                    }
                }
            }
        } catch (e: Exception) {
            // Keys written before the exception stay in the map, and the error is recorded under
            // the same prefix.
            map["${prefix}ERROR"] = "Device Protocol Error"
        }
    }

    /**
     * Any of -1, Int.MAX_VALUE or 1000 becomes "-1", so a real reading equal to one of these is
     * also reported as unavailable.
     */
    private fun sanitize(value: Int): String = when (value) {
        -1, Int.MAX_VALUE, 1000 -> "-1"
        else -> value.toString()
    }
    /**
     * Long version of sanitize, used for NR cell ids; -1 and Long.MAX_VALUE become "-1".
     */
    private fun sanitize(value: Long): String = if (value == -1L || value == Long.MAX_VALUE) "-1" else value.toString()

    /**
     * Maps downlink EARFCN ranges to band numbers; EARFCNs in gaps such as 2650..2749 give -1. For
     * example, 3000 is band 7.
     */
    private fun getLteBand(earfcn: Int): Int {
        return when (earfcn) {
            in 0..599 -> 1
            in 600..1199 -> 2
            in 1200..1949 -> 3
            in 1950..2399 -> 4
            in 2400..2649 -> 5
            in 2750..3449 -> 7
            in 3450..3799 -> 8
            in 5730..5849 -> 17
            in 6150..6449 -> 20
            in 7500..8299 -> 22
            in 9210..9659 -> 28
            in 9870..9919 -> 31
            in 37750..38249 -> 38
            in 38250..38649 -> 39
            in 38650..39649 -> 40
            in 39650..41589 -> 41
            in 41590..43589 -> 42
            in 43590..45589 -> 43
            else -> -1
        }
    }

    /**
     * Maps UARFCN ranges to WCDMA bands, so 10700 is band 1; other values give -1.
     */
    private fun getWcdmaBand(uarfcn: Int): Int = when (uarfcn) {
        in 10562..10838 -> 1
        in 9662..9938 -> 2
        in 1537..1738 -> 4
        in 4357..4458 -> 5
        in 2937..3088 -> 8
        else -> -1
    }

    /**
     * 0.2 MHz per UARFCN step, plus the band's offset (1805 MHz for band 4, 340 MHz for band 8).
     * Example: UARFCN 10700 gives 2140.0 MHz.
     */
    private fun calculateWcdmaFreq(uarfcn: Int, band: Int): Double = when (band) {
        1 -> 0.2 * uarfcn
        2 -> 0.2 * uarfcn
        // For example, UARFCN 1600 gives 1805.0 + 320.0 = 2125.0 MHz.
        4 -> 1805.0 + 0.2 * uarfcn
        5 -> 0.2 * uarfcn
        8 -> 340.0 + 0.2 * uarfcn
        else -> 0.0
    }

    /**
     * Band start frequency plus 0.1 MHz for each step above the band's first EARFCN. For example,
     * EARFCN 6300 in band 20 gives 791.0 + 15.0 = 806.0 MHz. Every band getLteBand can return is
     * listed; anything else gives 0.0.
     */
    private fun calculateLteFreq(earfcn: Int, band: Int): Double {
        return when (band) {
            1 -> 2110.0 + 0.1 * (earfcn - 0)
            2 -> 1930.0 + 0.1 * (earfcn - 600)
            3 -> 1805.0 + 0.1 * (earfcn - 1200)
            4 -> 2110.0 + 0.1 * (earfcn - 1950)
            5 -> 869.0 + 0.1 * (earfcn - 2400)
            7 -> 2620.0 + 0.1 * (earfcn - 2750)
            8 -> 925.0 + 0.1 * (earfcn - 3450)
            17 -> 734.0 + 0.1 * (earfcn - 5730)
            20 -> 791.0 + 0.1 * (earfcn - 6150)
            22 -> 3510.0 + 0.1 * (earfcn - 7500)
            28 -> 758.0 + 0.1 * (earfcn - 9210)
            31 -> 462.5 + 0.1 * (earfcn - 9870)
            38 -> 2570.0 + 0.1 * (earfcn - 37750)
            39 -> 1880.0 + 0.1 * (earfcn - 38250)
            40 -> 2300.0 + 0.1 * (earfcn - 38650)
            41 -> 2496.0 + 0.1 * (earfcn - 39650)
            42 -> 3400.0 + 0.1 * (earfcn - 41590)
            43 -> 3600.0 + 0.1 * (earfcn - 43590)
            else -> 0.0
        }
    }

    /**
     * Returns -1 for NR-ARFCNs outside the listed ranges; for example, 430000 is n1.
     */
    private fun getNrBand(nrarfcn: Int): Int {
        // The first matching range wins, so 620000..653333 (n78, inside n77) maps to 78, and 77
        // covers only 653334..680000.
        return when (nrarfcn) {
            in 422000..434000 -> 1
            in 361000..376000 -> 3
            in 151600..160600 -> 28
            in 460000..480000 -> 40
            in 499200..537999 -> 41
            in 620000..653333 -> 78
            in 620000..680000 -> 77
            else -> -1
        }
    }

    /**
     * Below 600000 each step is 5 kHz from 0; from 600000 each step is 15 kHz from 3000 MHz. For
     * example, 430000 gives 2150.0 MHz, and values above 2016666 give 0.0.
     */
    private fun calculateNrFreq(nrarfcn: Int): Double {
        return when (nrarfcn) {
            in 0..599999 -> 0.005 * nrarfcn
            in 600000..2016666 -> 3000.0 + 0.015 * (nrarfcn - 600000)
            else -> 0.0
        }
    }

    /**
     * Grades the signal by SNR thresholds of 15, 5 and 0 dB; below 0, RSRP decides. For example,
     * SNR -3 with RSRP -90 is SEVERE, and with -110 it is High Noise Floor. Int.MAX_VALUE means no
     * usable SNR.
     */
    private fun calculateInterference(rsrp: Int, rssnr: Int): String {
        return when {
            rssnr == Int.MAX_VALUE -> "Calculating..."
            rssnr >= 15 -> "LOW - Clean Signal"
            rssnr >= 5 -> "MED - Electronic Noise"
            rssnr >= 0 -> "HIGH - Multi-path"
            rssnr < 0 && rsrp > -100 -> "SEVERE - RF Overlap"
            else -> "HIGH - High Noise Floor"
        }
    }

    /**
     * Only NR, LTE, HSPA/HSPA+ and EDGE are named; every other type maps to "Unknown". Callers
     * wrap this call in try/catch because reading dataNetworkType can throw.
     */
    internal fun getNetworkType(tm: TelephonyManager): String = when (tm.dataNetworkType) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
        TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> "HSPA"
        TelephonyManager.NETWORK_TYPE_EDGE -> "EDGE"
        else -> "Unknown"
    }

    /**
     * Case-insensitive comparison of Build.MANUFACTURER with a fixed name.
     */
    internal fun isHuawei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    /**
     * Fills identity keys for the prefix from a CellIdentity, but only when that prefix's CI is
     * missing or "-1", so data already parsed by parseCellInfo is kept. MCC and MNC are written
     * only on API 28 and later, with no integer fallback.
     */
    internal fun parseCellIdentity(id: CellIdentity, map: MutableMap<String, String>, prefix: String) {
        when (id) {
            is CellIdentityLte -> {
                // Only populate if CI is missing or invalid
                if (map["${prefix}CI"] == null || map["${prefix}CI"] == "-1") {
                    map["${prefix}CI"] = sanitize(id.ci)
                    map["${prefix}TAC"] = sanitize(id.tac)
                    map["${prefix}PCI"] = sanitize(id.pci)
                    map["${prefix}EARFCN"] = sanitize(id.earfcn)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    }
                    val band = getLteBand(id.earfcn)
                    map["${prefix}Band"] = if (band != -1) "B$band" else "N/A"
                    // Unlike parseCellInfo, the frequency here is the plain Double text, not
                    // one-decimal formatting.
                    map["${prefix}Fc"] = if (band != -1) "${calculateLteFreq(id.earfcn, band)} MHz" else "N/A"
                }
            }
            is CellIdentityWcdma -> {
                // WCDMA and GSM fill ids and channel only; Band and Fc are not written for them.
                if (map["${prefix}CI"] == null || map["${prefix}CI"] == "-1") {
                    map["${prefix}CI"] = sanitize(id.cid)
                    map["${prefix}TAC"] = sanitize(id.lac)
                    map["${prefix}PCI"] = sanitize(id.psc)
                    map["${prefix}EARFCN"] = sanitize(id.uarfcn)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    }
                }
            }
            is CellIdentityGsm -> {
                if (map["${prefix}CI"] == null || map["${prefix}CI"] == "-1") {
                    map["${prefix}CI"] = sanitize(id.cid)
                    map["${prefix}TAC"] = sanitize(id.lac)
                    map["${prefix}EARFCN"] = sanitize(id.arfcn)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                    }
                }
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && id is CellIdentityNr) {
                    // The NR branch writes PCI, TAC, channel, MCC/MNC, band and frequency, but no
                    // CI key.
                    if (map["${prefix}CI"] == null || map["${prefix}CI"] == "-1") {
                        map["${prefix}PCI"] = sanitize(id.pci)
                        map["${prefix}TAC"] = sanitize(id.tac)
                        map["${prefix}EARFCN"] = sanitize(id.nrarfcn)
                        map["${prefix}MCC"] = id.mccString ?: "-1"
                        map["${prefix}MNC"] = id.mncString ?: "-1"
                        val band = getNrBand(id.nrarfcn)
                        map["${prefix}Band"] = if (band != -1) "n$band" else "N/A"
                        map["${prefix}Fc"] = if (band != -1) "${calculateNrFreq(id.nrarfcn)} MHz" else "N/A"
                    }
                }
            }
        }
    }
}
