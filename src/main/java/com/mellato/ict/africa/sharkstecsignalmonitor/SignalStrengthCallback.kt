/*
 * Registers as a TelephonyCallback signal-strength listener, and onSignalStrengthsChanged receives
 * each new SignalStrength reading.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.telephony.SignalStrength
import android.telephony.TelephonyCallback

class SignalStrengthCallback : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {}
}
