/*
 * Finds the subscription id for a SIM slot and returns an OkHttp client whose sockets and DNS
 * lookups go through that subscription's cellular network. requestSimNetwork registers a network
 * request; when the network becomes available, it binds the whole process to it, waits 1500 ms,
 * then resumes with the client and the callback. Failure paths resume with null instead. A
 * successful caller must later pass the returned callback to releaseNetworkBinding, which clears
 * the process binding and unregisters the callback.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TelephonyNetworkSpecifier
import android.os.Build
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.app.ActivityCompat
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Dns
import okhttp3.OkHttpClient

class DualSimNetworkHelper(private val context: Context) {

    /**
     * Both system services are looked up once per helper and shared by every method below.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

    /**
     * Returns null in two cases: READ_PHONE_STATE is not granted, or no active subscription sits
     * in the given slot (for example, slot 1 on a single-SIM phone). The permission is checked
     * first because reading the active subscription list requires it.
     */
    fun getSubscriptionIdForSlot(slotIndex: Int): Int? {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        return subscriptionManager.activeSubscriptionInfoList?.find { it.simSlotIndex == slotIndex }?.subscriptionId
    }

    /**
     * Requests the cellular network of the given subscription, binds the process to it and
     * returns an OkHttpClient locked to that network together with its callback, or null on failure.
     */
    suspend fun requestSimNetwork(subscriptionId: Int): Pair<OkHttpClient, ConnectivityManager.NetworkCallback>? = suspendCancellableCoroutine { cont ->
        Log.d("DualSimHelper", "--- START BINDING SEQUENCE for SubID: $subscriptionId ---")
        
        // Flag shared by every resume path. Each path checks it and sets it before resuming, so
        // later paths skip their own resume.
        var isResumed = false
        
        // Asks for a cellular, internet-capable, unrestricted network; the specifier set below
        // narrows the request to one subscription.
        val networkRequestBuilder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

        try {
            // From Android R the typed TelephonyNetworkSpecifier is used; older releases take the
            // subscription id as a string specifier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val specifier = TelephonyNetworkSpecifier.Builder()
                    .setSubscriptionId(subscriptionId)
                    .build()
                networkRequestBuilder.setNetworkSpecifier(specifier)
            } else {
                @Suppress("DEPRECATION")
                networkRequestBuilder.setNetworkSpecifier(subscriptionId.toString())
            }
        } catch (e: Exception) {
            Log.e("DualSimHelper", "Error setting network specifier", e)
            if (!isResumed) {
                isResumed = true
                cont.resume(null)
            }
            // No callback has been registered yet, so this null result is the only resume for this
            // call.
            return@suspendCancellableCoroutine
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Keeps a reference to the callback object, because inside the coroutine lambda below
            // `this` is the CoroutineScope, not the callback.
            val thisCallback = this

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.i("DualSimHelper", "Step 1: Network radio is ON for SubID: $subscriptionId. Forcing process binding...")
                
                // Binding happens at once, but the client is built only after the delay. The flag
                // is checked again after the delay, because onUnavailable may have resumed in the
                // meantime.
                if (!isResumed) {
                    try {
                        // CRITICAL: Bind the process to this network to force all traffic over it
                        connectivityManager.bindProcessToNetwork(network)
                        
                        // The wait runs on the IO dispatcher, so the callback thread returns right
                        // away.
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(1500) // Binding period before the client is built
                            
                            Log.i("DualSimHelper", "Step 3: Binding period finished. Creating client for SubID: $subscriptionId")
                            if (!isResumed) {
                                isResumed = true
                                try {
                                    // Sockets come from network.socketFactory and names resolve
                                    // through network.getAllByName, so connections and DNS both
                                    // use this network directly. Timeouts are 10 s to connect and
                                    // 15 s to read or write.
                                    val client = OkHttpClient.Builder()
                                        .socketFactory(network.socketFactory)
                                        .dns(object : Dns {
                                            override fun lookup(hostname: String): List<InetAddress> {
                                                return network.getAllByName(hostname).toList()
                                            }
                                        })
                                        .connectTimeout(10, TimeUnit.SECONDS)
                                        .readTimeout(15, TimeUnit.SECONDS)
                                        .writeTimeout(15, TimeUnit.SECONDS)
                                        .retryOnConnectionFailure(true)
                                        .build()
                                    
                                    // The callback is returned with the client so the caller can
                                    // hand it to releaseNetworkBinding later.
                                    cont.resume(Pair(client, thisCallback)) 
                                } catch (e: Exception) {
                                    Log.e("DualSimHelper", "Error creating locked client", e)
                                    // Clears the binding made above so app traffic returns to the
                                    // default network before resuming with null.
                                    connectivityManager.bindProcessToNetwork(null)
                                    cont.resume(null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("DualSimHelper", "Failed to bind process to network", e)
                        if (!isResumed) {
                            isResumed = true
                            cont.resume(null)
                        }
                    }
                }
            }

            // Only logs whether the network is validated; it does not change the result.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, caps)
                val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.d("DualSimHelper", "Capability update for SubID: $subscriptionId -> Validated: $isValidated")
            }

            // Called when the 15000 ms timeout given to requestNetwork expires with no matching
            // network; the caller then gets null.
            override fun onUnavailable() {
                super.onUnavailable()
                Log.w("DualSimHelper", "Step X: Network request timed out or unavailable for SubID: $subscriptionId")
                if (!isResumed) {
                    isResumed = true
                    cont.resume(null)
                }
            }

            // Only logs; a loss after the client has been returned is not reported to the caller.
            override fun onLost(network: Network) {
                super.onLost(network)
                Log.w("DualSimHelper", "Step X: Network connection lost for SubID: $subscriptionId")
            }
        }

        // Undoes both the process binding and the callback registration if the awaiting coroutine
        // is cancelled; any exception from either call is ignored.
        cont.invokeOnCancellation {
            Log.d("DualSimHelper", "Binding sequence cancelled for SubID: $subscriptionId")
            try {
                connectivityManager.bindProcessToNetwork(null)
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: Exception) {}
        }

        try {
            // The timeout is in milliseconds. Registering here is what later triggers onAvailable
            // or onUnavailable.
            connectivityManager.requestNetwork(networkRequestBuilder.build(), callback, 15000)
        } catch (e: Exception) {
            Log.e("DualSimHelper", "Initial requestNetwork call failed", e)
            if (!isResumed) {
                isResumed = true
                cont.resume(null)
            }
        }
    }

    /**
     * Takes the callback returned by requestSimNetwork. The binding is cleared first, then the
     * callback is unregistered; exceptions are swallowed, so a repeated call returns quietly.
     */
    fun releaseNetworkBinding(callback: ConnectivityManager.NetworkCallback) {
        try {
            Log.i("DualSimHelper", "--- RELEASING SIM BINDING and restoring system defaults ---")
            // Unbind process so global app traffic returns to the system default network
            connectivityManager.bindProcessToNetwork(null)
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: Exception) {}
    }
}
