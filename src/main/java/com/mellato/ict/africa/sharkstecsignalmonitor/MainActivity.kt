package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity(), SensorEventListener {

    // Sensors
    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    private var accelSensor: Sensor? = null
    private var magSensor: Sensor? = null
    private var rotationVectorSensor: Sensor? = null

    // State holders
    val metricsListState = mutableStateListOf<MutableState<Map<String, String>>>()
    val towersState = mutableStateOf<List<TowerInfo>>(emptyList())
    private val currentLocation = mutableStateOf<LatLng?>(null)

    // ViewModels
    val sessionViewModel: SurveySessionViewModel by viewModels {
        // These factories run on first ViewModel access and require the application to be a
        // SignalMonitorApp.
        val app = application as SignalMonitorApp
        SurveySessionViewModelFactory(this, app.database.surveyDao(), app.surveyRepository, app.antennaRepository, app.hardwareCatalogRepository)
    }
    val subscriptionViewModel: SubscriptionViewModel by viewModels {
        val app = application as SignalMonitorApp
        SubscriptionViewModelFactory(app.userPrefs, app.supabaseApi, app.techProfileRepository, app.authRepository, app.subscriptionRepository)
    }
    val authViewModel: AuthViewModel by viewModels {
        val app = application as SignalMonitorApp
        AuthViewModelFactory(app.authRepository, app.techProfileRepository, app.userPrefs)
    }
    private val settingsViewModel: SettingsViewModel by viewModels {
        val app = application as SignalMonitorApp
        SettingsViewModelFactory(app.userPrefs)
    }

    // Provider
    private lateinit var bandRulesRepository: BandRulesRepository
    /**
     * Created on first use, so bandRulesRepository must be assigned before anything reads
     * signalProvider. Otherwise the lateinit access throws.
     */
    private val signalProvider by lazy { SignalProvider(this, bandRulesRepository) }
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    /**
     * Listeners are held as Any so one list can keep callbacks of different types.
     */
    private val telephonyListeners = mutableListOf<Any>()
    private val pollingJobs = mutableListOf<kotlinx.coroutines.Job>()

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver may get other actions, so only provider changes trigger a recheck.
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                checkLocationStatus()
            }
        }
    }

    // State
    val isBandCompliant = mutableStateOf(true)
    val isLocationEnabled = mutableStateOf(true)
    private val showExitConfirmation = mutableStateOf(false)
    private val subscriptionRefreshTrigger = androidx.compose.runtime.mutableIntStateOf(0)

    // Compass State
    private val deviceHeading = androidx.compose.runtime.mutableFloatStateOf(0f)
    private val sensorAccuracy = androidx.compose.runtime.mutableIntStateOf(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
    private var smoothedHeading = 0f
    private var isFirstHeading = true
    private var cachedDeclination: Float = 0f
    private var lastGeoFieldUpdate: Long = 0L
    private var gravity = FloatArray(3)
    private var geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private var sensorLogShown = false

    private val isGmsAvailable = androidx.compose.runtime.mutableStateOf(true)

    // Updates the location-enabled state from the GPS and network providers, notifying on changes
    private fun checkLocationStatus() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Location counts as enabled if either GPS or network location is on.
        val enabled = isGpsEnabled || isNetworkEnabled
        // Toasts fire only when the state flips, so repeated broadcasts with no change stay
        // silent. The old value must be compared before it is overwritten below. Because the state
        // starts as true, a device that already has location off gets the "disabled" toast on the
        // first check.
        if (isLocationEnabled.value && !enabled) {
            Toast.makeText(this, "Location Services Disabled - Signal Data Paused", Toast.LENGTH_LONG).show()
        } else if (!isLocationEnabled.value && enabled) {
            Toast.makeText(this, "Location Services Restored", Toast.LENGTH_SHORT).show()
        }
        isLocationEnabled.value = enabled
    }

    suspend fun updateSignalData() {
        // The provider, telephony and band-rule lookups run off the main thread. Only the final
        // state update hops back to Main.
        withContext(Dispatchers.IO) {
            try {
                val newList = signalProvider.getSignalMetrics()
                
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val countryIso = telephonyManager.networkCountryIso
                
                // A single disallowed band marks the whole reading as non-compliant. An empty
                // metrics list leaves it compliant.
                var allCompliant = true
                for (m in newList) {
                    val rat = m["RAT"]
                    val band = m["Band"]
                    if (!bandRulesRepository.isBandAllowed(countryIso, rat, band)) {
                        allCompliant = false
                    }
                }
                
                // Switch back to Main thread for UI and Local State updates
                withContext(Dispatchers.Main) {
                    updateSignalMetricsOnMain(allCompliant, newList)
                }
            } catch (e: Exception) {
                // Any failure skips the Main update, so the previous metrics and compliance flag
                // stay on screen.
                e.printStackTrace()
            }
        }
    }
}
