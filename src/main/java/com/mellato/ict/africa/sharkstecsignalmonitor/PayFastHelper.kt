/*
 * Builds the form fields for a subscription payment request and signs them. createPayFastDataMap
 * fills a map with merchant credentials, redirect URLs, buyer details, a formatted price and
 * subscription settings, drops blank values, and passes the rest to generateSignature. That method
 * joins the listed fields in a fixed order as URL-encoded key=value pairs, appends the passphrase
 * and hashes the result with md5. The hash is then stored in the map under "signature".
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

object PayFastHelper {

    const val MERCHANT_ID = "YOUR_MERCHANT_ID"
    const val MERCHANT_KEY = "YOUR_MERCHANT_KEY"
    /**
     * The passphrase only enters the signed string and is never placed in the returned map.
     */
    private const val PASSPHRASE = "YOUR_PASSPHRASE"

    // Fixed field order used when building the signature string
    private val PAYFAST_FIELD_ORDER = listOf(
        "merchant_id",
        "merchant_key",
        "return_url",
        "cancel_url",
        "notify_url",
        "name_first",
        "name_last",
        "email_address",
        "m_payment_id",
        "amount",
        "item_name",
        "item_description",
        "payment_method",
        "subscription_type",
        "billing_date",
        "recurring_amount",
        "frequency",
        "cycles",
        "custom_str1",
        "custom_str2"
    )

    /**
     * Returns only the non-blank fields plus "signature"; with the defaults, name_first, name_last
     * and both custom strings are blank and are left out.
     */
    fun createPayFastDataMap(
        userEmail: String,
        userFirstName: String = "",
        userLastName: String = "",
        returnUrl: String = "https://www.shop.example/success",
        cancelUrl: String = "https://www.shop.example/cancel",
        notifyUrl: String = "https://functions.example/functions/v1/payfast-itn",
        isAnnual: Boolean = false,
        amount: Double = 15.0,
        customStr1: String = "",
        customStr2: String = ""
    ): Map<String, String> {
        // Locale.US keeps a dot as the decimal separator, and the result always has two decimals:
        // 15.0 becomes "15.00" and 9.999 becomes "10.00".
        val formattedAmount = String.format(Locale.US, "%.2f", amount)
        val itemName = if (isAnnual) "Acme Signal Monitor Pro (Annual Test)" else "Acme Signal Monitor Pro (Monthly Test)"
        val itemDescription = if (isAnnual) "12 Months Pro Tier Testing Subscription" else "1 Month Pro Tier Testing Subscription"
        // isAnnual changes only the item texts and this frequency code; the amount is not scaled.
        val frequency = if (isAnnual) "6" else "3"

        val rawParams = mutableMapOf<String, String>()
        
        // 1. Standard parameters
        rawParams["merchant_id"] = MERCHANT_ID
        rawParams["merchant_key"] = MERCHANT_KEY
        rawParams["return_url"] = returnUrl
        rawParams["cancel_url"] = cancelUrl
        rawParams["notify_url"] = notifyUrl
        rawParams["name_first"] = userFirstName
        rawParams["name_last"] = userLastName
        rawParams["email_address"] = userEmail
        // The id is built from the current time in milliseconds, so two calls in the same
        // millisecond get the same id.
        rawParams["m_payment_id"] = "sub_${System.currentTimeMillis()}"
        rawParams["amount"] = formattedAmount
        rawParams["item_name"] = itemName
        rawParams["item_description"] = itemDescription
        rawParams["payment_method"] = "cc"

        // 2. Subscription-specific fields
        rawParams["subscription_type"] = "1"
        // The recurring charge is always equal to the initial amount.
        rawParams["recurring_amount"] = formattedAmount // Recurring price
        rawParams["frequency"] = frequency
        rawParams["cycles"] = "0"

        // 3. PayFast custom strings
        rawParams["custom_str1"] = customStr1
        rawParams["custom_str2"] = customStr2

        // 4. Remove blank values before creating the signature
        val activeParams = rawParams.filterValues { it.isNotBlank() }

        // 5. Generate the MD5 signature
        val signature = generateSignature(activeParams)

        // 6. Append the generated signature to the map payload
        val finalMap = activeParams.toMutableMap()
        // The signature is added after signing, so it never covers itself; generateSignature would
        // skip it anyway because it is not in the field order.
        finalMap["signature"] = signature

        return finalMap
    }

    /**
     * Generates the MD5 signature string for a given parameter map.
     * Fields are taken in a fixed order and URL encoded.
     */
    fun generateSignature(params: Map<String, String>): String {
        val stringBuilder = StringBuilder()
        
        // Populate string buffer in fixed field order
        for (key in PAYFAST_FIELD_ORDER) {
            // Keys missing from params or absent from PAYFAST_FIELD_ORDER never reach the string,
            // and the order comes from the list, not from the map.
            val value = params[key]
            if (!value.isNullOrBlank()) {
                // An ampersand goes only between pairs, so the string never starts with one.
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append("&")
                }
                val encodedKey = URLEncoder.encode(key, "UTF-8")
                // Values are trimmed before encoding, and URLEncoder turns spaces into "+", so
                // "Pro Tier" becomes "Pro+Tier".
                val encodedVal = URLEncoder.encode(value.trim(), "UTF-8")
                stringBuilder.append("$encodedKey=$encodedVal")
            }
        }

        // Append passphrase if it exists
        if (PASSPHRASE.isNotBlank()) {
            // The passphrase always comes last, after all the ordered fields.
            stringBuilder.append("&passphrase=${URLEncoder.encode(PASSPHRASE.trim(), "UTF-8")}")
        }

        return md5(stringBuilder.toString())
    }

    /**
     * URL encodes a trimmed string using UTF-8.
     * Converts Java's standard `+` space encoding to `%20` percent-encoded spaces.
     */
    fun urlEncode(value: String): String {
        // Unlike generateSignature, this method writes spaces as "%20", so " a b " becomes
        // "a%20b".
        return java.net.URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters; a
        // negative byte prints as its unsigned value, so -1 becomes "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
