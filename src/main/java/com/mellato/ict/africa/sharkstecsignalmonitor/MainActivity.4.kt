package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Build
import android.view.Surface
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import io.github.jan.supabase.auth.handleDeeplinks

class MainActivity : ComponentActivity(), SensorEventListener {
    private val currentLocation = mutableStateOf<LatLng?>(null)
    private val subscriptionRefreshTrigger = mutableIntStateOf(0)
    // Sensor Variables for Compass/Bearing
    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    private var rotationVectorSensor: Sensor? = null
    private var accelSensor: Sensor? = null
    private var magSensor: Sensor? = null
    private val deviceHeading = mutableFloatStateOf(0f)
    /**
     * Stays unreliable until the first accuracy callback.
     */
    private val sensorAccuracy = mutableIntStateOf(SensorManager.SENSOR_STATUS_UNRELIABLE)
    private var smoothedHeading = 0f
    private var isFirstHeading = true
    private val isGmsAvailable = mutableStateOf(true)

    /**
     * Any change to location providers restarts location updates.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Trigger a refresh or UI update when location provider changes
            startLocationUpdates()
        }
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val supabase = (application as SignalMonitorApp).supabaseClient
        // When no client exists, the deep link is ignored.
        supabase?.handleDeeplinks(intent)
    }

    private fun checkGmsAvailability() {
        try {
            val api = GoogleApiAvailability.getInstance()
            val status = api.isGooglePlayServicesAvailable(this)
            // Any result other than SUCCESS, or any exception, marks Play services as unavailable.
            isGmsAvailable.value = (status == ConnectionResult.SUCCESS)
        } catch (e: Exception) {
            isGmsAvailable.value = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume so that anything observing it refreshes.
        subscriptionRefreshTrigger.intValue++
        try {
            authViewModel.checkEmailVerificationStatus()
        } catch (_: Exception) { }

        stepSensor?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
        }

        // The rotation vector is preferred. The accelerometer and magnetometer are registered only
        // when it is absent.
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
        // Unregistering without a sensor removes every sensor this listener holds, including the
        // step sensor.
        sensorManager.unregisterListener(this)
    }

    override fun onStop() {
        super.onStop()
        try {
            // unregisterReceiver throws if the receiver is not registered, and both onStop and
            // onDestroy unregister it.
            unregisterReceiver(locationReceiver)
        } catch (_: Exception) {}
        stopPolling()
        try {
            sensorManager.unregisterListener(this)
        } catch (_: Exception) {}
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        val rotationMatrix = FloatArray(9)
        var hasRotation = false

        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            hasRotation = true
        } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3)
            hasGravity = true
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3)
            hasGeomagnetic = true
        }

        // The accelerometer and magnetometer fallback needs at least one reading from each. If
        // getRotationMatrix returns false, this event leaves the heading unchanged.
        if (!hasRotation && hasGravity && hasGeomagnetic) {
            hasRotation = SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
        }

        if (hasRotation) {
            val adjustedMatrix = FloatArray(9)
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { this.display } catch (_: Exception) { null }
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }

            // Remaps the axes to the current screen rotation so the heading follows the way the
            // screen faces. A missing display counts as ROTATION_0.
            when (display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_0 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedMatrix)
                Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, adjustedMatrix)
                Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, adjustedMatrix)
                Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, adjustedMatrix)
                else -> System.arraycopy(rotationMatrix, 0, adjustedMatrix, 0, 9)
            }

            val orientation = FloatArray(3)
            SensorManager.getOrientation(adjustedMatrix, orientation)
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()

            val currentTime = System.currentTimeMillis()
            // Declination is recomputed at most every 30 s, and only once a location is known, at
            // altitude 0. Until then it stays 0, so the heading is magnetic rather than true.
            if (currentTime - lastGeoFieldUpdate > 30000L) { // Throttle once per 30s
                currentLocation.value?.let {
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
            // The azimuth from getOrientation is in -180..180, so 360 is added before the modulo
            // to keep the result non-negative. Example: azimuth -170 with declination 5 gives
            // (-165 + 360) % 360 = 195.
            val rawHeading = (azimuth + geomagneticDeclination + 360f) % 360f

            // Shown at most once. A reading of exactly 0 does not trigger it.
            if (!sensorLogShown && rawHeading != 0f) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Compass Sensors Active", Toast.LENGTH_SHORT).show()
                }
                sensorLogShown = true
            }

            if (isFirstHeading) {
                smoothedHeading = rawHeading
                isFirstHeading = false
            } else {
                // Find shortest distance and move incrementally.
                var diff = rawHeading - smoothedHeading
                // Wraps the difference into -180..180 so smoothing takes the shorter arc across
                // north instead of sweeping through 180.
                if (diff > 180) diff -= 360
                else if (diff < -180) diff += 360
                
                // Moves 20% of the way toward the new reading on each event. Example: smoothed
                // 350, raw 10 gives diff -340, wrapped to +20, so smoothed becomes 354. The result
                // may leave the 0..360 range, so it is wrapped below.
                smoothedHeading = (smoothedHeading + 0.2f * diff)
            }

            deviceHeading.floatValue = (smoothedHeading + 360) % 360
        }
    }

    private var gravity = FloatArray(3)
    private var geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private var sensorLogShown = false
    private var cachedDeclination = 0f
    private var lastGeoFieldUpdate = 0L

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Track accuracy of the compass sensors
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR || sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            sensorAccuracy.intValue = accuracy
        }
    }

    override fun onDestroy() {
        super.onDestroy()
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
        // The chooser lets the user pick the app that receives the plain-text log.
        context.startActivity(android.content.Intent.createChooser(sendIntent, "Export Debug Log"))
    }

}
