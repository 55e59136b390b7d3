/*
 * Shows a short toast telling the user that their progress was saved locally.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.progressSavedToast(context: Context) {
    Toast.makeText(context, "Progress Saved Locally", Toast.LENGTH_SHORT).show()
}
