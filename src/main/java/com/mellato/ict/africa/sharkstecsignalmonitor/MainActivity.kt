/*
 * Hosts the monitor's only screen. It asks for location, phone, Wi-Fi, camera and activity
 * permissions, then runs a polling loop, platform location updates, per-SIM signal-strength
 * callbacks and compass sensors, and writes their results into Compose state fields that the pages
 * read. The permission result, onStart and onStop drive startPolling and stopPolling, while
 * onResume and onPause add and remove the sensor listeners. The setContent tree picks a screen
 * from the authentication session status and a subscription verdict. MainAppContent then builds a
 * seven-tab pager in which every tab but the first needs pro, trial or override access, and nested
 * factories build the view models from the application's repositories.
 */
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
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import io.github.jan.supabase.auth.handleDeeplinks
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.jan.supabase.auth.status.SessionStatus
import android.content.IntentFilter
import android.hardware.GeomagneticField
import android.hardware.SensorEvent
import android.view.Surface
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import android.net.Uri
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.mellato.ict.africa.sharkstecsignalmonitor.ui.theme.MellatoSignalMonitorTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mellato.ict.africa.sharkstecsignalmonitor.ui.components.SettingsMenu
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.mellato.signalmonitor.data.repository.SubscriptionRepository

/**
 * The Activity is its own SensorEventListener, so onSensorChanged receives every sensor that
 * onResume registers. The heading and sensor accuracy it produces are kept in Compose float and
 * int states, which the alignment and survey pages read on each recomposition.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalFoundationApi::class)
class MainActivity : ComponentActivity(), SensorEventListener {

    // Sensors
    private lateinit var sensorManager: SensorManager
    /**
     * Each sensor field stays null when the device has no such sensor, and onResume registers only
     * the non-null ones. A step-detector event matches none of the branches in onSensorChanged. It
     * still recomputes the heading from the stored accelerometer and magnetometer vectors once
     * both have arrived.
     */
    private var stepSensor: Sensor? = null
    private var accelSensor: Sensor? = null
    private var magSensor: Sensor? = null
    private var rotationVectorSensor: Sensor? = null

    // State holders
    val metricsListState = mutableStateListOf<MutableState<Map<String, String>>>()
    /**
     * Holds the tower list that applyTowerData receives on the main dispatcher. The alignment and
     * maps pages read it, and the survey page is handed the state object itself.
     */
    val towersState = mutableStateOf<List<TowerInfo>>(emptyList())
    /**
     * Holds the last accepted position, which is null until the first fix. Both the fused client
     * and the platform listener write it. It feeds the tower lookup, the declination refresh in
     * onSensorChanged and the map and survey pages.
     */
    private val currentLocation = mutableStateOf<LatLng?>(null)

    // ViewModels
    val sessionViewModel: SurveySessionViewModel by viewModels {
        // The factory lambda runs only when the view model is first accessed. At that point it
        // casts the application and hands this Activity in as the saved-state owner, together with
        // the DAO and the repositories.
        val app = application as SignalMonitorApp
        SurveySessionViewModelFactory(this, app.database.surveyDao(), app.surveyRepository, app.antennaRepository, app.hardwareCatalogRepository)
    }
    /**
     * viewModels scopes the instance to this Activity, so the same subscription view model
     * survives configuration changes. The factory is consulted only when no instance exists yet.
     */
    val subscriptionViewModel: SubscriptionViewModel by viewModels {
        val app = application as SignalMonitorApp
        SubscriptionViewModelFactory(app.userPrefs, app.supabaseApi, app.techProfileRepository, app.authRepository, app.subscriptionRepository)
    }
    /**
     * Exposes sessionStatus and the email-confirmation state that the setContent tree switches on.
     * It is also the target of sign-out, auth-error checks and verification checks.
     */
    val authViewModel: AuthViewModel by viewModels {
        val app = application as SignalMonitorApp
        AuthViewModelFactory(app.authRepository, app.techProfileRepository, app.userPrefs)
    }
    /**
     * Only its isDarkMode flow and setDarkMode are used here. A null preference means the system
     * theme is followed.
     */
    private val settingsViewModel: SettingsViewModel by viewModels {
        val app = application as SignalMonitorApp
        SettingsViewModelFactory(app.userPrefs)
    }

    // Provider
    private lateinit var bandRulesRepository: BandRulesRepository
    /**
     * This is lazy because bandRulesRepository is lateinit and only assigned in onCreate. A first
     * access before that assignment throws, and after it the same provider is reused for metrics
     * and tower lookups.
     */
    private val signalProvider by lazy { SignalProvider(this, bandRulesRepository) }
    /**
     * This fused client is used only by updateDeviceLocation. The platform LocationManager path in
     * startLocationUpdates works without it.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    /**
     * Holds either bare TelephonyCallback objects or (TelephonyManager, PhoneStateListener) pairs.
     * A legacy listener has to be switched off through the same per-SIM manager it was registered
     * with, so that manager is kept next to it. unregisterSignalListeners tells the two kinds
     * apart by type.
     */
    private val telephonyListeners = mutableListOf<Any>()
    /**
     * This list is non-empty while the polling loop exists. startPolling returns early when it has
     * entries, so a second call does not launch a second loop.
     */
    private val pollingJobs = mutableListOf<kotlinx.coroutines.Job>()

    /**
     * Registered in onStart and removed in onStop. When a location provider is switched on or off,
     * it refreshes the banner flag and re-registers platform updates for whichever providers are
     * now enabled.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                checkLocationStatus()
                startLocationUpdates()
            }
        }
    }

    // State
    val isBandCompliant = mutableStateOf(true)
    /**
     * When false, LocationWarningBanner is shown. checkLocationStatus compares against this value
     * to decide whether a change toast is due.
     */
    val isLocationEnabled = mutableStateOf(true)
    /**
     * Set by the back handler and cleared by the dialog's cancel action. Because it is an Activity
     * field, it outlives any single composition.
     */
    private val showExitConfirmation = mutableStateOf(false)
    /**
     * onResume increments this counter each time the Activity resumes. The authenticated branch of
     * setContent holds the state object under the name refreshTrigger.
     */
    private val subscriptionRefreshTrigger = androidx.compose.runtime.mutableIntStateOf(0)
    /**
     * Supplies the cached local verdict, the network check and the resulting verdict that the
     * LaunchedEffect in setContent reads in that order.
     */
    private val subscriptionCheck = SubscriptionCheck(this)
    /**
     * This is a getter, so the preferences repository is fetched from the application at each use
     * instead of once when the Activity is constructed.
     */
    private val settingsManager get() = (application as SignalMonitorApp).userPrefs

    // Compass State
    private val deviceHeading = androidx.compose.runtime.mutableFloatStateOf(0f)
    /**
     * Starts at high accuracy and changes only when onAccuracyChanged reports for the
     * rotation-vector or magnetic sensor.
     */
    private val sensorAccuracy = androidx.compose.runtime.mutableIntStateOf(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
    /**
     * Holds the filter's running value. It is not wrapped, so it can sit slightly above 360 or
     * below 0 between events. Only the copy published to deviceHeading is normalised.
     */
    private var smoothedHeading = 0f
    /**
     * While this is true, the next computed heading is taken as-is, so the filter does not sweep
     * in from 0.
     */
    private var isFirstHeading = true
    /**
     * Magnetic declination in degrees, added to the magnetic azimuth to get true north. It is zero
     * until a location is known, and afterwards it is recomputed at most once every 30 seconds.
     */
    private var cachedDeclination: Float = 0f
    private var lastGeoFieldUpdate: Long = 0L
    /**
     * Latest accelerometer and magnetometer vectors, each three values. onSensorChanged uses them
     * only on the fallback path, when no rotation-vector sensor is registered.
     */
    private var gravity = FloatArray(3)
    private var geomagnetic = FloatArray(3)
    /**
     * Both flags must be true before getRotationMatrix is tried, so no heading is produced from a
     * half-filled pair of vectors.
     */
    private var hasGravity = false
    private var hasGeomagnetic = false
    /**
     * Makes sure the "sensors active" toast is shown at most once per Activity instance.
     */
    private var sensorLogShown = false

    /**
     * Starts as true and is replaced by checkGmsAvailability in onCreate. It is passed to
     * MapsContent.
     */
    private val isGmsAvailable = androidx.compose.runtime.mutableStateOf(true)

    // Updates the location-enabled state from the GPS and network providers, notifying on changes
    private fun checkLocationStatus() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val enabled = isGpsEnabled || isNetworkEnabled
        // A toast appears only on a transition, so repeated calls with an unchanged state stay
        // silent. For example, stored true and now false shows the paused message, while false and
        // false shows nothing.
        if (isLocationEnabled.value && !enabled) {
            Toast.makeText(this, "Location Services Disabled - Signal Data Paused", Toast.LENGTH_LONG).show()
        } else if (!isLocationEnabled.value && enabled) {
            Toast.makeText(this, "Location Services Restored", Toast.LENGTH_SHORT).show()
        }
        isLocationEnabled.value = enabled
    }

    /**
     * Reads all metrics on the IO dispatcher, then checks each reading's RAT and Band against the
     * rules for the current network country. It hands the overall verdict and the list to
     * applySignalData on the main thread. If anything throws, the exception is printed and
     * applySignalData is not called for that round.
     */
    suspend fun updateSignalData() {
        withContext(Dispatchers.IO) {
            try {
                val newList = signalProvider.getSignalMetrics()
                
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The country of the network the phone is registered on is what the band rules are
                // checked against.
                val countryIso = telephonyManager.networkCountryIso
                
                // The verdict is true only if every reading passes. An empty list leaves it true,
                // and one failing reading makes the whole batch non-compliant, because the loop
                // never resets the flag to true.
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
                    // State that Compose observes is written here on the main thread, after the IO
                    // work is done.
                    applySignalData(allCompliant, newList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Looks up towers near the current position on the IO dispatcher and publishes them on the
     * main thread. The position may still be null before the first fix, in which case the provider
     * receives null. Failures are only printed, and the previous tower list stays in place.
     */
    suspend fun updateTowerData() {
        // This runs on a background thread (Dispatchers.IO)
        withContext(Dispatchers.IO) {
            try {
                val newTowers = signalProvider.getTowerLocations(currentLocation.value)

                // To make sure the list updates on the screen, we switch to the Main thread
                withContext(Dispatchers.Main) {
                    applyTowerData(newTowers)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Activity recognition only needs a runtime grant from Android 10 on
    private fun isActivityRecognitionPermissionGranted(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    suspend fun updateDeviceLocation(): Any = withContext(Dispatchers.IO) {
        try {
            fusedLocationClient
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val newLocation = LatLng(location.latitude, location.longitude)
                        // Only replace a known position once it has moved far enough
                        if (currentLocation.value != null) {
                            // A new fix replaces the stored one only if it lies more than 0.5
                            // metres away. For example, a 0.3-metre jitter keeps the old value, so
                            // currentLocation and everything reading it stay unchanged.
                            if (calculateDistance(currentLocation.value!!, newLocation) > 0.5) {
                                currentLocation.value = newLocation
                            }
                        } else {
                            // The first fix is always accepted, since there is nothing to measure
                            // the distance from.
                            currentLocation.value = newLocation
                        }
                    }
                }
                .addOnFailureListener { it.printStackTrace() }
        } catch (e: Exception) {
            e.printStackTrace()
            Unit
        }
    }


    // Fixes from the platform's GPS and network providers (no Play services needed); a fix replaces
    // a known position under the same 0.5 m rule as updateDeviceLocation.
    private val locationListener = android.location.LocationListener { location ->
        val newLocation = LatLng(location.latitude, location.longitude)
        // The null check comes first, so the !! after it only runs when a position exists.
        if (currentLocation.value == null || calculateDistance(currentLocation.value!!, newLocation) > 0.5) {
            currentLocation.value = newLocation
        }
    }

    /**
     * Removes the listener first, so repeated calls from startPolling and each provider-change
     * broadcast never stack registrations. Then, for each provider that is currently enabled, it
     * feeds the last known fix straight into the listener and asks for updates every 5 seconds,
     * with no minimum distance, delivered on the main looper.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.removeUpdates(locationListener)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { lm.isProviderEnabled(it) }.forEach { provider ->
            try {
                // The cached fix is applied at once, so a position can exist before the first live
                // update arrives. It passes through the same 0.5-metre rule as any other fix.
                lm.getLastKnownLocation(provider)?.let { locationListener.onLocationChanged(it) }
                lm.requestLocationUpdates(provider, 5000L, 0f, locationListener, mainLooper)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    // --- TELEPHONY MANAGEMENT ---

    @SuppressLint("MissingPermission")
    fun registerSignalListeners() {
        // Registers one signal-strength listener for each active SIM, or a single one on the
        // default manager when the subscription list is empty, null or unreadable. Old listeners
        // are removed first, so calling this again replaces the set instead of adding to it.
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val sm = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // 1. Cleanup old ones
        unregisterSignalListeners()

        // Safely get the SIM list (handles null if no SIM is present)
        val activeSubs = try {
            // The subscription list can come back null, for example with no SIM inserted. Any
            // exception while reading it, such as a missing phone-state permission, is treated the
            // same as an empty list.
            sm.activeSubscriptionInfoList ?: emptyList<android.telephony.SubscriptionInfo>()
        } catch (e: Exception) {
            emptyList<android.telephony.SubscriptionInfo>()
        }

        // 2. If list is empty, default to the primary telephony manager
        if (activeSubs.isEmpty()) {
            setupListener(tm)
        } else {
            // Otherwise, loop through the SIMs
            activeSubs.forEach { subInfo ->
                val targetTm = tm.createForSubscriptionId(subInfo.subscriptionId)
                // Each SIM gets its own manager from createForSubscriptionId, so its strength
                // changes are reported separately.
                setupListener(targetTm)
            }
        }
    }

    // A changed signal strength refreshes the readings.
    private fun updateSignalLevel(ss: SignalStrength) {
        // The SignalStrength argument is not read. Every callback instead launches a fresh full
        // re-read through updateSignalData in the lifecycle scope, so several refreshes can be in
        // flight when strengths change quickly.
        lifecycleScope.launch { updateSignalData() }
    }

    // Metres between two positions.
    private fun calculateDistance(a: LatLng, b: LatLng): Double = com.google.maps.android.SphericalUtil.computeDistanceBetween(a, b)

    // Helper function to keep the code clean
    @SuppressLint("MissingPermission")
    private fun setupListener(tm: TelephonyManager) {
        // On API 31 and newer the TelephonyCallback interface is used, with callbacks delivered on
        // the main executor. Older releases use PhoneStateListener with LISTEN_SIGNAL_STRENGTHS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                override fun onSignalStrengthsChanged(ss: SignalStrength) {
                    updateSignalLevel(ss)
                }
            }
            tm.registerTelephonyCallback(mainExecutor, callback)
            // The callback is stored alone, because unregisterSignalListeners unregisters it
            // through the default TelephonyManager.
            telephonyListeners.add(callback)
        } else {
            @Suppress("DEPRECATION")
            val listener = object : android.telephony.PhoneStateListener() {
                @Suppress("DEPRECATION")
                override fun onSignalStrengthsChanged(ss: SignalStrength) {
                    updateSignalLevel(ss)
                }
            }
            tm.listen(listener, android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
            // The pair keeps the per-SIM manager, so the listener can later be switched off by
            // calling listen on that same manager.
            telephonyListeners.add(Pair(tm, listener))
        }
    }

    /**
     * Callbacks are unregistered through the default manager, and pairs are silenced with
     * LISTEN_NONE on their own manager. Errors are swallowed per entry, so one bad entry does not
     * stop the rest, and the list is always cleared at the end.
     */
    fun unregisterSignalListeners() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyListeners.forEach { listener ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listener is TelephonyCallback) {
                try { tm.unregisterTelephonyCallback(listener) } catch (e: Exception) {}
            } else if (listener is Pair<*, *>) {
                try {
                    val tmRef = listener.first as TelephonyManager
                    @Suppress("DEPRECATION")
                    val legacyListener = listener.second as android.telephony.PhoneStateListener
                    tmRef.listen(legacyListener, android.telephony.PhoneStateListener.LISTEN_NONE)
                } catch (e: Exception) {}
            }
        }
        telephonyListeners.clear()
    }

    // --- CORE POLLING ---
    private var pollingRequested = false
    /**
     * Runs only when no polling job exists. It records that polling was wanted so onStart can
     * restart it, refreshes the location flag and platform updates, and then launches the loop.
     * repeatOnLifecycle runs startPollingBlock each time the Activity reaches STARTED and cancels
     * it whenever the Activity drops below that state.
     */
    @SuppressLint("MissingPermission")
    private fun startPolling() {
        if (pollingJobs.isNotEmpty()) return
        pollingRequested = true
        checkLocationStatus()
        startLocationUpdates()
        pollingJobs.add(lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The Activity is passed in so the block can reach its update methods and state.
                startPollingBlock(this@MainActivity)
            }
        })
    }

    /**
     * Cancels the loop, removes platform location updates and drops every telephony listener. It
     * leaves pollingRequested true, so the next onStart starts everything again.
     */
    private fun stopPolling() {
        pollingJobs.forEach { it.cancel() }
        pollingJobs.clear()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        unregisterSignalListeners()
    }

    /**
     * The order of setup matters here. bandRulesRepository must be assigned before anything
     * touches signalProvider, and the permission launcher must be registered during creation,
     * because registerForActivityResult cannot be called once the Activity has started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // --- SUPABASE DEEPLINK HANDLING ---
        // Pass the launch intent to Supabase in case it carries a deep link
        (application as SignalMonitorApp).supabaseClient.handleDeeplinks(intent)
        // The result is stored in isGmsAvailable for the maps page. Location polling goes through
        // LocationManager either way.
        checkGmsAvailability()
        enableEdgeToEdge()
        // The screen stays on for as long as this window is showing.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bandRulesRepository = BandRulesRepository(this)
        // Polling starts only when every requested permission is granted. If any single one is
        // refused, camera included, the callback does nothing and no polling starts.
        val launcher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
        ) { p -> if (p.values.all { it }) startPolling() }
        launcher.launch(
            arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACTIVITY_RECOGNITION
            )
        )
        // The sensors are looked up once here. onResume decides which of them to register.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // The toast only warns the user. A missing sensor leaves its field null, and
        // onSensorChanged then never gets the data for the fallback path.
        if(accelSensor == null || magSensor == null) {
            Toast.makeText(this, "Directional sensors (Magnetometer/Accelerometer) missing from this device.", Toast.LENGTH_LONG).show()
        }
        // The Compose content: it picks the screen to show from the session status and the subscription verdict.
        setContent {
            // Collection pauses when the Activity is below STARTED, so session changes made in the
            // background show up when the Activity returns.
            val sessionStatusState = authViewModel.sessionStatus.collectAsStateWithLifecycle()
            // Subscription verdict for the signed-in device; `null` while it is still being checked.
            //   "device_locked" – show [DeviceLockedScreen]
            //   "auth_error"    – the session is no longer valid
            val subscriptionStatus = androidx.compose.runtime.remember {
                androidx.compose.runtime.mutableStateOf<String?>(null)
            }
            // A null preference means the dark or light choice follows the system setting.
            val isDarkModePreference = settingsViewModel.isDarkMode.collectAsStateWithLifecycle()

            com.mellato.ict.africa.sharkstecsignalmonitor.ui.theme.MellatoSignalMonitorTheme(
                darkTheme = isDarkModePreference.value ?: androidx.compose.foundation.isSystemInDarkTheme()
            ) {
                androidx.compose.material3.Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    // Initializing shows a spinner, Authenticated goes through the subscription
                    // gate, and every other status shows either the email-confirmation screen or
                    // the sign-in screen.
                    when (val session = sessionStatusState.value) {
                        // Session is still being restored: show a spinner.
                        is SessionStatus.Initializing -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                androidx.compose.material3.CircularProgressIndicator(
                                    color = Color.Cyan
                                )
                            }
                        }
                        is SessionStatus.Authenticated -> {
                            // This can be null if the session has no user. It is the key of the
                            // LaunchedEffect below, so signing in as another user runs the
                            // subscription check again.
                            val authedUserId = session.session.user?.id
                            val scope = androidx.compose.runtime.rememberCoroutineScope()
                            val refreshTrigger = subscriptionRefreshTrigger
                            val isSyncingProfile = androidx.compose.runtime.remember {
                                androidx.compose.runtime.mutableStateOf(true)
                            }
                            val isSyncingDataState = sessionViewModel.isSyncing.collectAsStateWithLifecycle()
                            // Runs each time the user id changes. It first resets the verdict to
                            // null, which shows the spinner. It shows the app straight away when
                            // no local verdict is cached, then runs the network check on the IO
                            // dispatcher. A non-null status from the check always wins: for
                            // example, device_locked replaces an earlier unlocked. A null status
                            // ends as unlocked.
                            androidx.compose.runtime.LaunchedEffect(authedUserId) {
                                subscriptionStatus.value = null
                                val local = subscriptionCheck.localVerdict()
                                if (local == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    subscriptionCheck.check()
                                }
                                val decision = subscriptionCheck.verdict()
                                if (decision.status != null) {
                                    subscriptionStatus.value = decision.status
                                } else if (subscriptionStatus.value == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                if (subscriptionCheck.verdict().status == null) {
                                    subscriptionStatus.value = "unlocked"
                                }
                                // This flag is set when the check finishes, but the spinner text
                                // below chooses its wording from the session view model's
                                // isSyncing flow.
                                isSyncingProfile.value = false
                            }
                            when {
                                // A null verdict means the check is still running. The text says
                                // cloud surveys are being restored while the session view model
                                // reports syncing, and that the profile is syncing otherwise.
                                subscriptionStatus.value == null -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            androidx.compose.material3.CircularProgressIndicator(
                                                color = Color.Cyan
                                            )
                                            Spacer(modifier = Modifier.height(16.dp))
                                            Text(
                                                text = if (isSyncingDataState.value) "Restoring Surveys from Cloud..."
                                                else "Syncing Profile...",
                                                color = Color.White,
                                                fontSize = 14.sp
                                            )
                                        }
                                    }
                                }
                                // The effect is keyed on Unit, so checkAuthError runs once each
                                // time this branch enters the composition. Nothing is drawn while
                                // the branch is showing.
                                subscriptionStatus.value == "auth_error" -> {
                                    androidx.compose.runtime.LaunchedEffect(Unit) {
                                        authViewModel.checkAuthError()
                                    }
                                }
                                // Both recovery actions receive the verdict state, so they can
                                // change it and leave the locked screen. Sign-out only goes
                                // through the auth view model.
                                subscriptionStatus.value == "device_locked" -> {
                                    DeviceLockedScreen(
                                        onSignOut = { authViewModel.signOut() },
                                        onClearAndReset = {
                                            signOutAndClear(
                                                scope,
                                                authedUserId,
                                                this,
                                                subscriptionStatus
                                            )
                                        },
                                        onRestartApp = {
                                            restartSession(scope, this, subscriptionStatus)
                                        }
                                    )
                                }
                                else -> MainAppContent()
                            }
                        }
                        else -> {
                            // When the user is not authenticated, the email-confirmation screen is
                            // shown after registration until it is dismissed or verification is
                            // checked. Otherwise the sign-in screen is shown.
                            if (authViewModel.showEmailConfirmation.value) {
                                EmailConfirmationScreen(
                                    email = authViewModel.registeredEmail.value,
                                    onResendEmail = { authViewModel.resendVerification() },
                                    onBackToLogin = { authViewModel.checkEmailVerificationStatus() },
                                    onDismiss = { authViewModel.showEmailConfirmation.value = false }
                                )
                            } else {
                                AuthScreen(
                                    viewModel = authViewModel
                                )
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The provider-change receiver is registered on every start and removed in onStop, so it is
     * active only while the Activity is visible.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Polling that onStop stopped starts again when the app comes back.
        if (pollingRequested) startPolling()
    }

    /**
     * Deep links that arrive while the Activity already exists come here instead of to onCreate,
     * and they go to the same Supabase handler.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (application as SignalMonitorApp).supabaseClient.handleDeeplinks(intent)
    }

    /**
     * Only a SUCCESS result counts as available. Any other code, or an exception while asking,
     * marks Play services as unavailable.
     */
    private fun checkGmsAvailability() {
        try {
            val api = GoogleApiAvailability.getInstance()
            val status = api.isGooglePlayServicesAvailable(this)
            isGmsAvailable.value = (status == ConnectionResult.SUCCESS)
        } catch (e: Exception) {
            isGmsAvailable.value = false
        }
    }

    /**
     * Sensors are registered here and dropped in onPause, so they run only in the foreground. The
     * rotation vector is preferred. The raw accelerometer and magnetometer are registered only
     * when it is missing, and onSensorChanged then combines them itself.
     */
    override fun onResume() {
        super.onResume()
        // Bumps the counter held as refreshTrigger in the authenticated branch.
        subscriptionRefreshTrigger.intValue++
        try {
            // Checks again whether the registered email has been verified, for example after the
            // user comes back from the mail app. Any exception is ignored.
            authViewModel.checkEmailVerificationStatus()
        } catch (_: Exception) { }

        stepSensor?.also {
            // The step detector uses the fastest rate, while the compass sensors use the UI rate.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
        }

        val rotationSensor = rotationVectorSensor
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            accelSensor?.also { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
            magSensor?.also { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes every sensor this Activity registered, whichever path was used.
        sensorManager.unregisterListener(this)
    }

    /**
     * Unregistering is wrapped in a try, since removing a receiver that is not registered throws.
     * Polling and sensors are stopped as well, so nothing runs while the Activity is invisible.
     */
    override fun onStop() {
        super.onStop()
        try {
            unregisterReceiver(locationReceiver)
        } catch (_: Exception) {}
        stopPolling()
        try {
            sensorManager.unregisterListener(this)
        } catch (_: Exception) {}
    }

    /**
     * Builds a rotation matrix, either straight from a rotation-vector event or from the latest
     * stored accelerometer and magnetometer vectors. It remaps the matrix for the current screen
     * rotation and turns the azimuth into a true-north heading using the cached declination. The
     * result is smoothed into deviceHeading.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        // A new matrix is made for each event, so nothing from an earlier event leaks into this
        // one.
        val rotationMatrix = FloatArray(9)
        var hasRotation = false

        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            hasRotation = true
        } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied out because the framework may reuse the event object and its
            // array after the callback returns.
            System.arraycopy(event.values, 0, gravity, 0, 3)
            hasGravity = true
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3)
            hasGeomagnetic = true
        }

        // This runs only when no rotation vector came with this event. getRotationMatrix returns
        // false when the two vectors give no usable orientation, and then the heading is not
        // updated.
        if (!hasRotation && hasGravity && hasGeomagnetic) {
            hasRotation = SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
        }

        if (hasRotation) {
            val adjustedMatrix = FloatArray(9)
            // On API 30 and newer the display comes from the Activity. Any failure falls back to
            // null, which is treated as ROTATION_0 below.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { this.display } catch (_: Exception) { null }
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }

            // The chosen axes make the azimuth follow the direction the back of the device points
            // when held upright. Each case swaps and negates axes to match the screen rotation:
            // for example, ROTATION_90 maps onto Z and minus X.
            when (display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_0 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedMatrix)
                Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, adjustedMatrix)
                Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, adjustedMatrix)
                Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, adjustedMatrix)
                else -> System.arraycopy(rotationMatrix, 0, adjustedMatrix, 0, 9)
            }

            val orientation = FloatArray(3)
            SensorManager.getOrientation(adjustedMatrix, orientation)
            // getOrientation returns the azimuth in radians from -π to π, so here it becomes
            // degrees from -180 to 180, measured from magnetic north.
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()

            val currentTime = System.currentTimeMillis()
            // lastGeoFieldUpdate stays at 0 until a position exists, so declination is computed on
            // the first event after the first fix. After that it is recomputed at most once every
            // 30 seconds.
            if (currentTime - lastGeoFieldUpdate > 30000L) { // Throttle once per 30s
                currentLocation.value?.let {
                    // Altitude is taken as 0 metres, and the model is evaluated for the current
                    // time.
                    val geomagneticField = GeomagneticField(
                        it.latitude.toFloat(),
                        it.longitude.toFloat(),
                        0f,
                        currentTime
                    )
                    cachedDeclination = geomagneticField.declination
                    lastGeoFieldUpdate = currentTime
                }
            }

            val geomagneticDeclination = cachedDeclination
            // Adding 360 before the modulo keeps the result non-negative. For example, an azimuth
            // of -170 with a declination of 5 gives (-165 + 360) % 360 = 195.
            val rawHeading = (azimuth + geomagneticDeclination + 360f) % 360f

            // The check waits for a non-zero heading before the toast, which then does not appear
            // again.
            if (!sensorLogShown && rawHeading != 0f) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Compass Sensors Active", Toast.LENGTH_SHORT).show()
                }
                sensorLogShown = true
            }

            // The first heading is taken as-is, so the display does not sweep in from 0 degrees.
            if (isFirstHeading) {
                smoothedHeading = rawHeading
                isFirstHeading = false
            } else {
                // Find shortest distance and move incrementally.
                var diff = rawHeading - smoothedHeading
                // The difference is wrapped into the range -180 to 180, so the filter turns the
                // short way. For example, from a smoothed 350 to a raw 10, the difference of -340
                // becomes +20.
                if (diff > 180) diff -= 360
                else if (diff < -180) diff += 360
                
                // Each event closes 20 percent of the gap, which acts as an exponential low-pass.
                // For example, from a smoothed 350 toward a raw 10 it moves to 354. From 359.5
                // toward a raw 5 it reaches 360.6, which is why the value is normalised below.
                smoothedHeading = (smoothedHeading + 0.2f * diff)
            }

            // Adding 360 before the modulo also handles a smoothed value down to -360. For
            // example, 360.6 becomes 0.6 and -2 becomes 358.
            deviceHeading.floatValue = (smoothedHeading + 360) % 360
        }
    }

    /**
     * Only the rotation-vector and magnetic sensors report the compass accuracy. Accelerometer
     * accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Track accuracy of the compass sensors
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR || sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            sensorAccuracy.intValue = accuracy
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping polling again is harmless after onStop, because the job list and listener list
        // are already empty and removing updates again has no effect.
        stopPolling()
        try {
            unregisterReceiver(locationReceiver)
        } catch (_: Exception) {}
        // Unregister sensor listener
        try {
            sensorManager.unregisterListener(this)
        } catch (_: Exception) {}
        // Clear image cache on app shutdown
        ImageUtils.clearCache()
    }

    /**
     * Builds a short text with the device maker and model, OS release, API level, a fixed version
     * string and the current time. It then opens the system share chooser, so the user picks the
     * app that receives it.
     */
    private fun shareDebugLog(context: android.content.Context) {
        val logText = StringBuilder()
        logText.append("Example App Debug Log\n")
        logText.append("Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n")
        logText.append("Android: ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})\n")
        logText.append("Version: 1.0 (19)\n")
        logText.append("Time: ${java.util.Date()}\n")
        
        val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_SUBJECT, "Example App Debug Log")
            putExtra(android.content.Intent.EXTRA_TEXT, logText.toString())
        }
        context.startActivity(android.content.Intent.createChooser(sendIntent, "Export Debug Log"))
    }


    /**
     * Gathers saved metrics, subscription and override flags, the user id, update state,
     * preferences and the pager state. It then hands these to MainAppContentBody inside the theme.
     * The holders are passed as State objects, so the children read them where they are used.
     */
    @Composable
    private fun MainAppContent() {
        val savedMetricsDelegate = sessionViewModel.lastMetrics.collectAsStateWithLifecycle()
        
        // Populate metricsList once saved metrics have loaded, if it is still empty
        val savedMetrics by savedMetricsDelegate
        // Seeds the live list from the saved metrics only while it is still empty. Later saved
        // emissions are ignored once polling or an earlier seed has filled it.
        LaunchedEffect(savedMetrics) {
            if (metricsListState.isEmpty() && savedMetrics.isNotEmpty()) {
                // Convert Map entries to Individual State items
                savedMetrics.forEach { metricsListState.add(mutableStateOf(it)) }
            }
        }

        // Subscription State
        val subViewModel = subscriptionViewModel
        val isProUserDelegate = subViewModel.isProUser
        val isTrialActiveDelegate = subViewModel.isTrialActive
        
        // UI Navigation State
        val showSubscriptionScreenDelegate = remember { mutableStateOf(false) }
        val showPaywallDialogDelegate = remember { mutableStateOf(false) }

        // User Info
        val app = application as SignalMonitorApp
        // remember keeps one mapped flow across recompositions. A stored null id becomes an empty
        // string, and until the preference emits, the signed-in user's id (or an empty string) is
        // shown.
        val userId = remember { app.userPrefs.userId.map { it ?: "" } }.collectAsState(initial = app.authRepository.currentUser?.id ?: "")
        val hasOverrideDelegate = app.userPrefs.hasOverride.collectAsState(initial = false)

        // Effective Pro Access (Real Pro OR Trial OR Override)
        val hasAccess = isProUserDelegate.value || isTrialActiveDelegate.value || hasOverrideDelegate.value

        // --- UPDATE STATE ---
        val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
        // remember keeps a single update manager for as long as this content stays composed.
        val updateManager = remember { AppUpdateManager(this@MainActivity) }

        // --- DARK MODE STATE ---
        val darkModePrefDelegate = (application as SignalMonitorApp).userPrefs.darkMode.collectAsState(initial = null)
        val isDarkTheme = darkModePrefDelegate.value ?: androidx.compose.foundation.isSystemInDarkTheme()

        // --- TELEMETRY STATE ---
        val showTelemetrySettingsDelegate = remember { mutableStateOf(false) }
        val showTermsDialogDelegate = remember { mutableStateOf(false) }

        // --- LOG RETENTION ---
        val logRetentionDelegate = (application as SignalMonitorApp).userPrefs.logRetentionDays.collectAsState(initial = 30)

        // Until the preferences emit, the defaults are 30 days of log retention and a step size of
        // 1.0.
        val stepSizeDelegate = (application as SignalMonitorApp).userPrefs.walkTestStepSize.collectAsState(initial = 1.0f)

        // Tab list for pager
        val tabList = listOf("GAUGE", "READINGS", "ALIGN", "MAPS", "SURVEY", "SPEED", "RAW")
        // The page count follows tabList, so the page indices match the tab order: 0 is GAUGE and
        // 3 is MAPS.
        val pagerState = androidx.compose.foundation.pager.rememberPagerState(pageCount = { tabList.size })
        val scope = rememberCoroutineScope()

        MellatoSignalMonitorTheme(darkTheme = isDarkTheme) {
            MainAppContentBody(
                updateManager, pagerState, hasAccess, scope, updateInfo, showPaywallDialogDelegate, showSubscriptionScreenDelegate,
                userId, isProUserDelegate, isDarkTheme, showTelemetrySettingsDelegate, showTermsDialogDelegate,
                logRetentionDelegate, stepSizeDelegate, tabList, isTrialActiveDelegate
            )
        }
    }

    /**
     * These helpers only read or write the value of the holder they are given.
     */
    private fun getUpdateInfo(updateInfo: MutableState<UpdateInfo?>): UpdateInfo? = updateInfo.value

    private fun setUpdateInfo(updateInfo: MutableState<UpdateInfo?>, info: UpdateInfo?) {
        updateInfo.value = info
    }

    private fun getDarkModePref(darkModePref: State<Boolean?>): Boolean? = darkModePref.value

    private fun getShowTelemetrySettings(showTelemetrySettings: MutableState<Boolean>): Boolean =
        showTelemetrySettings.value

    private fun setShowTelemetrySettings(showTelemetrySettings: MutableState<Boolean>, value: Boolean) {
        showTelemetrySettings.value = value
    }

    private fun getShowTermsDialog(showTermsDialog: MutableState<Boolean>): Boolean = showTermsDialog.value

    private fun setShowTermsDialog(showTermsDialog: MutableState<Boolean>, value: Boolean) {
        showTermsDialog.value = value
    }

    private fun getLogRetention(logRetention: State<Int>): Int = logRetention.value

    private fun getStepSize(stepSize: State<Float>): Float = stepSize.value

    private fun getShowPaywallDialog(showPaywallDialog: MutableState<Boolean>): Boolean = showPaywallDialog.value

    private fun setShowPaywallDialog(showPaywallDialog: MutableState<Boolean>, value: Boolean) {
        showPaywallDialog.value = value
    }

    private fun getShowSubscriptionScreen(showSubscriptionScreen: MutableState<Boolean>): Boolean = showSubscriptionScreen.value

    private fun setShowSubscriptionScreen(showSubscriptionScreen: MutableState<Boolean>, value: Boolean) {
        showSubscriptionScreen.value = value
    }

    private fun getUserId(userId: State<String>): String = userId.value

    private fun readProUser(isProUser: State<Boolean>): Boolean = isProUser.value

    private fun readTrialActive(isTrialActive: State<Boolean>): Boolean = isTrialActive.value

    /**
     * Arranges the update dialog, the subscription screen, the paywall, exit handling and the main
     * column. While the subscription screen is open it replaces all the rest, the back handler and
     * exit dialog included.
     */
    @Composable
    private fun MainAppContentBody(
        updateManager: AppUpdateManager,
        pagerState: PagerState,
        hasAccess: Boolean,
        scope: CoroutineScope,
        updateInfo: MutableState<UpdateInfo?>,
        showPaywallDialog: MutableState<Boolean>,
        showSubscriptionScreen: MutableState<Boolean>,
        userId: State<String>,
        isProUser: State<Boolean>,
        isDarkTheme: Boolean,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        logRetention: State<Int>,
        stepSize: State<Float>,
        tabList: List<String>,
        isTrialActive: State<Boolean>
    ) {
        // Trigger update check on launch
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the update check runs once each time this body enters the
            // composition. A null result leaves any dialog state as it was.
            val info = updateManager.checkForUpdates()
            if (info != null) {
                setUpdateInfo(updateInfo, info)
            }
        }

        // Redirect restricted users from restricted tabs to Home (index 0)
        LaunchedEffect(pagerState.currentPage, hasAccess) {
            // Reruns after every page change and whenever access changes. For example, a user
            // without access on page 3 is animated back to page 0 and sees the paywall.
            if (!hasAccess && pagerState.currentPage != 0) {
                pagerState.animateScrollToPage(0)
                setShowPaywallDialog(showPaywallDialog, true)
            }
        }

        // Update dialog
        if (getUpdateInfo(updateInfo) != null) {
            UpdateDialog(
                updateInfo = getUpdateInfo(updateInfo)!!,
                onInstall = {
                    val info = getUpdateInfo(updateInfo)!!
                    updateManager.downloadAndInstallApk(info.apkUrl) {
                        // The dialog closes only when the download callback fires, not when the
                        // user taps install.
                        setUpdateInfo(updateInfo, null) // Reset after download
                    }
                }
            )
        }

        // The subscription screen takes over the whole content, and its back action just clears
        // the flag.
        if (getShowSubscriptionScreen(showSubscriptionScreen)) {
            SubscriptionScreen(
                viewModel = subscriptionViewModel,
                userId = getUserId(userId),
                onBack = { setShowSubscriptionScreen(showSubscriptionScreen, false) }
            )
        } else {
            // Paywall Dialog
            if (getShowPaywallDialog(showPaywallDialog)) {
                PaywallDialog(
                    onDismiss = {
                        setShowPaywallDialog(showPaywallDialog, false)
                        // Bounce them back to Home if they were on a restricted tab and closed the dialog
                        if (!hasAccess && pagerState.currentPage != 0) {
                            // Closing the paywall sends a user without access back to page 0 if
                            // they are somewhere else. Animating the pager needs a coroutine,
                            // hence the launch in the passed scope.
                            scope.launch { pagerState.animateScrollToPage(0) }
                        }
                    },
                    onUpgrade = {
                        setShowPaywallDialog(showPaywallDialog, false)
                        setShowSubscriptionScreen(showSubscriptionScreen, true)
                    }
                )
            }

            // Custom Exit Confirmation Dialog
            BackHandler(enabled = true) {
                // Every back press while this branch is showing opens the exit dialog instead of
                // leaving the Activity.
                showExitConfirmation.value = true
            }

            if (showExitConfirmation.value) {
                ExitConfirmationDialog(
                    onConfirm = {
                        finish()
                    },
                    onCancel = {
                        showExitConfirmation.value = false
                    }
                )
            }

            // Main Structural UI
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                color = androidx.compose.ui.graphics.Color.Black
            ) {
                // The column receives every holder, so its dialogs and pages can read them and
                // write to them.
                mainAppContentColumn(
                    scope,
                    pagerState,
                    hasAccess,
                    isProUser,
                    isDarkTheme,
                    updateManager,
                    showTelemetrySettings,
                    showTermsDialog,
                    updateInfo,
                    showSubscriptionScreen,
                    logRetention,
                    stepSize,
                    tabList,
                    showPaywallDialog,
                    isTrialActive,
                    userId
                )
            }
        }
    }

    /**
     * Draws the top bar, the banners, the settings dialogs, the tab row and the pager. The SIM
     * toggles are read once from the business_prefs SharedPreferences and then kept in
     * rememberSaveable state, so they survive rotation. Confirming the SIM dialog writes both the
     * state and the preferences.
     */
    @OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
    @Composable
    private fun mainAppContentColumn(
        scope: CoroutineScope,
        pagerState: PagerState,
        hasAccess: Boolean,
        isProUser: State<Boolean>,
        isDarkTheme: Boolean,
        updateManager: AppUpdateManager,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        updateInfo: MutableState<UpdateInfo?>,
        showSubscriptionScreen: MutableState<Boolean>,
        logRetention: State<Int>,
        stepSize: State<Float>,
        tabList: List<String>,
        showPaywallDialog: MutableState<Boolean>,
        isTrialActive: State<Boolean>,
        userId: State<String>
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val context = LocalContext.current
            // remember keeps one SharedPreferences reference across recompositions.
            val prefs = remember { context.getSharedPreferences("business_prefs", Context.MODE_PRIVATE) }
            // The preference is read only when the state is first created. After that, the saved
            // state is the source, and confirming the dialog updates both.
            val sim1EnabledState = rememberSaveable { mutableStateOf(prefs.getBoolean("sim1_enabled", true)) }
            var sim1EnabledPref by sim1EnabledState
            val sim2EnabledState = rememberSaveable { mutableStateOf(prefs.getBoolean("sim2_enabled", true)) }
            var sim2EnabledPref by sim2EnabledState
            val showSimDialogState = rememberSaveable { mutableStateOf(false) }
            var showSimDialog by showSimDialogState
            val showCompanyDialogState = rememberSaveable { mutableStateOf(false) }
            var showCompanyDialog by showCompanyDialogState
            
            val app = application as SignalMonitorApp
            val companyName by app.userPrefs.companyName.collectAsState("")
            val techName by app.userPrefs.techName.collectAsState("")
            val trialEndsAt by app.userPrefs.trialEndsAt.collectAsState(null)
            // This reads the same preferences repository as app.userPrefs, through the context's
            // application.
            val hasOverride by (context.applicationContext as SignalMonitorApp).userPrefs.hasOverride.collectAsState(false)
            // The per-SIM gauge flags are shared between the refresh action and the pager pages,
            // so a refresh can clear and set them.
            val gaugeActiveStates = remember { mutableStateMapOf<String, Boolean>() }
            
            // Dynamic Header Title: Prefer Company Name, fallback to standard title
            val displayTitle = if (companyName.isNotEmpty()) companyName else "MELLATO MONITOR"

            // The menu lambda builds the settings menu on demand. The refresh lambda clears the
            // gauge flags and reloads everything.
            TopAppBar(
                displayTitle,
                trialEndsAt,
                isProUser.value,
                hasOverride,
                { expanded, onDismissMenu ->
                    SettingsMenuContent(
                        showSimDialogState, isDarkTheme, context, scope, updateManager,
                        showCompanyDialogState, showTelemetrySettings, showTermsDialog, updateInfo, showSubscriptionScreen, expanded, onDismissMenu
                    )
                },
                { clearGaugeStatesAndRefresh(gaugeActiveStates, scope) }
            )

            // Each banner appears only while its Activity-level flag is false.
            if (!isBandCompliant.value) {
                ComplianceBanner()
            }
            if (!isLocationEnabled.value) {
                LocationWarningBanner()
            }

            if (showSimDialog) {
                // Confirming writes both flags to the preferences and to the state. The state
                // change changes the keys of the filtered-metrics remember below, which rebuilds
                // the filtered list.
                SimSettingsDialog(
                    sim1Enabled = sim1EnabledPref,
                    sim2Enabled = sim2EnabledPref,
                    onDismiss = { showSimDialog = false },
                    onConfirm = { s1, s2 ->
                        prefs.edit().putBoolean("sim1_enabled", s1).putBoolean("sim2_enabled", s2).apply()
                        sim1EnabledPref = s1
                        sim2EnabledPref = s2
                        showSimDialog = false
                    }
                )
            }

            if (showCompanyDialog) {
                CompanyProfileDialog(
                    initialCompanyName = companyName,
                    initialTechName = techName,
                    userEmail = app.authRepository.getCurrentUser()?.email ?: "",
                    onDismiss = { showCompanyDialog = false },
                    onSave = { comp, tech ->
                        scope.launch {
                            // updateProfile suspends, so the dialog closes and the toast shows
                            // only after it returns.
                            app.authRepository.updateProfile(comp, tech)
                            showCompanyDialog = false
                            android.widget.Toast.makeText(context, "Profile updated", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }

            if (showTelemetrySettings.value) {
                TelemetrySettingsDialog(
                    currentLogRetention = logRetention.value,
                    currentStepSize = stepSize.value,
                    onDismiss = { showTelemetrySettings.value = false },
                    onSave = { newRetention, newStep ->
                        scope.launch {
                            // The two settings are saved in a coroutine, and the dialog closes
                            // right away without waiting for them.
                            settingsManager.setLogRetention(newRetention)
                            settingsManager.setWalkTestStepSize(newStep)
                        }
                        showTelemetrySettings.value = false
                    }
                )
            }

            if (showTermsDialog.value) {
                TermsAndConditionsDialog(
                    onDismiss = { showTermsDialog.value = false }
                )
            }

            // Recomputed whenever either SIM toggle changes
            val filteredMetrics = remember(sim1EnabledPref, sim2EnabledPref) { derivedStateOf { filterMetricsBySim(sim1EnabledState, sim2EnabledState)} }
            // The derivedStateOf above also reads metricsListState and each item's value inside
            // filterMetricsBySim. New readings therefore update the filtered list too, not only
            // SIM toggle changes.
            val selectedIndex = pagerState.currentPage
            ScrollableTabRow(
                selectedTabIndex = selectedIndex,
                containerColor = Color.Black,
                contentColor = Color.White,
                edgePadding = 0.dp,
                divider = {}
            ) {
                tabList.forEachIndexed { index, title ->
                    val isLocked = index != 0 && !hasAccess
                    // Every tab but index 0 is locked without access. Clicking a locked tab opens
                    // the paywall instead of scrolling, and its title is drawn grey with a lock
                    // icon.
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = {
                            if (isLocked) {
                                showPaywallDialog.value = true
                            } else {
                                scope.launch {
                                    pagerState.animateScrollToPage(index)
                                }
                            }
                        },
                        text = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = title,
                                    color = if (isLocked) Color.Gray else Color.White,
                                    fontSize = 12.sp
                                )
                                if (isLocked) {
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Icon(
                                        imageVector = Icons.Default.Lock,
                                        contentDescription = "Locked",
                                        modifier = Modifier.size(11.dp),
                                        tint = Color.Yellow
                                    )
                                }
                            }
                        }
                    )
                }
            }
            val currentSurveyId = sessionViewModel.currentSurveyId.collectAsStateWithLifecycle()

            // Swiping is off without access, and also on page 3, so horizontal drags there are not
            // taken by the pager. The tabs can still change the page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = hasAccess && pagerState.currentPage != 3
            ) { page ->
                HorizontalPagerPage(gaugeActiveStates, filteredMetrics, filteredMetrics, isProUser, isTrialActive, showPaywallDialog, userId, currentSurveyId, page)
            }
        }

    }


    /**
     * These helpers only read or write the value of the holder they are given.
     */
    private fun getSim1Enabled(sim1Enabled: MutableState<Boolean>): Boolean = sim1Enabled.value
    private fun setSim1Enabled(sim1Enabled: MutableState<Boolean>, value: Boolean) { sim1Enabled.value = value }
    private fun getSim2Enabled(sim2Enabled: MutableState<Boolean>): Boolean = sim2Enabled.value
    private fun setSim2Enabled(sim2Enabled: MutableState<Boolean>, value: Boolean) { sim2Enabled.value = value }

    private fun getShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
    private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }
    private fun getShowCompanyProfileDialog(showCompanyProfileDialog: MutableState<Boolean>): Boolean = showCompanyProfileDialog.value
    private fun setShowCompanyProfileDialog(showCompanyProfileDialog: MutableState<Boolean>, value: Boolean) { showCompanyProfileDialog.value = value }

    private fun getCompanyName(companyName: State<String>): String = companyName.value
    private fun getTechName(techName: State<String>): String = techName.value

    private fun getTrialEndsAt(trialEndsAt: State<String>): String = trialEndsAt.value
    private fun getHasOverride(hasOverride: State<Boolean>): Boolean = hasOverride.value

    /**
     * Builds the settings menu's callbacks and hands them to SettingsMenu. Most callbacks are
     * remembered with the values they capture as keys, so a new lambda is made only when those
     * values change.
     */
    @Composable
    private fun SettingsMenuContent(
        showSettings: MutableState<Boolean>,
        isDarkTheme: Boolean,
        context: Context,
        scope: CoroutineScope,
        updateManager: AppUpdateManager,
        showCompanyProfileDialog: MutableState<Boolean>,
        showTelemetrySettings: MutableState<Boolean>,
        showTermsDialog: MutableState<Boolean>,
        updateInfo: MutableState<UpdateInfo?>,
        showSubscriptionScreen: MutableState<Boolean>,
        expanded: Boolean,
        onDismiss: () -> Unit
    ) {
        // Cache lambdas to avoid recompositions
        val onShowSettings = remember(showSettings) { { setShowSettings(showSettings, true) } }
        val onShowTelemetry = remember { { setShowTelemetrySettings(showTelemetrySettings, true) } }
        // Toggles against the theme that is currently shown. For example, with no preference and
        // the system in dark mode, it stores false and the app turns light.
        val onToggleDarkMode = remember(this, isDarkTheme) { { settingsViewModel.setDarkMode(!isDarkTheme) } }
        // Copies a fixed version string to the clipboard and confirms with a toast.
        val onCopyVersion = remember(context) {
            {
                val versionInfo = "Northwind Signal Monitor v1.0"
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("App Version", versionInfo)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Version Info Copied", Toast.LENGTH_SHORT).show()
            }
        }
        val onShowTerms = remember { { setShowTermsDialog(showTermsDialog, true) } }
        // The check runs in the passed scope, so it ends when the composition that created that
        // scope leaves.
        val onCheckUpdates: () -> Unit = remember(scope, updateManager, context) {
            {
                scope.launch {
                    updateCheckWithToast(updateManager, context, updateInfo)
                }
            }
        }
        val onShareLog = remember(this, context) { { shareDebugLog(context) } }
        val onShowSubscription = remember { { setShowSubscriptionScreen(showSubscriptionScreen, true) } }
        // ACTION_SENDTO with a mailto address only matches email apps. If none is installed,
        // startActivity throws, and the toast reports it.
        val onEmailSupport = remember(context) {
            {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@northwind.example")
                    putExtra(Intent.EXTRA_SUBJECT, "Northwind Signal Monitor - Technician Support & Feedback")
                    putExtra(Intent.EXTRA_TEXT, "Hello Northwind Support,\n\n[Please describe your help request, site info, or feature request here]\n")
                }
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(context, "No email client found", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
        val onShowCompanyProfile = remember(showCompanyProfileDialog) { { setShowCompanyProfileDialog(showCompanyProfileDialog, true) } }
        // Sign-out goes through the auth view model. The session status flow then moves setContent
        // off the authenticated branch.
        val onSignOut = remember(this) { { authViewModel.signOut() } }

        SettingsMenu(
            expanded = expanded,
            onDismiss = onDismiss,
            onShowSettings = onShowSettings,
            onShowTelemetry = onShowTelemetry,
            isDarkTheme = isDarkTheme,
            onToggleDarkMode = onToggleDarkMode,
            onCopyVersion = onCopyVersion,
            onShowTerms = onShowTerms,
            onCheckForUpdates = onCheckUpdates,
            onExportDebugLog = onShareLog,
            onShowSubscription = onShowSubscription,
            onEmailSupport = onEmailSupport,
            onShowCompanyProfile = onShowCompanyProfile,
            onSignOut = onSignOut
        )
    }

    /**
     * Clears all gauge flags immediately on the caller's thread. It then runs refreshAll on the IO
     * dispatcher and sets one flag per reading's SIM_SLOT, using "0" when the slot is missing.
     * Several readings on the same slot share one entry.
     */
    private fun clearGaugeStatesAndRefresh(gaugeActiveStates: SnapshotStateMap<String, Boolean>, scope: CoroutineScope) {
        gaugeActiveStates.clear()
        scope.launch(Dispatchers.IO) {
            refreshAll(this@MainActivity)
            metricsListState.forEach { gaugeActiveStates[it.value["SIM_SLOT"] ?: "0"] = true }
        }
    }

    /**
     * Updates the two toggle states, writes both to the preferences with apply, which returns at
     * once and writes in the background, and closes the dialog.
     */
    private fun saveSimSettings(
        prefs: SharedPreferences,
        sim1Enabled: MutableState<Boolean>,
        sim2Enabled: MutableState<Boolean>,
        showSettings: MutableState<Boolean>,
        s1: Boolean,
        s2: Boolean
    ) {
        setSim1Enabled(sim1Enabled, s1)
        setSim2Enabled(sim2Enabled, s2)
        prefs.edit()
            .putBoolean("sim1_enabled", s1)
            .putBoolean("sim2_enabled", s2)
            .apply()
        setShowSettings(showSettings, false)
    }

    /**
     * Closes the dialog before the update starts, then runs updateCompanyProfile on the IO
     * dispatcher.
     */
    private fun saveCompanyProfile(
        scope: CoroutineScope,
        showCompanyProfileDialog: MutableState<Boolean>,
        authApp: SignalMonitorApp,
        context: Context,
        newCompanyName: String,
        newTechName: String
    ) {
        setShowCompanyProfileDialog(showCompanyProfileDialog, false)
        scope.launch(Dispatchers.IO) {
            updateCompanyProfile(authApp, newCompanyName, newTechName, context)
        }
    }

    /**
     * Launches both settings writes in order in one coroutine, and closes the dialog without
     * waiting for them.
     */
    private fun saveTelemetrySettings(
        scope: CoroutineScope,
        showTelemetrySettings: MutableState<Boolean>,
        days: Int,
        size: Float
    ) {
        scope.launch { settingsManager.setLogRetention(days); settingsManager.setWalkTestStepSize(size) }
        setShowTelemetrySettings(showTelemetrySettings, false)
    }

    // Keeps readings from enabled SIM slots only; a missing slot counts as slot 0,
    // any other slot is always shown.
    private fun filterMetricsBySim(
        sim1Enabled: MutableState<Boolean>,
        sim2Enabled: MutableState<Boolean>
    ): List<Map<String, String>> {
        // For example, with SIM 2 off, readings with SIM_SLOT "1" are dropped. Readings with "0",
        // a missing slot or a non-numeric slot (both treated as 0) stay as long as SIM 1 is on,
        // and readings with "2" always stay.
        return metricsListState.map { it.value }.filter { map ->
            when (map["SIM_SLOT"]?.toIntOrNull() ?: 0) {
                0 -> getSim1Enabled(sim1Enabled)
                1 -> getSim2Enabled(sim2Enabled)
                else -> true
            }
        }
    }
    private fun readFilteredMetrics(filteredMetrics: State<List<Map<String, String>>>): List<Map<String, String>> = filteredMetrics.value

    /**
     * A locked tab shows the paywall and animates to the page already shown, so the pager does not
     * move. Any other tab animates to the tab's index.
     */
    private fun handleTabClick(
        isLockedTab: Boolean,
        scope: CoroutineScope,
        showPaywallDialog: MutableState<Boolean>,
        pagerState: PagerState,
        index: Int
    ) {
        if (isLockedTab) {
            setShowPaywallDialog(showPaywallDialog, true)
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage) }
        } else {
            scope.launch { pagerState.animateScrollToPage(index) }
        }
    }

    private fun readBoosters(boosters: State<List<BoosterCatalogItemEntity>>): List<BoosterCatalogItemEntity> = boosters.value
    private fun readHardwareItems(hardwareItems: State<List<HardwareItemEntity>>): List<HardwareItemEntity> = hardwareItems.value
    /**
     * A missing survey id becomes an empty string for callers that need a non-null id.
     */
    private fun readCurrentSurveyId(currentSurveyId: State<String?>): String = currentSurveyId.value ?: ""

    /**
     * Maps a page index to its content in the same order as tabList. Pages read the tower,
     * location, heading and accuracy states directly, so each page recomposes when those states
     * change.
     */
    @Composable
    private fun PagerScope.HorizontalPagerPage(
        gaugeActiveStates: SnapshotStateMap<String, Boolean>,
        filteredMetricsState: State<List<Map<String, String>>>,
        filteredMetrics: State<List<Map<String, String>>>,
        isProUserState: State<Boolean>,
        isTrialActiveState: State<Boolean>,
        showPaywallDialog: MutableState<Boolean>,
        userId: State<String>,
        currentSurveyId: State<String?>,
        page: Int
    ) {
        sessionViewModel.boosters.collectAsStateWithLifecycle()
        // Collection follows the lifecycle, and the survey page receives the current list.
        val hardwareItems = sessionViewModel.hardwareItems.collectAsStateWithLifecycle()
        when (page) {
            0 -> MainContent(readFilteredMetrics(filteredMetrics), sessionViewModel, readProUser(isProUserState), gaugeActiveStates)
            1 -> ReadingsContent(readFilteredMetrics(filteredMetrics))
            // The alignment page gets the filtered readings, the towers, the position, the
            // true-north heading in degrees and the compass accuracy code.
            2 -> AlignmentAssistantPage(readFilteredMetrics(filteredMetrics), towersState.value, currentLocation.value, deviceHeading.floatValue, sensorAccuracy.intValue)
            3 -> MapsContent(towersState.value, currentLocation.value, readProUser(isProUserState), isGmsAvailable.value)
            // The survey page is given the state objects for the metrics and towers instead of
            // their current values, with a fixed clinometer angle of 0. Its paywall callback
            // raises the same paywall flag the tabs use.
            4 -> ProfessionalSurveyPage(
                metricsList = filteredMetricsState,
                towers = towersState,
                currentLocation = currentLocation.value,
                clinometerDegrees = 0f,
                deviceHeading = deviceHeading.floatValue,
                deviceAccuracy = sensorAccuracy.intValue,
                viewModel = sessionViewModel,
                isProUser = readProUser(isProUserState),
                isTrialActive = readTrialActive(isTrialActiveState),
                onShowPaywall = { setShowPaywallDialog(showPaywallDialog, true) },
                userId = getUserId(userId),
                hardwareItems = readHardwareItems(hardwareItems)
            )
            // The speed test receives the current survey id, or an empty string when there is
            // none.
            5 -> SpeedTestPage(filteredMetrics = readFilteredMetrics(filteredMetrics), currentSurveyId = readCurrentSurveyId(currentSurveyId))
            6 -> RawDataPage(allMetrics = readFilteredMetrics(filteredMetrics))
        }
    }

    /**
     * A saved-state factory, so SurveySessionViewModel gets a SavedStateHandle tied to this
     * Activity's registry. It ignores the key and the requested class and always builds a
     * SurveySessionViewModel, cast to the requested type.
     */
    class SurveySessionViewModelFactory(
        owner: SavedStateRegistryOwner,
        private val dao: SurveyDao,
        private val repository: SurveyRepository,
        private val antennaRepository: AntennaRepository,
        private val hardwareCatalogRepository: HardwareCatalogRepository,
        defaultArgs: Bundle? = null
    ) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
            return SurveySessionViewModel(dao, repository, antennaRepository, hardwareCatalogRepository, handle) as T
        }
    }

    /**
     * Ignores the requested class and always builds an AuthViewModel from the three dependencies
     * it holds.
     */
    class AuthViewModelFactory(private val authRepository: SupabaseAuthRepository, private val techProfileRepository: TechProfileRepository, private val userPrefs: UserPreferencesRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(authRepository, techProfileRepository, userPrefs) as T
    }

    /**
     * Ignores the requested class and always builds a SubscriptionViewModel from the five
     * dependencies it holds, cast to the requested type.
     */
    class SubscriptionViewModelFactory(
        private val repository: UserPreferencesRepository,
        private val api: SupabaseApi,
        private val techProfileRepository: TechProfileRepository,
        private val authRepository: SupabaseAuthRepository,
        private val subscriptionRepository: SubscriptionRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SubscriptionViewModel(repository, api, techProfileRepository, authRepository, subscriptionRepository) as T
    }
}
