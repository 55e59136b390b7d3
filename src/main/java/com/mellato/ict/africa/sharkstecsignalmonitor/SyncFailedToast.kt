/*
 * Shows a long toast reporting a failed sync, with the exception's message appended.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.syncFailedToast(context: Context, e: Exception) {
    // If the exception has no message, the string template prints the word null.
    Toast.makeText(context, "Sync Failed: ${e.message}", Toast.LENGTH_LONG).show()
}
