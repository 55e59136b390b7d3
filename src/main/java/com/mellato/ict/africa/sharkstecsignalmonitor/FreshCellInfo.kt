package com.mellato.ict.africa.sharkstecsignalmonitor

import android.telephony.CellInfo
import android.telephony.TelephonyManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun SignalProvider.requestFreshCellInfo(tm: TelephonyManager) {
    // This suspends until the callback or its error fires, or the coroutine is cancelled. The
    // callback's list is dropped, and callers read tm.allCellInfo afterwards.
    suspendCancellableCoroutine<Unit> { cont ->
        tm.requestCellInfoUpdate(context.mainExecutor, object : TelephonyManager.CellInfoCallback() {
            override fun onCellInfo(cellInfo: List<CellInfo>) {
                // The check skips resuming after cancellation.
                if (cont.isActive) cont.resume(Unit)
            }
            override fun onError(errorCode: Int, detail: Throwable?) {
                if (cont.isActive) cont.resume(Unit)
            }
        })
    }
}
