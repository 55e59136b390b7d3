/*
 * Builds the signed parameter map for a hosted card checkout. createPayFastDataMap fills the
 * fields, drops blank values and passes the rest to generateSignature. generateSignature joins the
 * fields in the fixed PAYFAST_FIELD_ORDER as URL-encoded key=value pairs, appends the passphrase
 * and returns the lowercase hex MD5 of that string. Keys missing from the order list never enter
 * the hash.
 */
package com.mellato.signalmonitor.ui.checkout

import android.util.Log
import java.net.URLEncoder
import java.security.MessageDigest

object PayFastHelper {
    const val MERCHANT_ID = "YOUR_MERCHANT_ID"
    const val MERCHANT_KEY = "YOUR_MERCHANT_KEY"
    const val DEFAULT_RETURN_URL = "https://payments.example/payment-success"
    const val DEFAULT_CANCEL_URL = "https://payments.example/payment-cancel"
    const val DEFAULT_NOTIFY_URL = "https://payments.example/functions/v1/payfast-itn"
    /**
     * Read from the generated BuildConfig of the app module, so it is set per build rather than in
     * this file.
     */
    const val DEFAULT_PAYFAST_URL = com.mellato.ict.africa.sharkstecsignalmonitor.BuildConfig.PAYFAST_URL

    // Ordered list of PayFast form parameters to ensure deterministic signatures
    private val PAYFAST_FIELD_ORDER = listOf(
        "merchant_id",
        "merchant_key",
        "return_url",
        "cancel_url",
        "notify_url",
        "email_address",
        "m_payment_id",
        "amount",
        "item_name",
        "item_description",
        "custom_str1",
        "custom_str2",
        "payment_method"
    )

    /**
     * This constant is not blank, so generateSignature always appends it as the last pair.
     */
    private const val PASSPHRASE = "YOUR_PAYFAST_PASSPHRASE"

    /**
     * Builds the PayFast data parameters map with generated MD5 signature.
     */
    fun createPayFastDataMap(
        userEmail: String,
        returnUrl: String = DEFAULT_RETURN_URL,
        cancelUrl: String = DEFAULT_CANCEL_URL,
        notifyUrl: String = DEFAULT_NOTIFY_URL,
        customUserId: String = "usr_987654321",
        customPlanType: String = "pro_monthly",
        amount: String = "499.00",
        itemName: String = "Mellato Signal Monitor Pro",
        itemDescription: String = "1 Month Pro Tier Subscription"
    ): Map<String, String> {
        val rawParams = mutableMapOf<String, String>()
        rawParams["merchant_id"] = MERCHANT_ID
        rawParams["merchant_key"] = MERCHANT_KEY
        rawParams["return_url"] = returnUrl
        rawParams["cancel_url"] = cancelUrl
        rawParams["notify_url"] = notifyUrl
        rawParams["email_address"] = userEmail
        // Built from the current time in milliseconds, so two calls in the same millisecond get
        // the same id.
        rawParams["m_payment_id"] = "sub_${System.currentTimeMillis()}"
        rawParams["amount"] = amount
        rawParams["item_name"] = itemName
        rawParams["item_description"] = itemDescription
        rawParams["custom_str1"] = customUserId
        rawParams["custom_str2"] = customPlanType
        rawParams["payment_method"] = "cc"

        // Filter out any blank values
        val activeParams = rawParams.filterValues { it.isNotBlank() }

        // Generate signature over the active parameters
        val signature = generateSignature(activeParams)

        // The signature is added only after hashing, so it is never part of its own hash;
        // generateSignature would skip it anyway because it is not in the order list.
        val finalMap = activeParams.toMutableMap()
        finalMap["signature"] = signature
        return finalMap
    }

    /**
     * Generates the MD5 checkout hash signature from the ordered, URL-encoded parameters.
     */
    fun generateSignature(params: Map<String, String>): String {
        val stringBuilder = StringBuilder()

        // Walking the fixed list rather than the map makes the string independent of the caller's
        // map order.
        for (key in PAYFAST_FIELD_ORDER) {
            val value = params[key]
            if (!value.isNullOrBlank()) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append("&")
                }
                val encodedKey = urlEncode(key)
                // The value is trimmed before encoding, so " 499.00 " is hashed as "499.00" even
                // if the map keeps the spaces.
                val encodedVal = urlEncode(value.trim())
                stringBuilder.append("$encodedKey=$encodedVal")
            }
        }

        // Append passphrase if configured
        if (PASSPHRASE.isNotBlank()) {
            // Without the separator the passphrase would run into the last value, for example
            // "amount=499.00&passphrase=…".
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append("&")
            }
            stringBuilder.append("passphrase=")
                .append(urlEncode(PASSPHRASE.trim()))
        }

        val rawStringToHash = stringBuilder.toString()
        // The regex masks the passphrase value with asterisks before logging.
        android.util.Log.d("PayFastDebug", "Raw String to Hash: " + rawStringToHash.replace(Regex("passphrase=[^&]*"), "passphrase=***"))
        return md5(rawStringToHash)
    }

    /**
     * URL encodes parameter keys and values (e.g. space to '+').
     */
    fun urlEncode(value: String): String {
        // Form encoding: "a b@c" becomes "a+b%40c".
        return URLEncoder.encode(value.trim(), "UTF-8")
    }

    /**
     * Internal helper to compute MD5 hex digests.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
