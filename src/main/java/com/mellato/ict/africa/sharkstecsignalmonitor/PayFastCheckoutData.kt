package com.mellato.ict.africa.sharkstecsignalmonitor

/** A PayFast checkout: the form fields to post to processUrl in the browser. */
data class PayFastCheckoutData(
    val processUrl: String,
    val dataMap: Map<String, String>
)
