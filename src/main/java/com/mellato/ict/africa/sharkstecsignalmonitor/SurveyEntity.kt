/*
 * Defines a Room row for the "surveys" table that holds one site survey: client details, checklist
 * flags, building descriptors, tower bearing data, equipment quantities and sync fields. The class
 * also implements Parcelable by hand. writeToParcel writes every field in a fixed sequence, and
 * CREATOR.createFromParcel reads them back in the same sequence, so the two must change together.
 * Adding, removing or reordering a constructor field means editing both methods, and for Room it
 * also changes the table's columns. The derived totalServerAntennas is not part of the parcel; it
 * is recomputed from the two antenna counts.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every constructor parameter has a default, so callers can build a row from only the fields they
 * know. Both date and updatedAt take the current time when the object is constructed, not when it
 * is saved.
 */
@Entity(tableName = "surveys")
data class SurveyEntity(
    @PrimaryKey val id: String = "",
    val clientName: String = "",
    val clientCompanyName: String = "",
    val siteAddress: String = "",
    val phoneNumber: String = "",
    val siteLocation: String = "",
    val surveyData: String = "",
    val createdAt: String = "",
    val date: Long = System.currentTimeMillis(),
    val mountingAvailable: Boolean = false,
    val powerAvailable: Boolean = false,
    val cableRouteClear: Boolean = false,
    val ceilingAccess: Boolean = false,
    val solarPowerRequired: Boolean = false,
    val estimatedCableLength: Float = 0f,
    val manualCableExtra: Float = 0f,
    val buildingSize: BuildingSize? = null,
    val buildingLevels: BuildingLevels? = null,
    val internalWalls: InternalWalls? = null,
    val ceilingType: CeilingType? = null,
    val coverageGoal: CoverageGoal? = null,
    val reportPath: String? = null,
    val isLocked: Boolean = false,

    // --- PRECISION TOWER DATA ---
    val towerId: String = "-",
    val towerLat: Double = 0.0,
    val towerLng: Double = 0.0,
    val targetBearing: Float = 0f,
    val finalBearing: Float = 0f,
    val isAligned: Boolean = false,

    val domeAntennaQty: Int = 0,
    val flatAntennaQty: Int = 0,

    val qtyN2Way: Int = 0, val qtyN3Way: Int = 0, val qtyN4Way: Int = 0,
    val qtySma2Way: Int = 0, val qtySma3Way: Int = 0, val qtySma4Way: Int = 0,

    val connectorQty: Int = 0,

    val connectorType: String = "-",
    val cableType: String = "-",
    val surgeProtectorType: String = "-",
    val unitPortType: String = "N-Type Female",
    val selectedCableType: String = "LMR 400",
    val nTypeConnectorQty: Int = 0,   // numeric N qty
    val smaConnectorQty: Int = 0,     // numeric SMA qty

    // --- EXTERNAL ANTENNA METADATA ---
    val outdoorAntennaType: String = "Yagi",
    val outdoorAntennaModel: String = "",
    val outdoorAntennaGain: String = "",
    val outdoorAntennaFreq: String = "",
    val outdoorAntennaConnector: String = "",

    // --- MOUNTING STRUCTURE ---
    val pole3mQty: Int = 0,
    val pole6mQty: Int = 0,
    val tripodSmallQty: Int = 0,
    val tripodMediumQty: Int = 0,
    val tripodLargeQty: Int = 0,
    val straight150mmQty: Int = 0,
    val straight300mmQty: Int = 0,

    // Core Mast Fields
    val mastQty: Int = 0,
    val mastNotesJson: String = "[]",

    val installationNotes: String = "",
    val userId: String = "",
    val remoteId: String = "",
    val status: String = "DRAFT",
    val updatedAt: Long = System.currentTimeMillis()
) : Parcelable {
    // Returning 0 tells the framework that the parcel contains no special objects such as file
    // descriptors.
    override fun describeContents(): Int = 0

    // Booleans are written as ints 1 or 0 and read back as "!= 0", so any nonzero int written here
    // would read as true. The write sequence below is the wire format that createFromParcel
    // depends on.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(clientName)
        dest.writeString(clientCompanyName)
        dest.writeString(siteAddress)
        dest.writeString(phoneNumber)
        dest.writeString(siteLocation)
        dest.writeString(surveyData)
        dest.writeString(createdAt)
        dest.writeLong(date)
        dest.writeInt(if (mountingAvailable) 1 else 0)
        dest.writeInt(if (powerAvailable) 1 else 0)
        dest.writeInt(if (cableRouteClear) 1 else 0)
        dest.writeInt(if (ceilingAccess) 1 else 0)
        dest.writeInt(if (solarPowerRequired) 1 else 0)
        dest.writeFloat(estimatedCableLength)
        dest.writeFloat(manualCableExtra)
        // Nullable enums: presence flag, then the constant name
        if (buildingSize == null) {
            // A lone 0 marks null, and the reader then skips the string read for this field, so no
            // placeholder string is written.
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Only the constant name is stored. On read, valueOf throws IllegalArgumentException
            // if that name no longer matches a constant, for example after one is renamed.
            dest.writeString(buildingSize.name)
        }
        if (buildingLevels == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(buildingLevels.name)
        }
        if (internalWalls == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(internalWalls.name)
        }
        if (ceilingType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(ceilingType.name)
        }
        if (coverageGoal == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(coverageGoal.name)
        }
        // This is the only nullable string. Parcel.writeString accepts null, and the reader reads
        // it without "!!", so null survives the round trip. Every other string field is read with
        // "!!" and would throw if it arrived null.
        dest.writeString(reportPath)
        dest.writeInt(if (isLocked) 1 else 0)
        // The tower fields start here: an id string, the coordinates as doubles and the two
        // bearings as floats. Their types must match the read calls, because a double read where a
        // float was written misaligns everything after it.
        dest.writeString(towerId)
        dest.writeDouble(towerLat)
        dest.writeDouble(towerLng)
        dest.writeFloat(targetBearing)
        dest.writeFloat(finalBearing)
        dest.writeInt(if (isAligned) 1 else 0)
        // Each quantity is written as a plain int with no range check, so negative values
        // round-trip unchanged.
        dest.writeInt(domeAntennaQty)
        dest.writeInt(flatAntennaQty)
        dest.writeInt(qtyN2Way)
        dest.writeInt(qtyN3Way)
        dest.writeInt(qtyN4Way)
        dest.writeInt(qtySma2Way)
        dest.writeInt(qtySma3Way)
        dest.writeInt(qtySma4Way)
        dest.writeInt(connectorQty)
        // These type strings default to "-" or a named product string rather than null, which is
        // what lets the reader apply "!!" to them.
        dest.writeString(connectorType)
        dest.writeString(cableType)
        dest.writeString(surgeProtectorType)
        dest.writeString(unitPortType)
        dest.writeString(selectedCableType)
        dest.writeInt(nTypeConnectorQty)
        dest.writeInt(smaConnectorQty)
        dest.writeString(outdoorAntennaType)
        dest.writeString(outdoorAntennaModel)
        dest.writeString(outdoorAntennaGain)
        dest.writeString(outdoorAntennaFreq)
        dest.writeString(outdoorAntennaConnector)
        dest.writeInt(pole3mQty)
        dest.writeInt(pole6mQty)
        dest.writeInt(tripodSmallQty)
        dest.writeInt(tripodMediumQty)
        dest.writeInt(tripodLargeQty)
        dest.writeInt(straight150mmQty)
        dest.writeInt(straight300mmQty)
        dest.writeInt(mastQty)
        // The mast notes are carried as one raw JSON string (default "[]") and are not parsed
        // here.
        dest.writeString(mastNotesJson)
        dest.writeString(installationNotes)
        dest.writeString(userId)
        dest.writeString(remoteId)
        dest.writeString(status)
        // This is the final value written. Any new field must be written and read at the same
        // position in both methods, and appending at the end is the simplest way to keep them
        // aligned.
        dest.writeLong(updatedAt)
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
    // when it unparcels this class.
    companion object CREATOR : Parcelable.Creator<SurveyEntity> {
        /**
         * Each Parcel read consumes the next value in sequence, so this must mirror writeToParcel
         * exactly. For instance, if an extra int were written after date but not read here,
         * mountingAvailable would receive it and every later field would shift by one.
         */
        override fun createFromParcel(parcel: Parcel): SurveyEntity {
            // Kotlin evaluates named arguments in the order they appear at the call site, so the
            // order of these lines, not the constructor's parameter order, sets the read sequence.
            return SurveyEntity(
                id = parcel.readString()!!,
                clientName = parcel.readString()!!,
                clientCompanyName = parcel.readString()!!,
                siteAddress = parcel.readString()!!,
                phoneNumber = parcel.readString()!!,
                siteLocation = parcel.readString()!!,
                surveyData = parcel.readString()!!,
                createdAt = parcel.readString()!!,
                date = parcel.readLong(),
                mountingAvailable = parcel.readInt() != 0,
                powerAvailable = parcel.readInt() != 0,
                cableRouteClear = parcel.readInt() != 0,
                ceilingAccess = parcel.readInt() != 0,
                solarPowerRequired = parcel.readInt() != 0,
                estimatedCableLength = parcel.readFloat(),
                manualCableExtra = parcel.readFloat(),
                buildingSize = if (parcel.readInt() == 0) null else BuildingSize.valueOf(parcel.readString()!!),
                buildingLevels = if (parcel.readInt() == 0) null else BuildingLevels.valueOf(parcel.readString()!!),
                internalWalls = if (parcel.readInt() == 0) null else InternalWalls.valueOf(parcel.readString()!!),
                ceilingType = if (parcel.readInt() == 0) null else CeilingType.valueOf(parcel.readString()!!),
                coverageGoal = if (parcel.readInt() == 0) null else CoverageGoal.valueOf(parcel.readString()!!),
                reportPath = parcel.readString(),
                isLocked = parcel.readInt() != 0,
                towerId = parcel.readString()!!,
                towerLat = parcel.readDouble(),
                towerLng = parcel.readDouble(),
                targetBearing = parcel.readFloat(),
                finalBearing = parcel.readFloat(),
                isAligned = parcel.readInt() != 0,
                domeAntennaQty = parcel.readInt(),
                flatAntennaQty = parcel.readInt(),
                qtyN2Way = parcel.readInt(),
                qtyN3Way = parcel.readInt(),
                qtyN4Way = parcel.readInt(),
                qtySma2Way = parcel.readInt(),
                qtySma3Way = parcel.readInt(),
                qtySma4Way = parcel.readInt(),
                connectorQty = parcel.readInt(),
                connectorType = parcel.readString()!!,
                cableType = parcel.readString()!!,
                surgeProtectorType = parcel.readString()!!,
                unitPortType = parcel.readString()!!,
                selectedCableType = parcel.readString()!!,
                nTypeConnectorQty = parcel.readInt(),
                smaConnectorQty = parcel.readInt(),
                outdoorAntennaType = parcel.readString()!!,
                outdoorAntennaModel = parcel.readString()!!,
                outdoorAntennaGain = parcel.readString()!!,
                outdoorAntennaFreq = parcel.readString()!!,
                outdoorAntennaConnector = parcel.readString()!!,
                pole3mQty = parcel.readInt(),
                pole6mQty = parcel.readInt(),
                tripodSmallQty = parcel.readInt(),
                tripodMediumQty = parcel.readInt(),
                tripodLargeQty = parcel.readInt(),
                straight150mmQty = parcel.readInt(),
                straight300mmQty = parcel.readInt(),
                mastQty = parcel.readInt(),
                mastNotesJson = parcel.readString()!!,
                installationNotes = parcel.readString()!!,
                userId = parcel.readString()!!,
                remoteId = parcel.readString()!!,
                status = parcel.readString()!!,
                updatedAt = parcel.readLong()
            )
        }

        /**
         * The framework calls this when it unparcels an array of surveys. The slots start out null
         * and are filled afterwards.
         */
        override fun newArray(size: Int): Array<SurveyEntity?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Combined dome and flat antenna count, never less than one.
     */
    val totalServerAntennas: Int
        get() = (domeAntennaQty + flatAntennaQty).coerceAtLeast(1)
}
