/*
 * Shows a short toast telling the user the draft was synced to the cloud.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.draftSyncedToast(context: Context) {
    Toast.makeText(context, "Draft Synced to Cloud", Toast.LENGTH_SHORT).show()
}
