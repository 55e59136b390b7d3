package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context

/**
 * Utility function to show a "profile updated" toast notification.
 */
fun showProfileUpdatedToast(context: Context) {
    // Toast.makeText needs a thread with a Looper, usually the main thread.
    android.widget.Toast.makeText(
        context,
        "Company profile & details updated successfully",
        android.widget.Toast.LENGTH_SHORT,
    ).show()
}
