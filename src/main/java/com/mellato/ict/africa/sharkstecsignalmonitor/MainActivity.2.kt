package com.mellato.ict.africa.sharkstecsignalmonitor

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import io.github.jan.supabase.auth.handleDeeplinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity(), SensorEventListener {

    private suspend fun updateTowerData() {
        // This runs on a background thread (Dispatchers.IO)
        withContext(Dispatchers.IO) {
            try {
                val provider = getSignalProvider()
                // currentLocation.value may still be null here if no fix has arrived yet.
                val newTowers = provider.getTowerLocations(currentLocation.value)

                // To make sure the list updates on the screen, we switch to the Main thread
                withContext(Dispatchers.Main) {
                    updateTowerDataOnMain(newTowers = newTowers)
                }
            } catch (e: Exception) {
                // On failure the tower list on screen is left as it was.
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
            getFusedLocationClient()
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val newLocation = LatLng(location.latitude, location.longitude)
                        // Only replace a known position once it has moved far enough
                        if (currentLocation.value != null) {
                            // Movement below the 0.5 threshold from calculateDistance keeps the
                            // old position, so small jitter between fixes never replaces
                            // currentLocation or recomposes readers.
                            if (calculateDistance(currentLocation.value!!, newLocation) > 0.5) {
                                currentLocation.value = newLocation
                            }
                        } else {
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

    // --- SENSOR STATE ---
    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    private var accelSensor: Sensor? = null
    private var magSensor: Sensor? = null // MAGNETOMETER
    private var rotationVectorSensor: Sensor? = null


    /**
     * Stays null until the first non-null fix, so readers must handle the no-location case.
     */
    private val currentLocation = mutableStateOf<LatLng?>(null)


    // --- TELEPHONY MANAGEMENT ---
    private val telephonyListeners = mutableListOf<Any>()

    @SuppressLint("MissingPermission")
    fun registerSignalListeners() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val sm = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // 1. Cleanup old ones
        unregisterSignalListeners()

        // Safely get the SIM list (handles null if no SIM is present)
        val activeSubs = try {
            // A missing READ_PHONE_STATE grant can throw here. Both that and a null list fall back
            // to the default manager below.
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
                setupListener(targetTm)
            }
        }
    }

    // Helper function to keep the code clean
    @SuppressLint("MissingPermission")
    private fun setupListener(tm: TelephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                override fun onSignalStrengthsChanged(ss: SignalStrength) {
                    updateSignalLevel(ss)
                }
            }
            // mainExecutor delivers callbacks on the main thread, so updateSignalLevel always runs
            // there on this path.
            tm.registerTelephonyCallback(mainExecutor, callback)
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
            // The legacy listener is stored with its own manager because it must be switched off
            // through the same per-SIM instance it was registered on.
            telephonyListeners.add(Pair(tm, listener))
        }
    }

    fun unregisterSignalListeners() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyListeners.forEach { listener ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listener is TelephonyCallback) {
                try { tm.unregisterTelephonyCallback(listener) } catch (e: Exception) {}
            } else if (listener is Pair<*, *>) {
                try {
                    // A failed cast or unregister skips only that entry; the list is still cleared
                    // below.
                    val tmRef = listener.first as TelephonyManager
                    @Suppress("DEPRECATION")
                    val legacyListener = listener.second as android.telephony.PhoneStateListener
                    tmRef.listen(legacyListener, android.telephony.PhoneStateListener.LISTEN_NONE)
                } catch (e: Exception) {}
            }
        }
        // Clearing leaves an empty list, so the next registerSignalListeners starts fresh.
        telephonyListeners.clear()
    }

    // --- CORE POLLING ---
    private val pollingJobs = mutableListOf<Job>()
    @SuppressLint("MissingPermission")
    private fun startPolling() {
        // pollingJobs holds at most one job; a second permission result or call is ignored while
        // polling runs.
        if (pollingJobs.isNotEmpty()) return
        checkLocationStatus()
        pollingJobs.add(lifecycleScope.launch {
            // The loop is cancelled when the activity drops below STARTED and relaunched when it
            // returns, so it only polls while visible.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                startPollingLoop()
            }
        })
    }

    /**
     * Clearing the list lets startPolling run again later.
     */
    private fun stopPolling() {
        pollingJobs.forEach { it.cancel() }
        pollingJobs.clear()
        unregisterSignalListeners()
    }

    private var bandRulesRepository: BandRulesRepository? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // --- SUPABASE DEEPLINK HANDLING ---
        // Pass the launch intent to Supabase in case it carries a deep link
        (application as SignalMonitorApp).supabaseClient?.handleDeeplinks(intent)
        checkGmsAvailability()
        enableEdgeToEdge()
        // The screen stays on for the whole time this activity is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bandRulesRepository = BandRulesRepository(this)
        // The launcher is registered in onCreate, before the activity is STARTED, as the result
        // API requires.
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
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // Only accelerometer and magnetometer trigger a warning; step and rotation-vector sensors
        // may also be null without notice.
        if(accelSensor == null || magSensor == null) {
            Toast.makeText(this, "Directional sensors (Magnetometer/Accelerometer) missing from this device.", Toast.LENGTH_LONG).show()
        }
        setContent {
            // remember has no keys, so the theme is read once per composition; a changed
            // preference shows only after the content is recreated.
            val theme = remember {
                getSharedPreferences(
                    "FeedbackPrefs",
                    Context.MODE_PRIVATE
                ).getString("app_theme", "classic")
            }
            // Define colors based on your choice
            val textColor = when (theme) {
                "pristine" -> Color.Black
                "slate" -> Color(0xFFE0E0E0)
                else -> Color.White
            }
            SignalMonitorTheme(themeName = theme ?: "classic") {
                val sharedPrefs = getSharedPreferences("FeedbackPrefs", Context.MODE_PRIVATE)
                // The dialog opens on every launch until "feedback_shown" is true. Dismissing it
                // here only hides it for this composition.
                var showThanksDialog by remember {
                    mutableStateOf(
                        !sharedPrefs.getBoolean(
                            "feedback_shown",
                            false
                        )
                    )
                }

                SheetsFeedbackDialog(
                    isOpen = showThanksDialog,
                    onDismiss = { showThanksDialog = false },
                    onFeedbackSubmitted = {
                        showThanksDialog = false
                    }
                )
                val navController = rememberNavController()

                CompositionLocalProvider(
                    LocalContentColor provides textColor
                ) {
                    NavHost(
                        navController = navController,
                        startDestination = "main",
                        enterTransition = {
                            fadeIn(
                                animationSpec = tween(300)
                            ) + slideInHorizontally(
                                animationSpec = tween(300),
                                initialOffsetX = { 50 }
                            )
                        },
                        exitTransition = {
                            fadeOut(
                                animationSpec = tween(300)
                            )
                        },
                        popEnterTransition = {
                            fadeIn(
                                animationSpec = tween(300)
                            ) + slideInHorizontally(
                                animationSpec = tween(300),
                                initialOffsetX = { -50 }
                            )
                        },
                        popExitTransition = {
                            fadeOut(
                                animationSpec = tween(300)
                            ) + slideOutHorizontally(
                                animationSpec = tween(300),
                                targetOffsetX = { 50 }
                            )
                        }
                    ) {
                        // This route overrides the NavHost defaults with vertical slides of 50 px
                        // combined with fades.
                        composable(
                            "main",
                            enterTransition = {
                                fadeIn(
                                    animationSpec = tween(300)
                                ) + slideInVertically(
                                    animationSpec = tween(300),
                                    initialOffsetY = { 50 }
                                )
                            },
                            exitTransition = {
                                slideOutVertically(
                                    animationSpec = tween(300),
                                    targetOffsetY = { 50 }
                                ) + fadeOut(
                                    animationSpec = tween(300)
                                )
                            },
                            popEnterTransition = {
                                fadeIn(
                                    animationSpec = tween(300)
                                ) + slideInVertically(
                                    animationSpec = tween(300),
                                    initialOffsetY = { 50 }
                                )
                            },
                            popExitTransition = {
                                slideOutVertically(
                                    animationSpec = tween(300),
                                    targetOffsetY = { 50 }
                                ) + fadeOut(
                                    animationSpec = tween(300)
                                )
                            }
                        ) {
                            SignalMonitorScreen(
                                rawGnss = satelliteList,
                                onRequestPermissions = {});
                        }
                    }
                }
            }
        }
    }
}
