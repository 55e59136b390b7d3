/*
 * Legacy PhoneStateListener form of the signal-strength listener, with the deprecation warnings
 * for the old API suppressed.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.telephony.PhoneStateListener
import android.telephony.SignalStrength

@Suppress("DEPRECATION")
class SignalStrengthListener : PhoneStateListener() {
    @Deprecated("Deprecated in Java")
    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {}
}
