/*
 * Fetches antennas from the Supabase antennas table on the IO dispatcher, optionally filtered, and
 * decodes the rows into Antenna objects.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AntennaRepository(private val supabase: SupabaseClient) {

    suspend fun getAntennas(category: String? = null, frequencyBand: String? = null): List<Antenna> = withContext(Dispatchers.IO) {
        try {
            supabase.from("antennas").select {
                filter {
                    // A null argument adds no condition on its column, so with both null no filter
                    // is applied.
                    if (category != null) {
                        eq("category", category)
                    }
                    // For example, "2.4" becomes the pattern %2.4%, matched case-insensitively.
                    if (frequencyBand != null) {
                        // Using ilike to support partial matches on the frequencyRange
                        ilike("frequency_range", "%$frequencyBand%")
                    }
                }
            }.decodeList<Antenna>()
        } catch (e: Exception) {
            // Any network or decoding failure becomes an empty list, so callers cannot tell an
            // error from no matches.
            e.printStackTrace()
            emptyList()
        }
    }
}
