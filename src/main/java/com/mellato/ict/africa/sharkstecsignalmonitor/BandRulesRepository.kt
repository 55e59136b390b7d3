/*
 * Loads a per-country table of operator and band rules from a bundled JSON asset once, during
 * construction, and answers lookups against it. Operator name and band lookups match a country by
 * MCC and then an operator by MNC. The band check instead matches a country by ISO code and
 * compares the band number in a label with that country's allowed list for the network generation.
 * Missing input, an unknown country or an empty list leads to allowing rather than blocking.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BandRulesRepository(private val context: Context) {
    private var countryRules: List<CountryRule> = emptyList()

    init {
        loadRulesFromAssets()
    }

    private fun loadRulesFromAssets() {
        try {
            val jsonString = context.assets.open("mcc-mnc-list.json")
                .bufferedReader().use { it.readText() }

            val type = object : TypeToken<List<CountryRule>>() {}.type
            // Gson can return null for empty JSON, hence the fallback. A read or parse failure
            // also leaves the list empty, so every lookup then finds no country.
            countryRules = Gson().fromJson(jsonString, type) ?: emptyList()

        } catch (e: Exception) {
            e.printStackTrace()
            countryRules = emptyList()
        }
    }

    fun getOperatorName(mcc: String?, mnc: String?): String? {
        if (mcc == null || mnc == null) return null

        val country = countryRules.firstOrNull { it.mcc == mcc } ?: return null

        val operator = country.operators?.firstOrNull { it.mnc == mnc }
        if (operator != null) return operator.brand

        // Reached when the country exists but has no operator list or no entry with this MNC. For
        // MCC 655 a hard-coded name table is used instead.
        return if (mcc == "655") {
            // Fallback names for South African (MCC 655) operators
            when (mnc) {
                "01" -> "Vodacom"
                "02" -> "Telkom"
                "07" -> "Cell C"
                "10" -> "MTN"
                "14" -> "MTN (FNB)"
                "19" -> "Rain"
                else -> null
            }
        } else null
    }

    fun getOperatorBands(mcc: String?, mnc: String?, rat: String?): List<String> {
        if (mcc == null || mnc == null || rat == null) return emptyList()

        val country = countryRules.firstOrNull { it.mcc == mcc } ?: return emptyList()
        val operator = country.operators?.firstOrNull { it.mnc == mnc } ?: return emptyList()

        // The value is uppercased, so "lte" or "nr" also match. Any other value gives an empty
        // list.
        return when (rat.uppercase()) {
            "4G", "LTE" -> operator.lteBands
            "5G", "NR"  -> operator.g5Bands
            else -> emptyList()
        }
    }
    fun isBandAllowed(
        countryIso: String?,
        networkType: String?,
        connectedBand: String?
    ): Boolean {
        // 1. If ANY data is null/blank, we don't have enough info to block.
        if (countryIso.isNullOrBlank() || networkType.isNullOrBlank() || connectedBand.isNullOrBlank()) {
            return true
        }

        // 2. If the country isn't in our rules, allow it.
        val countryRule = countryRules.find { it.iso.equals(countryIso, ignoreCase = true) } ?: return true

        val bandLower = connectedBand.trim().lowercase()
        val rules = countryRule.allowedBands

        return when (networkType.uppercase()) {
            "2G" -> {
                // extractDigits keeps every digit anywhere in the label, so "band 3" gives 3. A
                // label such as "b7 (2600)" concatenates to 72600.
                val num = extractDigits(bandLower)
                val allowed = rules?.g2 ?: emptyList()
                // If num is null or allowed is empty -> true (don't block on missing info)
                // If they have values -> check if it's in the list
                if (num == null || allowed.isEmpty()) true else allowed.contains(num)
            }
            "3G" -> {
                val num = extractDigits(bandLower)
                val allowed = rules?.g3 ?: emptyList()
                if (num == null || allowed.isEmpty()) true else allowed.contains(num)
            }
            "4G", "LTE" -> {
                val num = extractDigits(bandLower)
                val allowed = rules?.g4 ?: emptyList()
                if (num == null || allowed.isEmpty()) true else allowed.contains(num)
            }
            "5G", "NR" -> {
                val digits = extractDigits(bandLower)
                // No band number: don't block
                if (digits == null) return true

                // 5G rules are compared as strings such as "n78", so the number is rebuilt in that
                // form. For example, "NR n78" gives 78, which becomes "n78".
                val bandNrFormat = "n${digits}"
                val allowed = rules?.g5 ?: emptyList()
                // If list is null/empty -> true. If it exists -> check membership.
                if (allowed.isEmpty()) true
                else allowed.any { it.equals(bandNrFormat, ignoreCase = true) }
            }
            else -> true // Unknown Network Type category? Allow it.
        }
    }
    private fun extractDigits(input: String): Int? {
        val numStr = input.filter { it.isDigit() }
        // toIntOrNull returns null when the digits overflow an Int, and callers then treat the
        // label as having no band number.
        return if (numStr.isNotEmpty()) numStr.toIntOrNull() else null
    }

}
