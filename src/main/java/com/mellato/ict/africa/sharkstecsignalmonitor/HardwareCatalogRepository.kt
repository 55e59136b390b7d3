/*
 * Serves the booster, antenna and hardware catalogs from the local Room store and refreshes that
 * store from three Supabase tables. All reads and the sync run on the IO dispatcher. syncCatalog
 * fetches each table in turn, maps the antenna and hardware rows to Room entities and saves every
 * non-empty list. Sync errors are logged rather than thrown, so callers keep reading whatever is
 * stored locally.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class HardwareCatalogRepository(
    private val supabase: SupabaseClient,
    private val dao: SurveyDao
) {
    /** Returns the locally stored booster catalog. */
    suspend fun getBoosters(): List<BoosterCatalogItemEntity> = withContext(Dispatchers.IO) {
        dao.getBoosterCatalog()
    }

    /** Returns the locally stored antennas, optionally filtered by category. */
    suspend fun getAntennas(category: String? = null): List<AntennaEntity> = withContext(Dispatchers.IO) {
        // A null category returns every antenna; any other value goes to the DAO's category query.
        if (category != null) dao.getAntennasByCategory(category) else dao.getAllAntennas()
    }

    /** Returns the locally stored hardware items, optionally filtered by category. */
    suspend fun getHardwareItems(category: String? = null): List<HardwareItemEntity> = withContext(Dispatchers.IO) {
        if (category != null) dao.getHardwareByCategory(category) else dao.getAllHardware()
    }

    /** Fetches boosters, antennas and hardware inventory from Supabase and saves them into the local Room DB. */
    suspend fun syncCatalog() = withContext(Dispatchers.IO) {
        try {
            // Wrap the whole sync in a 10-second timeout.
            withTimeout(10000L) {
                val boosters = supabase.from("booster_catalog").select().decodeList<BoosterCatalogItemEntity>()
                // An empty remote result skips the insert, leaving the stored boosters as they
                // were.
                if (boosters.isNotEmpty()) {
                    dao.insertBoosterCatalog(boosters)
                }

                // Remote antenna rows are copied field by field into AntennaEntity before being
                // stored.
                val antennas = supabase.from("antennas").select().decodeList<Antenna>().map {
                    AntennaEntity(
                        id = it.id,
                        model = it.model,
                        category = it.category,
                        frequencyRange = it.frequencyRange,
                        gain = it.gain,
                        connector = it.connector
                    )
                }
                if (antennas.isNotEmpty()) {
                    dao.insertAntennaCatalog(antennas)
                }

                // The snake_case fields of the remote rows map to the entity's camelCase
                // properties.
                val hardware = supabase.from("hardware_inventory").select().decodeList<HardwareItem>().map {
                    HardwareItemEntity(
                        id = it.id,
                        name = it.name,
                        category = it.category,
                        modelNumber = it.model_number,
                        specifications = it.specifications,
                        unitOfMeasure = it.unit_of_measure
                    )
                }
                if (hardware.isNotEmpty()) {
                    dao.insertHardwareInventory(hardware)
                }
            }
        } catch (e: Exception) {
            // A timeout or any failed fetch, decode or insert ends up here, and the function still
            // returns normally.
            Log.e("HardwareCatalog", "Sync failed: ${e.message}")
        }
    }
}
