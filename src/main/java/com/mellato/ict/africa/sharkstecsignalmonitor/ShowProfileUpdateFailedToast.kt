package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context

/**
 * Utility function to show a "profile update failed" toast notification.
 * @param context the Android [Context] used to display the toast.
 * @param e the exception that caused the failure.
 */
fun showProfileUpdateFailedToast(context: Context, e: Exception) {
    // e.message can be null, in which case the text ends with the literal "null".
    android.widget.Toast.makeText(
        context,
        "Failed to update: ${e.message}",
        android.widget.Toast.LENGTH_SHORT,
    ).show()
}
