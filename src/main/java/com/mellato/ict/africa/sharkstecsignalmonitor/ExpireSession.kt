/*
 * Signs the user out and shows a long toast prompting a fresh login.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.widget.Toast

fun MainActivity.expireSession() {
    authViewModel.signOut()
    Toast.makeText(this, "Session Expired. Please login again.", Toast.LENGTH_LONG).show()
}
