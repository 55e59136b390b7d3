/*
 * Sets up Robolectric's shadows so the app sees a phone described by a JSON resource. It grants
 * the run-time permissions, sets country and operator on the default TelephonyManager, and builds
 * one TelephonyManager and one SubscriptionInfo per SIM, each with its own cells. It then adds
 * Wi-Fi, a GPS fix and sensors when those sections exist. SimNetworks answers network requests
 * aimed at one SIM, so code that binds to that SIM's data receives a Network. The keys countryIso,
 * networkOperator and sims are required, while wifi, location and sensors are optional.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.TelephonyNetworkSpecifier
import android.net.wifi.WifiManager
import android.telephony.CellInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The device for the start and the tests, set through Robolectric's shadows from an input file
 * (src/test/resources/device.json): SIMs with their operators and cells, Wi-Fi, location, sensors,
 * and the run-time permissions the app asks for. Play services stay absent.
 */
object DeviceSetup {
    /**
     * Registered for every run in robolectric.properties: as a phone does, each request for the cellular
     * network of one of the device's SIMs is answered with that SIM's own network.
     */
    @Implements(ConnectivityManager::class)
    class SimNetworks : ShadowConnectivityManager() {
        /**
         * This override first keeps the shadow's normal bookkeeping through super. Then, only for
         * a TelephonyNetworkSpecifier whose subscription id belongs to an active SIM, it calls
         * onAvailable synchronously with that SIM's Network; any other request gets no callback
         * from here.
         */
        @Implementation
        override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
            super.requestNetwork(request, callback, timeoutMs)
            val subId = (request.networkSpecifier as? TelephonyNetworkSpecifier)?.subscriptionId ?: return
            val sims = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager::class.java)!!.activeSubscriptionInfoList
            // getOrPut keeps one Network per subId, so repeated requests receive the same
            // instance. The network id is 100 + subId, so subId 2 gives 102 and each SIM's id
            // stays distinct.
            if (sims.orEmpty().any { it.subscriptionId == subId }) callback.onAvailable(networks.getOrPut(subId) { ShadowNetwork.newInstance(100 + subId) })
        }

        companion object {
            /**
             * The map is held in the companion, so all instances of this shadow share one map from
             * subId to Network.
             */
            val networks = HashMap<Int, Network>()
        }
    }

    /** Robolectric keeps all cells in one list for every TelephonyManager; each SIM gets its own here. */
    private class SimTelephonyManager(context: Context, subId: Int, val cells: List<CellInfo>) : TelephonyManager(context, subId) {
        /**
         * Every call returns this SIM's own list, so one SIM's cells never show through another
         * SIM's manager.
         */
        override fun getAllCellInfo(): List<CellInfo> = cells
    }

    /** Sets the device up from [file]; [edit] may change the parsed input first (e.g. one cell's band). */
    fun apply(
        file: String = "device.json",
        context: Context = ApplicationProvider.getApplicationContext(),
        edit: (JsonObject) -> Unit = {}
    ): JsonObject {
        // The file is read from the test classpath, and a missing resource fails on the !! before
        // any shadow is touched.
        val device = JsonParser.parseString(javaClass.classLoader!!.getResource(file)!!.readText()).asJsonObject
        // edit runs before anything is applied, so its changes reach every shadow below as well as
        // the returned object.
        edit(device)
        // These permissions are granted without any dialog, so the app's permission checks pass
        // from the first launch.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION
        )

        // The default manager gets the device's country and combined operator code, while each
        // SIM's manager below gets its own values.
        val tm = context.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setNetworkCountryIso(device["countryIso"].asString)
        shadowOf(tm).setNetworkOperator(device["networkOperator"].asString)
        val subs = device.getAsJsonArray("sims").map { it.asJsonObject }.map { sim ->
            val subId = sim["subId"].asInt
            // Each SIM's cells come from its own JSON array, and each cell's rat field decides
            // between NR and LTE.
            val subTm = SimTelephonyManager(context, subId, sim.getAsJsonArray("cells").map { cell(it.asJsonObject) })
            shadowOf(subTm).setNetworkOperatorName(sim["operatorName"].asString)
            shadowOf(subTm).setNetworkOperator(sim["networkOperator"].asString)
            shadowOf(subTm).setNetworkCountryIso(device["countryIso"].asString)
            shadowOf(subTm).setDataNetworkType(networkType(sim["dataNetworkType"].asString))
            // Registers the per-SIM manager, so createForSubscriptionId(subId) on the default
            // manager returns it.
            shadowOf(tm).setTelephonyManagerForSubscriptionId(subId, subTm)
            // A missing defaultData key counts as false. If several SIMs set it, the last one in
            // the array wins.
            if (sim["defaultData"]?.asBoolean == true) ShadowSubscriptionManager.setDefaultDataSubscriptionId(subId)
            // The MCC is the first three characters of networkOperator and the MNC is the rest, so
            // 65510 gives 655 and 10, and a three-digit MNC works the same way.
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(sim["slot"].asInt)
                .setDisplayName(sim["displayName"].asString).setCarrierName(sim["operatorName"].asString)
                .setMcc(sim["networkOperator"].asString.take(3)).setMnc(sim["networkOperator"].asString.drop(3))
                .setCountryIso(device["countryIso"].asString).buildSubscriptionInfo()
        }
        // The whole list is set in one call, so only SIMs listed in the JSON exist on the device.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(subs)

        // ip should be a literal address: getByName parses a literal without a lookup, whereas a
        // host name would be resolved.
        device.getAsJsonObject("wifi")?.let { w ->
            val info = ShadowWifiInfo.newInstance()
            shadowOf(info).setSSID(w["ssid"].asString)
            shadowOf(info).setBSSID(w["bssid"].asString)
            shadowOf(info).setRssi(w["rssi"].asInt)
            shadowOf(info).setLinkSpeed(w["linkSpeed"].asInt)
            shadowOf(info).setNetworkId(1)
            shadowOf(info).setInetAddress(InetAddress.getByName(w["ip"].asString))
            shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        }

        // Location is switched on for both the GPS and network providers, but the fix itself comes
        // only from GPS.
        device.getAsJsonObject("location")?.let { l ->
            val lm = context.getSystemService(LocationManager::class.java)
            shadowOf(lm).setLocationEnabled(true)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            val loc = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = l["lat"].asDouble; longitude = l["lon"].asDouble; accuracy = l["accuracy"].asFloat
                // The fix is stamped with the current time, so any check on its age sees a new
                // fix.
                time = System.currentTimeMillis()
            }
            // The fix is stored as the last known location for code that reads it early, and it is
            // also simulated so that registered listeners receive it.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc)
            shadowOf(lm).simulateLocation(loc)
        }

        val sm = context.getSystemService(SensorManager::class.java)
        // Each name is prefixed with TYPE_ and looked up by reflection, so ACCELEROMETER becomes
        // Sensor.TYPE_ACCELEROMETER. An unknown name throws NoSuchFieldException.
        device.getAsJsonArray("sensors")?.forEach { name ->
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor::class.java.getField("TYPE_" + name.asString).getInt(null)))
        }
        return device
    }

    /**
     * Network types use the same reflection, so LTE resolves to TelephonyManager.NETWORK_TYPE_LTE
     * and an unknown name throws.
     */
    private fun networkType(name: String) = TelephonyManager::class.java.getField("NETWORK_TYPE_$name").getInt(null)

    /**
     * Any rat value other than NR builds an LTE cell. NR cells read nci as a long, plus nrarfcn
     * and the ss values. LTE cells read ci as an int, plus earfcn, timing advance and CQI. Every
     * field named here is required.
     */
    private fun cell(c: JsonObject): CellInfo = when (c["rat"].asString) {
        "NR" -> CellInfoNrBuilder.newBuilder().setRegistered(c["registered"].asBoolean)
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(c["mcc"].asString).setMnc(c["mnc"].asString)
                .setNci(c["nci"].asLong).setTac(c["tac"].asInt).setPci(c["pci"].asInt).setNrarfcn(c["nrarfcn"].asInt).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(c["ssRsrp"].asInt)
                .setSsRsrq(c["ssRsrq"].asInt).setSsSinr(c["ssSinr"].asInt).build())
            .build()
        else -> CellInfoLteBuilder.newBuilder().setRegistered(c["registered"].asBoolean)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(c["mcc"].asString).setMnc(c["mnc"].asString)
                .setCi(c["ci"].asInt).setTac(c["tac"].asInt).setPci(c["pci"].asInt).setEarfcn(c["earfcn"].asInt).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(c["rsrp"].asInt).setRsrq(c["rsrq"].asInt)
                .setRssnr(c["rssnr"].asInt).setTimingAdvance(c["timingAdvance"].asInt).setCqi(c["cqi"].asInt).build())
            .build()
    }
}
