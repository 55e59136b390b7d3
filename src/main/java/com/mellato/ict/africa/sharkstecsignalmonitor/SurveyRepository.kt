/*
 * Keeps survey records in step between the local DAO and Supabase, with a survey, its photos, band
 * readings and speed tests packed into one JSON SurveyPayload. createPayload does the mapping from
 * entities to payload. updateLocalSurveyData stores that JSON locally, and uploadSurvey first
 * pushes local photo files to storage and then upserts the JSON into the "surveys" table.
 * downloadUserSurveys goes the other way: it decodes each cloud payload and rebuilds any local
 * rows that are missing. Every public sync method catches its own exceptions and only logs them,
 * so callers never see a failure.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.net.Uri
import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import java.time.Instant
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Needs the Android context only to open photo content URIs. The Supabase client serves both the
 * Postgrest table and the storage bucket, and the DAO is the single source for local rows.
 */
class SurveyRepository(
    private val context: Context,
    private val supabase: SupabaseClient,
    private val surveyDao: SurveyDao
) {
    /**
     * The one JSON configuration for both encoding and decoding payloads, so uploaded and
     * downloaded data agree on format. ignoreUnknownKeys lets a stored payload that carries fields
     * SurveyPayload lacks still decode instead of throwing.
     */
    val json = Json { 
        ignoreUnknownKeys = true 
        encodeDefaults = true // Properties that still hold their default value are written out too
        coerceInputValues = true // Null for a non-null property falls back to its default
    }

    /**
     * A pure field-by-field copy with no DB or network access, so the result reflects exactly the
     * lists passed in. Empty lists give empty payload lists.
     */
    fun createPayload(
        survey: SurveyEntity, 
        photos: List<SurveyPhotoEntity>, 
        readings: List<BandReadingEntity>,
        speedTests: List<SpeedTestResultEntity>
    ): SurveyPayload {
        // The second PhotoPayload argument holds whatever fileUri contains. That is a public URL
        // once the photo has been uploaded, otherwise the local URI.
        val photoPayloads = photos.map { PhotoPayload(it.photoCategory, it.fileUri) }
        // Before and after readings travel in one list, told apart by isBefore and simSlot. The
        // same pairs are used later as the match key in downloadUserSurveys.
        val readingPayloads = readings.map { reading ->
            BandReadingPayload(
                isBefore = reading.isBefore, simSlot = reading.simSlot, operatorName = reading.operatorName,
                bandNo = reading.bandNo, frequency = reading.frequency, rsrp = reading.rsrp, sinr = reading.sinr,
                mcc = reading.mcc, mnc = reading.mnc, tac = reading.tac, eci = reading.eci, enb = reading.enb,
                lcid = reading.lcid, pci = reading.pci, rsrq = reading.rsrq, rssnr = reading.rssnr,
                asu = reading.asu, cqi = reading.cqi, ta = reading.ta, operatorBands = reading.operatorBands,
                n1Operator = reading.n1Operator, n1Band = reading.n1Band, n1Freq = reading.n1Freq,
                n1Rsrp = reading.n1Rsrp, n1Rsrq = reading.n1Rsrq, n1Sinr = reading.n1Sinr, n1Pci = reading.n1Pci,
                n1Tac = reading.n1Tac, n1Eci = reading.n1Eci, n1Enb = reading.n1Enb, n1Lcid = reading.n1Lcid,
                n2Operator = reading.n2Operator, n2Band = reading.n2Band, n2Freq = reading.n2Freq,
                n2Rsrp = reading.n2Rsrp, n2Rsrq = reading.n2Rsrq, n2Sinr = reading.n2Sinr, n2Pci = reading.n2Pci,
                n2Tac = reading.n2Tac, n2Eci = reading.n2Eci, n2Enb = reading.n2Enb, n2Lcid = reading.n2Lcid,
                isActiveData = reading.isActiveData
            )
        }
        // Arguments are positional, so their order must match the SpeedTestPayload constructor.
        val speedTestPayloads = speedTests.map { st ->
            SpeedTestPayload(st.interfaceName, st.downloadSpeed, st.uploadSpeed, st.ping, st.jitter, st.isBefore)
        }

        // The survey's own surveyData column is not copied into the payload. This avoids nesting
        // the previous JSON inside the new one.
        return SurveyPayload(
            id = survey.id, clientName = survey.clientName, clientCompanyName = survey.clientCompanyName,
            siteAddress = survey.siteAddress, phoneNumber = survey.phoneNumber, siteLocation = survey.siteLocation,
            createdAt = survey.createdAt, date = survey.date, mountingAvailable = survey.mountingAvailable,
            powerAvailable = survey.powerAvailable, cableRouteClear = survey.cableRouteClear,
            ceilingAccess = survey.ceilingAccess, solarPowerRequired = survey.solarPowerRequired,
            estimatedCableLength = survey.estimatedCableLength, manualCableExtra = survey.manualCableExtra,
            towerId = survey.towerId, towerLat = survey.towerLat, towerLng = survey.towerLng,
            targetBearing = survey.targetBearing, finalBearing = survey.finalBearing, isAligned = survey.isAligned,
            domeAntennaQty = survey.domeAntennaQty, flatAntennaQty = survey.flatAntennaQty,
            qtyN2Way = survey.qtyN2Way, qtyN3Way = survey.qtyN3Way, qtyN4Way = survey.qtyN4Way,
            qtySma2Way = survey.qtySma2Way, qtySma3Way = survey.qtySma3Way, qtySma4Way = survey.qtySma4Way,
            connectorQty = survey.connectorQty, connectorType = survey.connectorType,
            cableType = survey.cableType, surgeProtectorType = survey.surgeProtectorType,
            unitPortType = survey.unitPortType, selectedCableType = survey.selectedCableType,
            nTypeConnectorQty = survey.nTypeConnectorQty, smaConnectorQty = survey.smaConnectorQty,
            outdoorAntennaType = survey.outdoorAntennaType, outdoorAntennaModel = survey.outdoorAntennaModel,
            outdoorAntennaGain = survey.outdoorAntennaGain, outdoorAntennaFreq = survey.outdoorAntennaFreq,
            outdoorAntennaConnector = survey.outdoorAntennaConnector, pole3mQty = survey.pole3mQty,
            pole6mQty = survey.pole6mQty, tripodSmallQty = survey.tripodSmallQty,
            tripodMediumQty = survey.tripodMediumQty, tripodLargeQty = survey.tripodLargeQty,
            straight150mmQty = survey.straight150mmQty, straight300mmQty = survey.straight300mmQty,
            mastQty = survey.mastQty, mastNotesJson = survey.mastNotesJson,
            buildingSize = survey.buildingSize, buildingLevels = survey.buildingLevels,
            internalWalls = survey.internalWalls, ceilingType = survey.ceilingType, coverageGoal = survey.coverageGoal,
            installationNotes = survey.installationNotes, status = survey.status,
            photos = photoPayloads, readings = readingPayloads, speedTests = speedTestPayloads
        )
    }

    /**
     * Refreshes the stored JSON snapshot from the current local rows without touching the network.
     * An unknown id returns silently, and any DAO or serialization error is only logged.
     */
    suspend fun updateLocalSurveyData(surveyId: String) {
        try {
            val survey = surveyDao.getSurveyById(surveyId) ?: return
            val photos = surveyDao.getPhotosForSurvey(surveyId)
            val readings = surveyDao.getReadingsForSurvey(surveyId)
            val speedTests = surveyDao.getSpeedTestsForSurvey(surveyId)
            
            val payload = createPayload(survey, photos, readings, speedTests)
            val jsonPayload = json.encodeToString(payload)
            
            // copy keeps every other column of the survey unchanged and replaces only the
            // snapshot.
            val updatedSurvey = survey.copy(surveyData = jsonPayload)
            surveyDao.updateSurvey(updatedSurvey)
            
            Log.d("SurveyRepository", "Updated local surveyData for $surveyId with ${photos.size} photos, ${readings.size} readings, ${speedTests.size} speed tests")
        } catch (e: Exception) {
            Log.e("SurveyRepository", "Failed to update local surveyData: ${e.message}")
        }
    }

    /**
     * All steps share one 20000 ms budget. On expiry, withTimeout throws
     * TimeoutCancellationException, which is an Exception and is therefore logged here rather than
     * passed to the caller. Photos uploaded before the timeout keep their new URLs locally even
     * though the table row was not written.
     */
    suspend fun uploadSurvey(survey: SurveyEntity) {
        try {
            withTimeout(20000) {
                // Photos must be uploaded before the payload is built, because uploading rewrites
                // their fileUri to public URLs.
                val photos = surveyDao.getPhotosForSurvey(survey.id)
                uploadPhotosToSupabase(survey.id, photos)
                // This is a second read after the upload, so the payload picks up the URLs written
                // by uploadPhotosToSupabase. A photo whose upload failed still carries its local
                // URI.
                val updatedPhotos = surveyDao.getPhotosForSurvey(survey.id)
                
                val readings = surveyDao.getReadingsForSurvey(survey.id)
                val speedTests = surveyDao.getSpeedTestsForSurvey(survey.id)
                
                val payload = createPayload(survey, updatedPhotos, readings, speedTests)

                // A millisecond timestamp is sent as an ISO-8601 string, anything else as is
                val isoDate = survey.createdAt.toLongOrNull()?.let { 
                    Instant.ofEpochMilli(it).toString() 
                } ?: survey.createdAt

                // Only a few columns are sent separately. Everything else reaches the table inside
                // the surveyData JSON.
                val dto = SurveyDto(
                    id = survey.id,
                    userId = survey.userId,
                    clientName = survey.clientName,
                    siteLocation = survey.siteLocation,
                    surveyData = json.encodeToString(payload),
                    createdAt = isoDate
                )

                // The row is upserted by id, so uploading the same survey again overwrites the
                // cloud row instead of duplicating it.
                supabase.from("surveys").upsert(listOf(dto))
                // This runs only if the upsert did not throw, and it stores locally the exact JSON
                // that was sent.
                surveyDao.updateSurvey(survey.copy(surveyData = dto.surveyData ?: ""))
                Log.d("SurveySync", "Successfully uploaded survey: ${survey.id} with ${updatedPhotos.size} photos, ${readings.size} readings")
            }
        } catch (e: Exception) {
            Log.e("SurveySync", "Failed to upload survey: ${e.message}", e)
        }
    }

    /**
     * Photos are handled one at a time. Each has its own try, so one unreadable or failed photo
     * does not stop the rest, and it keeps its local URI.
     */
    private suspend fun uploadPhotosToSupabase(surveyId: String, photos: List<SurveyPhotoEntity>) {
        photos.forEach { photo ->
            try {
                // A URI starting with "http" is treated as already uploaded. This keeps repeated
                // syncs from sending the same file again.
                if (photo.fileUri.startsWith("http")) return@forEach
                val uri = Uri.parse(photo.fileUri)
                // openInputStream can return null. In that case bytes is null and the photo is
                // skipped without any log line.
                val inputStream = context.contentResolver.openInputStream(uri)
                val bytes = inputStream?.use { it.readBytes() }
                
                if (bytes != null) {
                    // Only spaces are replaced, so "Front View" becomes "Front_View.jpg". The path
                    // depends only on survey id and category, and with upsert = true a later
                    // upload to the same category replaces the stored object.
                    val fileName = "${photo.photoCategory.replace(" ", "_")}.jpg"
                    val path = "$surveyId/$fileName"
                    
                    val bucket = supabase.storage.from("survey_photos")
                    bucket.upload(path, bytes) { upsert = true }
                    val publicUrl = bucket.publicUrl(path)
                    // The photo is written back with its public URL. The later check at the top of
                    // this loop and the re-read in uploadSurvey both rely on this.
                    surveyDao.insertPhoto(photo.copy(fileUri = publicUrl))
                }
            } catch (e: Exception) {
                Log.e("SurveySync", "Failed to upload photo ${photo.photoCategory}: ${e.message}")
            }
        }
    }

    /**
     * A plain pass-through to the DAO, with no error handling at this level.
     */
    suspend fun deleteSpeedTestsForSurvey(surveyId: String) {
        surveyDao.deleteSpeedTestsForSurvey(surveyId)
    }

    /**
     * Pulls every cloud survey for the user under one 15000 ms budget. Merging adds only what is
     * missing locally: existing readings and speed tests are never overwritten, and existing
     * photos are changed only when they still hold a local URI.
     */
    suspend fun downloadUserSurveys(userId: String) {
        try {
            withTimeout(15000) {
                // Filters on the user_id column, so only this user's rows are fetched.
                val cloudSurveys = supabase.from("surveys")
                    .select { filter { eq("user_id", userId) } }
                    .decodeList<SurveyDto>()

                // Each survey has its own try. A malformed payload is logged and skipped, and the
                // remaining surveys are still processed.
                cloudSurveys.forEach { dto ->
                    try {
                        val raw = dto.surveyData
                        // The row has no payload and there is nothing to rebuild, so no local
                        // survey is written for it.
                        if (raw.isNullOrBlank()) {
                            Log.w("SurveySync", "Skipping survey ${dto.id} with blank surveyData payload column.")
                            return@forEach
                        }

                        val payload: SurveyPayload? = json.decodeFromString<SurveyPayload>(raw)

                        if (payload == null) {
                            surveyDao.upsertSurvey(SurveyEntity(id = dto.id, clientName = dto.clientName ?: "", siteLocation = dto.siteLocation ?: "", surveyData = raw, createdAt = dto.createdAt, userId = dto.userId))
                            return@forEach
                        }

                        // Ids come from the payload rather than the DTO. userId is taken from the
                        // method argument, and updatedAt is set to the time of download.
                        val entity = SurveyEntity(
                            id = payload.id, clientName = payload.clientName, clientCompanyName = payload.clientCompanyName,
                            siteAddress = payload.siteAddress, phoneNumber = payload.phoneNumber, siteLocation = payload.siteLocation,
                            surveyData = raw, createdAt = payload.createdAt, date = payload.date, 
                            mountingAvailable = payload.mountingAvailable, powerAvailable = payload.powerAvailable, 
                            cableRouteClear = payload.cableRouteClear, ceilingAccess = payload.ceilingAccess, 
                            solarPowerRequired = payload.solarPowerRequired, estimatedCableLength = payload.estimatedCableLength, 
                            manualCableExtra = payload.manualCableExtra, buildingSize = payload.buildingSize, 
                            buildingLevels = payload.buildingLevels, internalWalls = payload.internalWalls, 
                            ceilingType = payload.ceilingType, coverageGoal = payload.coverageGoal, 
                            towerId = payload.towerId, towerLat = payload.towerLat, towerLng = payload.towerLng, 
                            targetBearing = payload.targetBearing, finalBearing = payload.finalBearing, 
                            isAligned = payload.isAligned, domeAntennaQty = payload.domeAntennaQty, 
                            flatAntennaQty = payload.flatAntennaQty, qtyN2Way = payload.qtyN2Way, 
                            qtyN3Way = payload.qtyN3Way, qtyN4Way = payload.qtyN4Way, 
                            qtySma2Way = payload.qtySma2Way, qtySma3Way = payload.qtySma3Way, 
                            qtySma4Way = payload.qtySma4Way, connectorQty = payload.connectorQty, 
                            connectorType = payload.connectorType, cableType = payload.cableType, 
                            surgeProtectorType = payload.surgeProtectorType, unitPortType = payload.unitPortType,
                            selectedCableType = payload.selectedCableType, nTypeConnectorQty = payload.nTypeConnectorQty,
                            smaConnectorQty = payload.smaConnectorQty, outdoorAntennaType = payload.outdoorAntennaType,
                            outdoorAntennaModel = payload.outdoorAntennaModel, outdoorAntennaGain = payload.outdoorAntennaGain,
                            outdoorAntennaFreq = payload.outdoorAntennaFreq, outdoorAntennaConnector = payload.outdoorAntennaConnector,
                            pole3mQty = payload.pole3mQty, pole6mQty = payload.pole6mQty,
                            tripodSmallQty = payload.tripodSmallQty, tripodMediumQty = payload.tripodMediumQty,
                            tripodLargeQty = payload.tripodLargeQty, straight150mmQty = payload.straight150mmQty,
                            straight300mmQty = payload.straight300mmQty, mastQty = payload.mastQty, mastNotesJson = payload.mastNotesJson,
                            installationNotes = payload.installationNotes,
                            userId = userId, remoteId = payload.id, status = payload.status, updatedAt = System.currentTimeMillis()
                        )
                        // The survey is upserted before its child rows, so the photo, reading and
                        // speed-test lookups below find the right surveyId.
                        surveyDao.upsertSurvey(entity)

                        payload.photos.forEach { pp ->
                            val existingPhotos = surveyDao.getPhotosForSurvey(entity.id)
                            val existing = existingPhotos.find { it.photoCategory == pp.category }
                            if (existing == null) {
                                surveyDao.insertPhoto(SurveyPhotoEntity(surveyId = entity.id, fileUri = pp.remoteUrl, photoCategory = pp.category))
                            } else if (!existing.fileUri.startsWith("http")) {
                                surveyDao.insertPhoto(existing.copy(fileUri = pp.remoteUrl))
                            }
                        }

                        // Restore Band Readings if missing locally
                        payload.readings.forEach { rp ->
                            val existingReadings = surveyDao.getReadingsForSurvey(entity.id)
                            // A reading is identified by band, before/after flag and SIM slot. For
                            // example, band 3, isBefore true, slot 1 is skipped if that
                            // combination already exists locally, even if its signal values
                            // differ.
                            val exists = existingReadings.any { it.bandNo == rp.bandNo && it.isBefore == rp.isBefore && it.simSlot == rp.simSlot }
                            if (!exists) {
                                surveyDao.insertReading(BandReadingEntity(
                                    surveyId = entity.id, isBefore = rp.isBefore, simSlot = rp.simSlot, operatorName = rp.operatorName,
                                    bandNo = rp.bandNo, frequency = rp.frequency, rsrp = rp.rsrp, sinr = rp.sinr,
                                    mcc = rp.mcc, mnc = rp.mnc, tac = rp.tac, eci = rp.eci, enb = rp.enb, lcid = rp.lcid, pci = rp.pci,
                                    rsrq = rp.rsrq, rssnr = rp.rssnr, asu = rp.asu, cqi = rp.cqi, ta = rp.ta, operatorBands = rp.operatorBands,
                                    n1Operator = rp.n1Operator, n1Band = rp.n1Band, n1Freq = rp.n1Freq, n1Rsrp = rp.n1Rsrp, n1Rsrq = rp.n1Rsrq, 
                                    n1Sinr = rp.n1Sinr, n1Pci = rp.n1Pci, n1Tac = rp.n1Tac, n1Eci = rp.n1Eci, n1Enb = rp.n1Enb, n1Lcid = rp.n1Lcid,
                                    n2Operator = rp.n2Operator, n2Band = rp.n2Band, n2Freq = rp.n2Freq, n2Rsrp = rp.n2Rsrp, n2Rsrq = rp.n2Rsrq, 
                                    n2Sinr = rp.n2Sinr, n2Pci = rp.n2Pci, n2Tac = rp.n2Tac, n2Eci = rp.n2Eci, n2Enb = rp.n2Enb, n2Lcid = rp.n2Lcid,
                                    isActiveData = rp.isActiveData
                                ))
                            }
                        }

                        // Restore Speed Tests if missing locally
                        payload.speedTests.forEach { stp ->
                            val existingSpeedTests = surveyDao.getSpeedTestsForSurvey(entity.id)
                            // A speed test counts as present when the same interface and
                            // before/after flag already exist. Its measured values are not
                            // compared.
                            val exists = existingSpeedTests.any { it.interfaceName == stp.interfaceName && it.isBefore == stp.isBefore }
                            if (!exists) {
                                surveyDao.insertSpeedTest(SpeedTestResultEntity(
                                    surveyId = entity.id, interfaceName = stp.interfaceName, downloadSpeed = stp.downloadSpeed,
                                    uploadSpeed = stp.uploadSpeed, ping = stp.ping, jitter = stp.jitter, isBefore = stp.isBefore
                                ))
                            }
                        }
                    } catch (innerE: Exception) { Log.e("SurveySync", "Error processing survey ${dto.id}: ${innerE.message}") }
                }
                // The count includes surveys skipped for a blank payload or errors, so it reports
                // rows fetched rather than rows stored.
                Log.d("SurveySync", "Successfully processed ${cloudSurveys.size} surveys for user: $userId")
            }
        } catch (e: Exception) {
            // This is reached on a timeout or a failed query. Surveys already processed in the
            // loop stay stored locally.
            Log.e("SurveySync", "Failed to download surveys: ${e.message}", e)
        }
    }
}
