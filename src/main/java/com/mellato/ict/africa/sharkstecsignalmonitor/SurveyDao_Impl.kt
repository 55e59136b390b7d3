/*
 * Implements SurveyDao over a RoomDatabase. Each call borrows a connection through
 * performSuspending or createFlow, prepares SQL text and binds values by 1-based position. Writes
 * go through per-table adapters that pair one SQL statement with a bind function, and reads turn
 * each row into an entity with a converter that looks columns up by name. Positions in a bind
 * function must match the column order in its SQL, and a converter must read every column its
 * entity needs. Adding a field therefore means changing the statement, the bind and the converter
 * together. Enum columns on surveys pass through one SurveyConverters instance in both directions.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds no state beyond the database handle, the converters and the adapters, all created once per
 * instance. Every public method reads or writes through the database on each call. Reads run as
 * read-only work outside a transaction, and writes run inside a write transaction.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SurveyDao_Impl(
    __db: RoomDatabase
) : SurveyDao {
    /**
     * Every read and write below runs through this handle, which supplies the connection and the
     * transaction.
     */
    private val __db: RoomDatabase = __db

    /**
     * Shared by __bindSurveyEntity and the SurveyEntity converter, so the text written for an enum
     * is the same text read back.
     */
    private val __surveyConverters: SurveyConverters = SurveyConverters()

    /**
     * Writes a whole survey row. OR REPLACE means a row that conflicts on a unique key is removed
     * and the new one stored, so insertSurvey and upsertSurvey both overwrite.
     */
    private val __insertAdapterOfSurveyEntity: EntityInsertAdapter<SurveyEntity> = object : EntityInsertAdapter<SurveyEntity>() {
        // Sixty-four columns, in the order __bindSurveyEntity binds them: id is 1, createdAt 8,
        // isLocked 23, updatedAt 64. The survey id is text and bound as given, so the caller must
        // supply it.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `surveys` (`id`,`clientName`,`clientCompanyName`,`siteAddress`,`phoneNumber`,`siteLocation`,`surveyData`,`createdAt`,`date`,`mountingAvailable`,`powerAvailable`,`cableRouteClear`,`ceilingAccess`,`solarPowerRequired`,`estimatedCableLength`,`manualCableExtra`,`buildingSize`,`buildingLevels`,`internalWalls`,`ceilingType`,`coverageGoal`,`reportPath`,`isLocked`,`towerId`,`towerLat`,`towerLng`,`targetBearing`,`finalBearing`,`isAligned`,`domeAntennaQty`,`flatAntennaQty`,`qtyN2Way`,`qtyN3Way`,`qtyN4Way`,`qtySma2Way`,`qtySma3Way`,`qtySma4Way`,`connectorQty`,`connectorType`,`cableType`,`surgeProtectorType`,`unitPortType`,`selectedCableType`,`nTypeConnectorQty`,`smaConnectorQty`,`outdoorAntennaType`,`outdoorAntennaModel`,`outdoorAntennaGain`,`outdoorAntennaFreq`,`outdoorAntennaConnector`,`pole3mQty`,`pole6mQty`,`tripodSmallQty`,`tripodMediumQty`,`tripodLargeQty`,`straight150mmQty`,`straight300mmQty`,`mastQty`,`mastNotesJson`,`installationNotes`,`userId`,`remoteId`,`status`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Delegates so that insert and update share one list of positions.
        protected override fun bind(statement: SQLiteStatement, entity: SurveyEntity) {
            __bindSurveyEntity(statement, entity)
        }
    }

    /**
     * Stores one band reading per row: the serving cell fields, then four neighbour blocks, with
     * the active-data flag last.
     */
    private val __insertAdapterOfBandReadingEntity: EntityInsertAdapter<BandReadingEntity> = object : EntityInsertAdapter<BandReadingEntity>() {
        // nullif(?, 0) turns an id of 0 into NULL, so an unsaved reading gets a new rowid from the
        // integer key. A non-zero id replaces the row that already holds that id.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `band_readings` (`id`,`surveyId`,`isBefore`,`simSlot`,`operatorName`,`bandNo`,`frequency`,`rsrp`,`sinr`,`mcc`,`mnc`,`tac`,`eci`,`enb`,`lcid`,`pci`,`rsrq`,`rssnr`,`asu`,`cqi`,`ta`,`operatorBands`,`rat`,`earfcn`,`roaming`,`n1Operator`,`n1Band`,`n1Freq`,`n1Rsrp`,`n1Rsrq`,`n1Sinr`,`n1Pci`,`n1Tac`,`n1Eci`,`n1Enb`,`n1Lcid`,`n2Operator`,`n2Band`,`n2Freq`,`n2Rsrp`,`n2Rsrq`,`n2Sinr`,`n2Pci`,`n2Tac`,`n2Eci`,`n2Enb`,`n2Lcid`,`n3Operator`,`n3Band`,`n3Freq`,`n3Rsrp`,`n3Rsrq`,`n3Sinr`,`n3Pci`,`n3Tac`,`n3Eci`,`n3Enb`,`n3Lcid`,`n4Operator`,`n4Band`,`n4Freq`,`n4Rsrp`,`n4Rsrq`,`n4Sinr`,`n4Pci`,`n4Tac`,`n4Eci`,`n4Enb`,`n4Lcid`,`isActiveData`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: BandReadingEntity) {
            // Position 1 feeds nullif, so 0 here means a new row.
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.surveyId)
            // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
            statement.bindLong(3, if (entity.isBefore) 1L else 0L)
            // The slot stays zero-based in storage; ReportingEngine adds 1 when printing.
            statement.bindLong(4, entity.simSlot.toLong())
            // Every text field from here to position 69 is bound with bindText and no null check,
            // so each must hold a string.
            statement.bindText(5, entity.operatorName)
            statement.bindText(6, entity.bandNo)
            statement.bindText(7, entity.frequency)
            statement.bindText(8, entity.rsrp)
            // sinr at 9 and rssnr at 18 are separate columns, bound in column-list order rather
            // than side by side.
            statement.bindText(9, entity.sinr)
            statement.bindText(10, entity.mcc)
            statement.bindText(11, entity.mnc)
            statement.bindText(12, entity.tac)
            statement.bindText(13, entity.eci)
            statement.bindText(14, entity.enb)
            statement.bindText(15, entity.lcid)
            statement.bindText(16, entity.pci)
            statement.bindText(17, entity.rsrq)
            statement.bindText(18, entity.rssnr)
            statement.bindText(19, entity.asu)
            statement.bindText(20, entity.cqi)
            statement.bindText(21, entity.ta)
            statement.bindText(22, entity.operatorBands)
            statement.bindText(23, entity.rat)
            statement.bindText(24, entity.earfcn)
            statement.bindText(25, entity.roaming)
            // Neighbour blocks are eleven positions wide in the same field order: n1 is 26–36, n2
            // 37–47, n3 48–58 and n4 59–69. For example, n3Pci is 48 + 6 = 54, because Pci is the
            // seventh field of a block.
            statement.bindText(26, entity.n1Operator)
            statement.bindText(27, entity.n1Band)
            statement.bindText(28, entity.n1Freq)
            statement.bindText(29, entity.n1Rsrp)
            statement.bindText(30, entity.n1Rsrq)
            statement.bindText(31, entity.n1Sinr)
            statement.bindText(32, entity.n1Pci)
            statement.bindText(33, entity.n1Tac)
            statement.bindText(34, entity.n1Eci)
            statement.bindText(35, entity.n1Enb)
            statement.bindText(36, entity.n1Lcid)
            statement.bindText(37, entity.n2Operator)
            statement.bindText(38, entity.n2Band)
            statement.bindText(39, entity.n2Freq)
            statement.bindText(40, entity.n2Rsrp)
            statement.bindText(41, entity.n2Rsrq)
            statement.bindText(42, entity.n2Sinr)
            statement.bindText(43, entity.n2Pci)
            statement.bindText(44, entity.n2Tac)
            statement.bindText(45, entity.n2Eci)
            statement.bindText(46, entity.n2Enb)
            statement.bindText(47, entity.n2Lcid)
            statement.bindText(48, entity.n3Operator)
            statement.bindText(49, entity.n3Band)
            statement.bindText(50, entity.n3Freq)
            statement.bindText(51, entity.n3Rsrp)
            statement.bindText(52, entity.n3Rsrq)
            statement.bindText(53, entity.n3Sinr)
            statement.bindText(54, entity.n3Pci)
            statement.bindText(55, entity.n3Tac)
            statement.bindText(56, entity.n3Eci)
            statement.bindText(57, entity.n3Enb)
            statement.bindText(58, entity.n3Lcid)
            statement.bindText(59, entity.n4Operator)
            statement.bindText(60, entity.n4Band)
            statement.bindText(61, entity.n4Freq)
            statement.bindText(62, entity.n4Rsrp)
            statement.bindText(63, entity.n4Rsrq)
            statement.bindText(64, entity.n4Sinr)
            statement.bindText(65, entity.n4Pci)
            statement.bindText(66, entity.n4Tac)
            statement.bindText(67, entity.n4Eci)
            statement.bindText(68, entity.n4Enb)
            statement.bindText(69, entity.n4Lcid)
            // The last of 70 positions, matching the 70 placeholders including the nullif one.
            statement.bindLong(70, if (entity.isActiveData) 1L else 0L)
        }
    }

    /**
     * Stores one speed test result per row. The id follows the same nullif rule, so a result with
     * id 0 always adds a new row.
     */
    private val __insertAdapterOfSpeedTestResultEntity: EntityInsertAdapter<SpeedTestResultEntity> = object : EntityInsertAdapter<SpeedTestResultEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `speed_test_results` (`id`,`surveyId`,`interfaceName`,`downloadSpeed`,`uploadSpeed`,`ping`,`jitter`,`isBefore`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SpeedTestResultEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.surveyId)
            statement.bindText(3, entity.interfaceName)
            // Float speeds are widened to double for storage and narrowed on read. The round trip
            // is exact, so 0.1f comes back as 0.1f.
            statement.bindDouble(4, entity.downloadSpeed.toDouble())
            statement.bindDouble(5, entity.uploadSpeed.toDouble())
            // Ping and jitter are Ints, stored as integers.
            statement.bindLong(6, entity.ping.toLong())
            statement.bindLong(7, entity.jitter.toLong())
            statement.bindLong(8, if (entity.isBefore) 1L else 0L)
            // timestamp is bound as a raw Long; none of the queries here orders results by it.
            statement.bindLong(9, entity.timestamp)
        }
    }

    /**
     * Every column of a profile is bound from the entity, countryCode first. Nothing is left for
     * the database to assign, so a row is replaced only when a constraint conflicts.
     */
    private val __insertAdapterOfRegulatoryProfileEntity: EntityInsertAdapter<RegulatoryProfileEntity> = object : EntityInsertAdapter<RegulatoryProfileEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `regulatory_profiles` (`countryCode`,`ituRegion`,`supportedLteBands`,`supported5gBands`,`regulatoryStandard`,`maxAllowedGain`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: RegulatoryProfileEntity) {
            statement.bindText(1, entity.countryCode)
            // ituRegion and maxAllowedGain are Ints widened to Long.
            statement.bindLong(2, entity.ituRegion.toLong())
            // Each band list is stored as one text value.
            statement.bindText(3, entity.supportedLteBands)
            statement.bindText(4, entity.supported5gBands)
            statement.bindText(5, entity.regulatoryStandard)
            statement.bindLong(6, entity.maxAllowedGain.toLong())
        }
    }

    /**
     * Unlike readings and photos, the id here is bound as given with no nullif, so an item with id
     * 0 is stored with 0.
     */
    private val __insertAdapterOfHardwareItemEntity: EntityInsertAdapter<HardwareItemEntity> = object : EntityInsertAdapter<HardwareItemEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hardware_inventory` (`id`,`name`,`category`,`modelNumber`,`specifications`,`unitOfMeasure`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: HardwareItemEntity) {
            // The Int id is widened to Long here and cut back with toInt on read.
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.name)
            statement.bindText(3, entity.category)
            statement.bindText(4, entity.modelNumber)
            statement.bindText(5, entity.specifications)
            statement.bindText(6, entity.unitOfMeasure)
        }
    }

    /**
     * Catalog rows are written with every field supplied, id included.
     */
    private val __insertAdapterOfBoosterCatalogItemEntity: EntityInsertAdapter<BoosterCatalogItemEntity> = object : EntityInsertAdapter<BoosterCatalogItemEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `booster_catalog` (`id`,`modelName`,`boosterType`,`donorAntenna`,`indoorAntenna`,`conditionType`,`minRsrp`,`minSinr`,`minBands`,`priority`,`maxGain`,`frequencyRange`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: BoosterCatalogItemEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.modelName)
            statement.bindText(3, entity.boosterType)
            statement.bindText(4, entity.donorAntenna)
            statement.bindText(5, entity.indoorAntenna)
            statement.bindText(6, entity.conditionType)
            // Thresholds are Ints widened to Long; negative values such as -110 keep their sign.
            statement.bindLong(7, entity.minRsrp.toLong())
            statement.bindLong(8, entity.minSinr.toLong())
            statement.bindLong(9, entity.minBands.toLong())
            statement.bindLong(10, entity.priority.toLong())
            statement.bindLong(11, entity.maxGain.toLong())
            statement.bindText(12, entity.frequencyRange)
        }
    }

    /**
     * Antenna rows have three optional text columns; the rest are required.
     */
    private val __insertAdapterOfAntennaEntity: EntityInsertAdapter<AntennaEntity> = object : EntityInsertAdapter<AntennaEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `antennas_catalog` (`id`,`model`,`category`,`frequencyRange`,`gain`,`connector`,`specsJson`) VALUES (?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AntennaEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.model)
            statement.bindText(3, entity.category)
            val _tmpFrequencyRange: String? = entity.frequencyRange
            // A null field is bound as SQL NULL, not the text "null", and the converter's isNull
            // check turns it back into null.
            if (_tmpFrequencyRange == null) statement.bindNull(4) else statement.bindText(4, _tmpFrequencyRange)
            val _tmpGain: String? = entity.gain
            // Gain follows the same null handling.
            if (_tmpGain == null) statement.bindNull(5) else statement.bindText(5, _tmpGain)
            val _tmpConnector: String? = entity.connector
            // Connector follows the same null handling, while specsJson below has no null branch.
            if (_tmpConnector == null) statement.bindNull(6) else statement.bindText(6, _tmpConnector)
            statement.bindText(7, entity.specsJson)
        }
    }

    /**
     * Photos use the nullif rule for their id. fileUri is stored as given, whether a local URI or
     * an http address, and ReportingEngine.loadPhoto later tells these apart by prefix.
     */
    private val __insertAdapterOfSurveyPhotoEntity: EntityInsertAdapter<SurveyPhotoEntity> = object : EntityInsertAdapter<SurveyPhotoEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `survey_photos` (`id`,`surveyId`,`fileUri`,`photoCategory`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SurveyPhotoEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.surveyId)
            statement.bindText(3, entity.fileUri)
            statement.bindText(4, entity.photoCategory)
            // Timestamp is stored as a Long; the photo query below does not sort by it.
            statement.bindLong(5, entity.timestamp)
        }
    }

    /**
     * Report backups also use nullif, so a backup with id 0 gets a new local row, with remoteId
     * kept in its own text column.
     */
    private val __insertAdapterOfSiteReportBackupEntity: EntityInsertAdapter<SiteReportBackupEntity> = object : EntityInsertAdapter<SiteReportBackupEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `site_report_backups` (`id`,`remoteId`,`userId`,`siteName`,`metricsSummary`,`publicStorageUrl`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SiteReportBackupEntity) {
            statement.bindLong(1, entity.id)
            statement.bindText(2, entity.remoteId)
            statement.bindText(3, entity.userId)
            statement.bindText(4, entity.siteName)
            statement.bindText(5, entity.metricsSummary)
            statement.bindText(6, entity.publicStorageUrl)
            // createdAt here is a Long, unlike the text createdAt of surveys, so the backup
            // queries sort it by number.
            statement.bindLong(7, entity.createdAt)
        }
    }

    /**
     * Deletes by id alone. The passed survey's other fields are not read, and an id with no row
     * deletes nothing.
     */
    private val __deleteAdapterOfSurveyEntity: EntityDeleteOrUpdateAdapter<SurveyEntity> = object : EntityDeleteOrUpdateAdapter<SurveyEntity>() {
        protected override fun createQuery(): String = "DELETE FROM `surveys` WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SurveyEntity) {
            statement.bindText(1, entity.id)
        }
    }

    /**
     * UPDATE OR ABORT stops the statement and undoes its change if a constraint fails. SET lists
     * the same 64 columns as the insert, id included, and WHERE takes a 65th placeholder.
     */
    private val __updateAdapterOfSurveyEntity: EntityDeleteOrUpdateAdapter<SurveyEntity> = object : EntityDeleteOrUpdateAdapter<SurveyEntity>() {
        protected override fun createQuery(): String = "UPDATE OR ABORT `surveys` SET `id` = ?,`clientName` = ?,`clientCompanyName` = ?,`siteAddress` = ?,`phoneNumber` = ?,`siteLocation` = ?,`surveyData` = ?,`createdAt` = ?,`date` = ?,`mountingAvailable` = ?,`powerAvailable` = ?,`cableRouteClear` = ?,`ceilingAccess` = ?,`solarPowerRequired` = ?,`estimatedCableLength` = ?,`manualCableExtra` = ?,`buildingSize` = ?,`buildingLevels` = ?,`internalWalls` = ?,`ceilingType` = ?,`coverageGoal` = ?,`reportPath` = ?,`isLocked` = ?,`towerId` = ?,`towerLat` = ?,`towerLng` = ?,`targetBearing` = ?,`finalBearing` = ?,`isAligned` = ?,`domeAntennaQty` = ?,`flatAntennaQty` = ?,`qtyN2Way` = ?,`qtyN3Way` = ?,`qtyN4Way` = ?,`qtySma2Way` = ?,`qtySma3Way` = ?,`qtySma4Way` = ?,`connectorQty` = ?,`connectorType` = ?,`cableType` = ?,`surgeProtectorType` = ?,`unitPortType` = ?,`selectedCableType` = ?,`nTypeConnectorQty` = ?,`smaConnectorQty` = ?,`outdoorAntennaType` = ?,`outdoorAntennaModel` = ?,`outdoorAntennaGain` = ?,`outdoorAntennaFreq` = ?,`outdoorAntennaConnector` = ?,`pole3mQty` = ?,`pole6mQty` = ?,`tripodSmallQty` = ?,`tripodMediumQty` = ?,`tripodLargeQty` = ?,`straight150mmQty` = ?,`straight300mmQty` = ?,`mastQty` = ?,`mastNotesJson` = ?,`installationNotes` = ?,`userId` = ?,`remoteId` = ?,`status` = ?,`updatedAt` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SurveyEntity) {
            // Fills positions 1–64, so SET id receives the entity's own id.
            __bindSurveyEntity(statement, entity)
            // Position 65 selects the row. Because position 1 carries the same id, the key is set
            // to itself and never moves. A survey with no stored row changes nothing and raises no
            // error.
            statement.bindText(65, entity.id)
        }
    }

    /**
     * A read-only call outside a transaction. createdAt is bound as text at position 8, so DESC
     * compares the strings character by character.
     */
    override suspend fun getAllSurveys(userId: String): List<SurveyEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM surveys WHERE userId = ? ORDER BY createdAt DESC", userId, read = ::__entityStatementConverter_SurveyEntity) }

    /**
     * Emits the list once, then again each time the surveys table changes, for as long as it is
     * collected.
     */
    override fun getAllSurveysFlow(userId: String): Flow<List<SurveyEntity>> =
        createFlow(__db, false, arrayOf("surveys")) { it.query("SELECT * FROM surveys WHERE userId = ? ORDER BY createdAt DESC", userId, read = ::__entityStatementConverter_SurveyEntity) }

    /**
     * Same SQL and same table watch as getAllSurveysFlow.
     */
    override fun getSurveysForUser(userId: String): Flow<List<SurveyEntity>> =
        createFlow(__db, false, arrayOf("surveys")) { it.query("SELECT * FROM surveys WHERE userId = ? ORDER BY createdAt DESC", userId, read = ::__entityStatementConverter_SurveyEntity) }

    /**
     * Filters on the id, and firstOrNull keeps at most one row. No row gives null.
     */
    override suspend fun getSurveyById(surveyId: String): SurveyEntity? =
        performSuspending(__db, true, false) { it.query("SELECT * FROM surveys WHERE id = ?", surveyId, read = ::__entityStatementConverter_SurveyEntity).firstOrNull() }

    /**
     * Runs in a write transaction and replaces any survey that conflicts on a unique key.
     */
    override suspend fun upsertSurvey(survey: SurveyEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSurveyEntity.insert(_connection, survey)
    }

    /**
     * All surveys go in within one transaction, so if any insert throws, the earlier ones in the
     * list are rolled back too.
     */
    override suspend fun upsertSurveys(surveys: List<SurveyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSurveyEntity.insert(_connection, surveys)
    }

    /**
     * Matches on id only, through the delete adapter.
     */
    override suspend fun deleteSurvey(survey: SurveyEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfSurveyEntity.handle(_connection, survey)
    }

    /**
     * Uses the same OR REPLACE adapter as upsertSurvey, so inserting an existing survey overwrites
     * it instead of failing.
     */
    override suspend fun insertSurvey(survey: SurveyEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSurveyEntity.insert(_connection, survey)
    }

    /**
     * Changes only an existing row; a survey never stored is left absent.
     */
    override suspend fun updateSurvey(survey: SurveyEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfSurveyEntity.handle(_connection, survey)
    }

    /**
     * A reading with id 0 is added as a new row, and any other id replaces that row.
     */
    override suspend fun insertReading(reading: BandReadingEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfBandReadingEntity.insert(_connection, reading)
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    override suspend fun getReadingsForSurvey(surveyId: String): List<BandReadingEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM band_readings WHERE surveyId = ?", surveyId, read = ::__entityStatementConverter_BandReadingEntity) }

    /**
     * Runs the DELETE through the query helper with an empty reader. A DELETE yields no rows, so
     * the reader is never called and the empty list is dropped.
     */
    override suspend fun deleteReadingsForSurvey(surveyId: String) {
        performSuspending(__db, false, true) { it.query("DELETE FROM band_readings WHERE surveyId = ?", surveyId) {} }
    }

    /**
     * Same insert rule as readings: id 0 makes a new row.
     */
    override suspend fun insertSpeedTest(result: SpeedTestResultEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSpeedTestResultEntity.insert(_connection, result)
    }

    /**
     * Unordered, like the readings query, so any ordering is up to the caller.
     */
    override suspend fun getSpeedTestsForSurvey(surveyId: String): List<SpeedTestResultEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM speed_test_results WHERE surveyId = ?", surveyId, read = ::__entityStatementConverter_SpeedTestResultEntity) }

    /**
     * Removes every result of that survey in one write transaction. Finding no matching rows is
     * not an error.
     */
    override suspend fun deleteSpeedTestsForSurvey(surveyId: String) {
        performSuspending(__db, false, true) { it.query("DELETE FROM speed_test_results WHERE surveyId = ?", surveyId) {} }
    }

    /**
     * Reads the whole profile table with no filter and no order.
     */
    override suspend fun getAllProfiles(): List<RegulatoryProfileEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM regulatory_profiles", read = ::__entityStatementConverter_RegulatoryProfileEntity) }

    /**
     * The list is written in one transaction, and each profile replaces any row it conflicts with.
     */
    override suspend fun insertProfiles(profiles: List<RegulatoryProfileEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRegulatoryProfileEntity.insert(_connection, profiles)
    }

    /**
     * Reads the whole hardware table, unordered.
     */
    override suspend fun getAllHardware(): List<HardwareItemEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM hardware_inventory", read = ::__entityStatementConverter_HardwareItemEntity) }

    /**
     * category is compared with SQL =, and an empty list means nothing matched.
     */
    override suspend fun getHardwareByCategory(category: String): List<HardwareItemEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM hardware_inventory WHERE category = ?", category, read = ::__entityStatementConverter_HardwareItemEntity) }

    /**
     * Items whose ids are already stored replace those rows, all in one transaction.
     */
    override suspend fun insertHardwareInventory(items: List<HardwareItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfHardwareItemEntity.insert(_connection, items)
    }

    /**
     * Reads the whole booster catalog, unordered; priority is returned as a column, not used to
     * sort.
     */
    override suspend fun getBoosterCatalog(): List<BoosterCatalogItemEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM booster_catalog", read = ::__entityStatementConverter_BoosterCatalogItemEntity) }

    /**
     * Same one-transaction replacing write as the other catalogs.
     */
    override suspend fun insertBoosterCatalog(items: List<BoosterCatalogItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfBoosterCatalogItemEntity.insert(_connection, items)
    }

    /**
     * Reads every antenna, unordered.
     */
    override suspend fun getAllAntennas(): List<AntennaEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM antennas_catalog", read = ::__entityStatementConverter_AntennaEntity) }

    /**
     * Filters antennas by category with SQL =, like getHardwareByCategory.
     */
    override suspend fun getAntennasByCategory(category: String): List<AntennaEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM antennas_catalog WHERE category = ?", category, read = ::__entityStatementConverter_AntennaEntity) }

    /**
     * Optional antenna fields go in as SQL NULL when null.
     */
    override suspend fun insertAntennaCatalog(items: List<AntennaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAntennaEntity.insert(_connection, items)
    }

    /**
     * A photo with id 0 is added, and any other id replaces that photo's row.
     */
    override suspend fun insertPhoto(photo: SurveyPhotoEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSurveyPhotoEntity.insert(_connection, photo)
    }

    /**
     * Unordered; fileUri comes back exactly as stored.
     */
    override suspend fun getPhotosForSurvey(surveyId: String): List<SurveyPhotoEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM survey_photos WHERE surveyId = ?", surveyId, read = ::__entityStatementConverter_SurveyPhotoEntity) }

    /**
     * Removes every photo row of the survey; this statement touches only the table, not the files
     * the URIs name.
     */
    override suspend fun deletePhotosForSurvey(surveyId: String) {
        performSuspending(__db, false, true) { it.query("DELETE FROM survey_photos WHERE surveyId = ?", surveyId) {} }
    }

    /**
     * Runs SurveyDao's own body of this method inside one transaction. Everything that body writes
     * commits together, or not at all if it throws.
     */
    override suspend fun updatePhotosForSurvey(surveyId: String, photos: List<SurveyPhotoEntity>): Unit = performInTransactionSuspending(__db) {
        super@SurveyDao_Impl.updatePhotosForSurvey(surveyId, photos)
    }

    /**
     * createdAt is a Long in this table, so newest-first ordering is numeric.
     */
    override suspend fun getReportBackups(userId: String): List<SiteReportBackupEntity> =
        performSuspending(__db, true, false) { it.query("SELECT * FROM site_report_backups WHERE userId = ? ORDER BY createdAt DESC", userId, read = ::__entityStatementConverter_SiteReportBackupEntity) }

    /**
     * Watches site_report_backups only and emits again on each change to that table.
     */
    override fun getReportBackupsFlow(userId: String): Flow<List<SiteReportBackupEntity>> =
        createFlow(__db, false, arrayOf("site_report_backups")) { it.query("SELECT * FROM site_report_backups WHERE userId = ? ORDER BY createdAt DESC", userId, read = ::__entityStatementConverter_SiteReportBackupEntity) }

    /**
     * Backups are written in one transaction, and rows with id 0 get new ids.
     */
    override suspend fun insertReportBackups(backups: List<SiteReportBackupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSiteReportBackupEntity.insert(_connection, backups)
    }

    /** Runs [sql] with [args] bound as text in order, and reads each row with [read]. */
    private fun <T> SQLiteConnection.query(sql: String, vararg args: String, read: (SQLiteStatement) -> T): List<T> =
        prepare(sql).use { stmt ->
            args.forEachIndexed { i, arg -> stmt.bindText(i + 1, arg) }
            // step() runs the statement and returns true once per result row, and read is called
            // for each. A SELECT of three rows gives three entries; for a DELETE, the first step
            // performs the delete and returns false, so the list is empty.
            buildList { while (stmt.step()) add(read(stmt)) }
        }

    /**
     * Binds positions 1–64 in the column order of both survey statements. A change to either
     * column list must be mirrored here, or values land in the wrong columns.
     */
    private fun __bindSurveyEntity(statement: SQLiteStatement, entity: SurveyEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.clientName)
        statement.bindText(3, entity.clientCompanyName)
        statement.bindText(4, entity.siteAddress)
        statement.bindText(5, entity.phoneNumber)
        statement.bindText(6, entity.siteLocation)
        statement.bindText(7, entity.surveyData)
        // createdAt is text while date at 9 is a Long, which ReportingEngine formats as
        // milliseconds through Date.
        statement.bindText(8, entity.createdAt)
        statement.bindLong(9, entity.date)
        // Five booleans at 10–14, stored as 1 or 0.
        statement.bindLong(10, if (entity.mountingAvailable) 1L else 0L)
        statement.bindLong(11, if (entity.powerAvailable) 1L else 0L)
        statement.bindLong(12, if (entity.cableRouteClear) 1L else 0L)
        statement.bindLong(13, if (entity.ceilingAccess) 1L else 0L)
        statement.bindLong(14, if (entity.solarPowerRequired) 1L else 0L)
        // Cable lengths are Floats widened to double.
        statement.bindDouble(15, entity.estimatedCableLength.toDouble())
        statement.bindDouble(16, entity.manualCableExtra.toDouble())
        // Enums go through SurveyConverters, and when the converter returns null the column is set
        // to SQL NULL. Positions 17–21 each follow this pattern.
        val _tmpBuildingSize: String? = __surveyConverters.fromBuildingSize(entity.buildingSize)
        if (_tmpBuildingSize == null) statement.bindNull(17) else statement.bindText(17, _tmpBuildingSize)
        val _tmpBuildingLevels: String? = __surveyConverters.fromBuildingLevels(entity.buildingLevels)
        if (_tmpBuildingLevels == null) statement.bindNull(18) else statement.bindText(18, _tmpBuildingLevels)
        val _tmpInternalWalls: String? = __surveyConverters.fromInternalWalls(entity.internalWalls)
        if (_tmpInternalWalls == null) statement.bindNull(19) else statement.bindText(19, _tmpInternalWalls)
        val _tmpCeilingType: String? = __surveyConverters.fromCeilingType(entity.ceilingType)
        if (_tmpCeilingType == null) statement.bindNull(20) else statement.bindText(20, _tmpCeilingType)
        val _tmpCoverageGoal: String? = __surveyConverters.fromCoverageGoal(entity.coverageGoal)
        if (_tmpCoverageGoal == null) statement.bindNull(21) else statement.bindText(21, _tmpCoverageGoal)
        // reportPath is optional, and null is stored as SQL NULL.
        val _tmpReportPath: String? = entity.reportPath
        if (_tmpReportPath == null) statement.bindNull(22) else statement.bindText(22, _tmpReportPath)
        statement.bindLong(23, if (entity.isLocked) 1L else 0L)
        statement.bindText(24, entity.towerId)
        // Tower coordinates are Doubles, stored without conversion.
        statement.bindDouble(25, entity.towerLat)
        statement.bindDouble(26, entity.towerLng)
        // Bearings are Floats widened to double.
        statement.bindDouble(27, entity.targetBearing.toDouble())
        statement.bindDouble(28, entity.finalBearing.toDouble())
        statement.bindLong(29, if (entity.isAligned) 1L else 0L)
        // Quantities at 30–38 are Ints widened to Long.
        statement.bindLong(30, entity.domeAntennaQty.toLong())
        statement.bindLong(31, entity.flatAntennaQty.toLong())
        statement.bindLong(32, entity.qtyN2Way.toLong())
        statement.bindLong(33, entity.qtyN3Way.toLong())
        statement.bindLong(34, entity.qtyN4Way.toLong())
        statement.bindLong(35, entity.qtySma2Way.toLong())
        statement.bindLong(36, entity.qtySma3Way.toLong())
        statement.bindLong(37, entity.qtySma4Way.toLong())
        statement.bindLong(38, entity.connectorQty.toLong())
        // Text at 39–43, bound with no null check.
        statement.bindText(39, entity.connectorType)
        statement.bindText(40, entity.cableType)
        statement.bindText(41, entity.surgeProtectorType)
        statement.bindText(42, entity.unitPortType)
        statement.bindText(43, entity.selectedCableType)
        statement.bindLong(44, entity.nTypeConnectorQty.toLong())
        statement.bindLong(45, entity.smaConnectorQty.toLong())
        // Antenna details at 46–50 are all text, gain and frequency included.
        statement.bindText(46, entity.outdoorAntennaType)
        statement.bindText(47, entity.outdoorAntennaModel)
        statement.bindText(48, entity.outdoorAntennaGain)
        statement.bindText(49, entity.outdoorAntennaFreq)
        statement.bindText(50, entity.outdoorAntennaConnector)
        // More Int quantities, at 51–58.
        statement.bindLong(51, entity.pole3mQty.toLong())
        statement.bindLong(52, entity.pole6mQty.toLong())
        statement.bindLong(53, entity.tripodSmallQty.toLong())
        statement.bindLong(54, entity.tripodMediumQty.toLong())
        statement.bindLong(55, entity.tripodLargeQty.toLong())
        statement.bindLong(56, entity.straight150mmQty.toLong())
        statement.bindLong(57, entity.straight300mmQty.toLong())
        statement.bindLong(58, entity.mastQty.toLong())
        // mastNotesJson is stored as one text value; nothing here parses it.
        statement.bindText(59, entity.mastNotesJson)
        statement.bindText(60, entity.installationNotes)
        statement.bindText(61, entity.userId)
        // remoteId and status are plain text, and updatedAt at 64 is the last position.
        statement.bindText(62, entity.remoteId)
        statement.bindText(63, entity.status)
        statement.bindLong(64, entity.updatedAt)
    }

    /**
     * Looks each column up by name on every row, so SELECT * works whatever the table's column
     * order. A missing column throws before any value is read.
     */
    private fun __entityStatementConverter_SurveyEntity(_stmt: SQLiteStatement): SurveyEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfClientCompanyName: Int = getColumnIndexOrThrow(_stmt, "clientCompanyName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfSiteLocation: Int = getColumnIndexOrThrow(_stmt, "siteLocation")
        val _columnIndexOfSurveyData: Int = getColumnIndexOrThrow(_stmt, "surveyData")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfMountingAvailable: Int = getColumnIndexOrThrow(_stmt, "mountingAvailable")
        val _columnIndexOfPowerAvailable: Int = getColumnIndexOrThrow(_stmt, "powerAvailable")
        val _columnIndexOfCableRouteClear: Int = getColumnIndexOrThrow(_stmt, "cableRouteClear")
        val _columnIndexOfCeilingAccess: Int = getColumnIndexOrThrow(_stmt, "ceilingAccess")
        val _columnIndexOfSolarPowerRequired: Int = getColumnIndexOrThrow(_stmt, "solarPowerRequired")
        val _columnIndexOfEstimatedCableLength: Int = getColumnIndexOrThrow(_stmt, "estimatedCableLength")
        val _columnIndexOfManualCableExtra: Int = getColumnIndexOrThrow(_stmt, "manualCableExtra")
        val _columnIndexOfBuildingSize: Int = getColumnIndexOrThrow(_stmt, "buildingSize")
        val _columnIndexOfBuildingLevels: Int = getColumnIndexOrThrow(_stmt, "buildingLevels")
        val _columnIndexOfInternalWalls: Int = getColumnIndexOrThrow(_stmt, "internalWalls")
        val _columnIndexOfCeilingType: Int = getColumnIndexOrThrow(_stmt, "ceilingType")
        val _columnIndexOfCoverageGoal: Int = getColumnIndexOrThrow(_stmt, "coverageGoal")
        val _columnIndexOfReportPath: Int = getColumnIndexOrThrow(_stmt, "reportPath")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "isLocked")
        val _columnIndexOfTowerId: Int = getColumnIndexOrThrow(_stmt, "towerId")
        val _columnIndexOfTowerLat: Int = getColumnIndexOrThrow(_stmt, "towerLat")
        val _columnIndexOfTowerLng: Int = getColumnIndexOrThrow(_stmt, "towerLng")
        val _columnIndexOfTargetBearing: Int = getColumnIndexOrThrow(_stmt, "targetBearing")
        val _columnIndexOfFinalBearing: Int = getColumnIndexOrThrow(_stmt, "finalBearing")
        val _columnIndexOfIsAligned: Int = getColumnIndexOrThrow(_stmt, "isAligned")
        val _columnIndexOfDomeAntennaQty: Int = getColumnIndexOrThrow(_stmt, "domeAntennaQty")
        val _columnIndexOfFlatAntennaQty: Int = getColumnIndexOrThrow(_stmt, "flatAntennaQty")
        val _columnIndexOfQtyN2Way: Int = getColumnIndexOrThrow(_stmt, "qtyN2Way")
        val _columnIndexOfQtyN3Way: Int = getColumnIndexOrThrow(_stmt, "qtyN3Way")
        val _columnIndexOfQtyN4Way: Int = getColumnIndexOrThrow(_stmt, "qtyN4Way")
        val _columnIndexOfQtySma2Way: Int = getColumnIndexOrThrow(_stmt, "qtySma2Way")
        val _columnIndexOfQtySma3Way: Int = getColumnIndexOrThrow(_stmt, "qtySma3Way")
        val _columnIndexOfQtySma4Way: Int = getColumnIndexOrThrow(_stmt, "qtySma4Way")
        val _columnIndexOfConnectorQty: Int = getColumnIndexOrThrow(_stmt, "connectorQty")
        val _columnIndexOfConnectorType: Int = getColumnIndexOrThrow(_stmt, "connectorType")
        val _columnIndexOfCableType: Int = getColumnIndexOrThrow(_stmt, "cableType")
        val _columnIndexOfSurgeProtectorType: Int = getColumnIndexOrThrow(_stmt, "surgeProtectorType")
        val _columnIndexOfUnitPortType: Int = getColumnIndexOrThrow(_stmt, "unitPortType")
        val _columnIndexOfSelectedCableType: Int = getColumnIndexOrThrow(_stmt, "selectedCableType")
        val _columnIndexOfNTypeConnectorQty: Int = getColumnIndexOrThrow(_stmt, "nTypeConnectorQty")
        val _columnIndexOfSmaConnectorQty: Int = getColumnIndexOrThrow(_stmt, "smaConnectorQty")
        val _columnIndexOfOutdoorAntennaType: Int = getColumnIndexOrThrow(_stmt, "outdoorAntennaType")
        val _columnIndexOfOutdoorAntennaModel: Int = getColumnIndexOrThrow(_stmt, "outdoorAntennaModel")
        val _columnIndexOfOutdoorAntennaGain: Int = getColumnIndexOrThrow(_stmt, "outdoorAntennaGain")
        val _columnIndexOfOutdoorAntennaFreq: Int = getColumnIndexOrThrow(_stmt, "outdoorAntennaFreq")
        val _columnIndexOfOutdoorAntennaConnector: Int = getColumnIndexOrThrow(_stmt, "outdoorAntennaConnector")
        val _columnIndexOfPole3mQty: Int = getColumnIndexOrThrow(_stmt, "pole3mQty")
        val _columnIndexOfPole6mQty: Int = getColumnIndexOrThrow(_stmt, "pole6mQty")
        val _columnIndexOfTripodSmallQty: Int = getColumnIndexOrThrow(_stmt, "tripodSmallQty")
        val _columnIndexOfTripodMediumQty: Int = getColumnIndexOrThrow(_stmt, "tripodMediumQty")
        val _columnIndexOfTripodLargeQty: Int = getColumnIndexOrThrow(_stmt, "tripodLargeQty")
        val _columnIndexOfStraight150mmQty: Int = getColumnIndexOrThrow(_stmt, "straight150mmQty")
        val _columnIndexOfStraight300mmQty: Int = getColumnIndexOrThrow(_stmt, "straight300mmQty")
        val _columnIndexOfMastQty: Int = getColumnIndexOrThrow(_stmt, "mastQty")
        val _columnIndexOfMastNotesJson: Int = getColumnIndexOrThrow(_stmt, "mastNotesJson")
        val _columnIndexOfInstallationNotes: Int = getColumnIndexOrThrow(_stmt, "installationNotes")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Non-null columns are read with getText and no null check.
        val _tmpId: String = _stmt.getText(_columnIndexOfId)
        val _tmpClientName: String = _stmt.getText(_columnIndexOfClientName)
        val _tmpClientCompanyName: String = _stmt.getText(_columnIndexOfClientCompanyName)
        val _tmpSiteAddress: String = _stmt.getText(_columnIndexOfSiteAddress)
        val _tmpPhoneNumber: String = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpSiteLocation: String = _stmt.getText(_columnIndexOfSiteLocation)
        val _tmpSurveyData: String = _stmt.getText(_columnIndexOfSurveyData)
        val _tmpCreatedAt: String = _stmt.getText(_columnIndexOfCreatedAt)
        val _tmpDate: Long = _stmt.getLong(_columnIndexOfDate)
        // Any non-zero integer reads as true: 1 and 2 both give true, and only 0 gives false.
        val _tmpMountingAvailable: Boolean = _stmt.getLong(_columnIndexOfMountingAvailable).toInt() != 0
        val _tmpPowerAvailable: Boolean = _stmt.getLong(_columnIndexOfPowerAvailable).toInt() != 0
        val _tmpCableRouteClear: Boolean = _stmt.getLong(_columnIndexOfCableRouteClear).toInt() != 0
        val _tmpCeilingAccess: Boolean = _stmt.getLong(_columnIndexOfCeilingAccess).toInt() != 0
        val _tmpSolarPowerRequired: Boolean = _stmt.getLong(_columnIndexOfSolarPowerRequired).toInt() != 0
        // Stored doubles are narrowed back to Float.
        val _tmpEstimatedCableLength: Float = _stmt.getDouble(_columnIndexOfEstimatedCableLength).toFloat()
        val _tmpManualCableExtra: Float = _stmt.getDouble(_columnIndexOfManualCableExtra).toFloat()
        // Nullable enum columns are null-checked before getText, then converted, so SQL NULL
        // becomes a null enum.
        val _tmpBuildingSize: BuildingSize? = __surveyConverters.toBuildingSize(if (_stmt.isNull(_columnIndexOfBuildingSize)) null else _stmt.getText(_columnIndexOfBuildingSize))
        val _tmpBuildingLevels: BuildingLevels? = __surveyConverters.toBuildingLevels(if (_stmt.isNull(_columnIndexOfBuildingLevels)) null else _stmt.getText(_columnIndexOfBuildingLevels))
        val _tmpInternalWalls: InternalWalls? = __surveyConverters.toInternalWalls(if (_stmt.isNull(_columnIndexOfInternalWalls)) null else _stmt.getText(_columnIndexOfInternalWalls))
        val _tmpCeilingType: CeilingType? = __surveyConverters.toCeilingType(if (_stmt.isNull(_columnIndexOfCeilingType)) null else _stmt.getText(_columnIndexOfCeilingType))
        val _tmpCoverageGoal: CoverageGoal? = __surveyConverters.toCoverageGoal(if (_stmt.isNull(_columnIndexOfCoverageGoal)) null else _stmt.getText(_columnIndexOfCoverageGoal))
        // SQL NULL in reportPath reads back as null.
        val _tmpReportPath: String? = if (_stmt.isNull(_columnIndexOfReportPath)) null else _stmt.getText(_columnIndexOfReportPath)
        val _tmpIsLocked: Boolean = _stmt.getLong(_columnIndexOfIsLocked).toInt() != 0
        val _tmpTowerId: String = _stmt.getText(_columnIndexOfTowerId)
        // Coordinates are read as Double, as they were written.
        val _tmpTowerLat: Double = _stmt.getDouble(_columnIndexOfTowerLat)
        val _tmpTowerLng: Double = _stmt.getDouble(_columnIndexOfTowerLng)
        val _tmpTargetBearing: Float = _stmt.getDouble(_columnIndexOfTargetBearing).toFloat()
        val _tmpFinalBearing: Float = _stmt.getDouble(_columnIndexOfFinalBearing).toFloat()
        val _tmpIsAligned: Boolean = _stmt.getLong(_columnIndexOfIsAligned).toInt() != 0
        // Integer columns are read as Long and cut to Int with toInt. Values written from Ints
        // fit, so nothing is lost.
        val _tmpDomeAntennaQty: Int = _stmt.getLong(_columnIndexOfDomeAntennaQty).toInt()
        val _tmpFlatAntennaQty: Int = _stmt.getLong(_columnIndexOfFlatAntennaQty).toInt()
        val _tmpQtyN2Way: Int = _stmt.getLong(_columnIndexOfQtyN2Way).toInt()
        val _tmpQtyN3Way: Int = _stmt.getLong(_columnIndexOfQtyN3Way).toInt()
        val _tmpQtyN4Way: Int = _stmt.getLong(_columnIndexOfQtyN4Way).toInt()
        val _tmpQtySma2Way: Int = _stmt.getLong(_columnIndexOfQtySma2Way).toInt()
        val _tmpQtySma3Way: Int = _stmt.getLong(_columnIndexOfQtySma3Way).toInt()
        val _tmpQtySma4Way: Int = _stmt.getLong(_columnIndexOfQtySma4Way).toInt()
        val _tmpConnectorQty: Int = _stmt.getLong(_columnIndexOfConnectorQty).toInt()
        val _tmpConnectorType: String = _stmt.getText(_columnIndexOfConnectorType)
        val _tmpCableType: String = _stmt.getText(_columnIndexOfCableType)
        val _tmpSurgeProtectorType: String = _stmt.getText(_columnIndexOfSurgeProtectorType)
        val _tmpUnitPortType: String = _stmt.getText(_columnIndexOfUnitPortType)
        val _tmpSelectedCableType: String = _stmt.getText(_columnIndexOfSelectedCableType)
        val _tmpNTypeConnectorQty: Int = _stmt.getLong(_columnIndexOfNTypeConnectorQty).toInt()
        val _tmpSmaConnectorQty: Int = _stmt.getLong(_columnIndexOfSmaConnectorQty).toInt()
        val _tmpOutdoorAntennaType: String = _stmt.getText(_columnIndexOfOutdoorAntennaType)
        val _tmpOutdoorAntennaModel: String = _stmt.getText(_columnIndexOfOutdoorAntennaModel)
        val _tmpOutdoorAntennaGain: String = _stmt.getText(_columnIndexOfOutdoorAntennaGain)
        val _tmpOutdoorAntennaFreq: String = _stmt.getText(_columnIndexOfOutdoorAntennaFreq)
        val _tmpOutdoorAntennaConnector: String = _stmt.getText(_columnIndexOfOutdoorAntennaConnector)
        val _tmpPole3mQty: Int = _stmt.getLong(_columnIndexOfPole3mQty).toInt()
        val _tmpPole6mQty: Int = _stmt.getLong(_columnIndexOfPole6mQty).toInt()
        val _tmpTripodSmallQty: Int = _stmt.getLong(_columnIndexOfTripodSmallQty).toInt()
        val _tmpTripodMediumQty: Int = _stmt.getLong(_columnIndexOfTripodMediumQty).toInt()
        val _tmpTripodLargeQty: Int = _stmt.getLong(_columnIndexOfTripodLargeQty).toInt()
        val _tmpStraight150mmQty: Int = _stmt.getLong(_columnIndexOfStraight150mmQty).toInt()
        val _tmpStraight300mmQty: Int = _stmt.getLong(_columnIndexOfStraight300mmQty).toInt()
        val _tmpMastQty: Int = _stmt.getLong(_columnIndexOfMastQty).toInt()
        val _tmpMastNotesJson: String = _stmt.getText(_columnIndexOfMastNotesJson)
        val _tmpInstallationNotes: String = _stmt.getText(_columnIndexOfInstallationNotes)
        val _tmpUserId: String = _stmt.getText(_columnIndexOfUserId)
        val _tmpRemoteId: String = _stmt.getText(_columnIndexOfRemoteId)
        val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
        // updatedAt stays a Long.
        val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
        // Every field is passed by name, so the constructor's parameter order does not matter
        // here.
        return SurveyEntity(id = _tmpId, clientName = _tmpClientName, clientCompanyName = _tmpClientCompanyName, siteAddress = _tmpSiteAddress, phoneNumber = _tmpPhoneNumber, siteLocation = _tmpSiteLocation, surveyData = _tmpSurveyData, createdAt = _tmpCreatedAt, date = _tmpDate, mountingAvailable = _tmpMountingAvailable, powerAvailable = _tmpPowerAvailable, cableRouteClear = _tmpCableRouteClear, ceilingAccess = _tmpCeilingAccess, solarPowerRequired = _tmpSolarPowerRequired, estimatedCableLength = _tmpEstimatedCableLength, manualCableExtra = _tmpManualCableExtra, buildingSize = _tmpBuildingSize, buildingLevels = _tmpBuildingLevels, internalWalls = _tmpInternalWalls, ceilingType = _tmpCeilingType, coverageGoal = _tmpCoverageGoal, reportPath = _tmpReportPath, isLocked = _tmpIsLocked, towerId = _tmpTowerId, towerLat = _tmpTowerLat, towerLng = _tmpTowerLng, targetBearing = _tmpTargetBearing, finalBearing = _tmpFinalBearing, isAligned = _tmpIsAligned, domeAntennaQty = _tmpDomeAntennaQty, flatAntennaQty = _tmpFlatAntennaQty, qtyN2Way = _tmpQtyN2Way, qtyN3Way = _tmpQtyN3Way, qtyN4Way = _tmpQtyN4Way, qtySma2Way = _tmpQtySma2Way, qtySma3Way = _tmpQtySma3Way, qtySma4Way = _tmpQtySma4Way, connectorQty = _tmpConnectorQty, connectorType = _tmpConnectorType, cableType = _tmpCableType, surgeProtectorType = _tmpSurgeProtectorType, unitPortType = _tmpUnitPortType, selectedCableType = _tmpSelectedCableType, nTypeConnectorQty = _tmpNTypeConnectorQty, smaConnectorQty = _tmpSmaConnectorQty, outdoorAntennaType = _tmpOutdoorAntennaType, outdoorAntennaModel = _tmpOutdoorAntennaModel, outdoorAntennaGain = _tmpOutdoorAntennaGain, outdoorAntennaFreq = _tmpOutdoorAntennaFreq, outdoorAntennaConnector = _tmpOutdoorAntennaConnector, pole3mQty = _tmpPole3mQty, pole6mQty = _tmpPole6mQty, tripodSmallQty = _tmpTripodSmallQty, tripodMediumQty = _tmpTripodMediumQty, tripodLargeQty = _tmpTripodLargeQty, straight150mmQty = _tmpStraight150mmQty, straight300mmQty = _tmpStraight300mmQty, mastQty = _tmpMastQty, mastNotesJson = _tmpMastNotesJson, installationNotes = _tmpInstallationNotes, userId = _tmpUserId, remoteId = _tmpRemoteId, status = _tmpStatus, updatedAt = _tmpUpdatedAt)
    }

    /**
     * Reads a reading row back under the same 70 names the insert writes. For rows inserted with
     * id 0, the id read here is the one the database assigned.
     */
    private fun __entityStatementConverter_BandReadingEntity(_stmt: SQLiteStatement): BandReadingEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyId: Int = getColumnIndexOrThrow(_stmt, "surveyId")
        val _columnIndexOfIsBefore: Int = getColumnIndexOrThrow(_stmt, "isBefore")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
        val _columnIndexOfBandNo: Int = getColumnIndexOrThrow(_stmt, "bandNo")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfRsrp: Int = getColumnIndexOrThrow(_stmt, "rsrp")
        val _columnIndexOfSinr: Int = getColumnIndexOrThrow(_stmt, "sinr")
        val _columnIndexOfMcc: Int = getColumnIndexOrThrow(_stmt, "mcc")
        val _columnIndexOfMnc: Int = getColumnIndexOrThrow(_stmt, "mnc")
        val _columnIndexOfTac: Int = getColumnIndexOrThrow(_stmt, "tac")
        val _columnIndexOfEci: Int = getColumnIndexOrThrow(_stmt, "eci")
        val _columnIndexOfEnb: Int = getColumnIndexOrThrow(_stmt, "enb")
        val _columnIndexOfLcid: Int = getColumnIndexOrThrow(_stmt, "lcid")
        val _columnIndexOfPci: Int = getColumnIndexOrThrow(_stmt, "pci")
        val _columnIndexOfRsrq: Int = getColumnIndexOrThrow(_stmt, "rsrq")
        val _columnIndexOfRssnr: Int = getColumnIndexOrThrow(_stmt, "rssnr")
        val _columnIndexOfAsu: Int = getColumnIndexOrThrow(_stmt, "asu")
        val _columnIndexOfCqi: Int = getColumnIndexOrThrow(_stmt, "cqi")
        val _columnIndexOfTa: Int = getColumnIndexOrThrow(_stmt, "ta")
        val _columnIndexOfOperatorBands: Int = getColumnIndexOrThrow(_stmt, "operatorBands")
        val _columnIndexOfRat: Int = getColumnIndexOrThrow(_stmt, "rat")
        val _columnIndexOfEarfcn: Int = getColumnIndexOrThrow(_stmt, "earfcn")
        val _columnIndexOfRoaming: Int = getColumnIndexOrThrow(_stmt, "roaming")
        val _columnIndexOfN1Operator: Int = getColumnIndexOrThrow(_stmt, "n1Operator")
        val _columnIndexOfN1Band: Int = getColumnIndexOrThrow(_stmt, "n1Band")
        val _columnIndexOfN1Freq: Int = getColumnIndexOrThrow(_stmt, "n1Freq")
        val _columnIndexOfN1Rsrp: Int = getColumnIndexOrThrow(_stmt, "n1Rsrp")
        val _columnIndexOfN1Rsrq: Int = getColumnIndexOrThrow(_stmt, "n1Rsrq")
        val _columnIndexOfN1Sinr: Int = getColumnIndexOrThrow(_stmt, "n1Sinr")
        val _columnIndexOfN1Pci: Int = getColumnIndexOrThrow(_stmt, "n1Pci")
        val _columnIndexOfN1Tac: Int = getColumnIndexOrThrow(_stmt, "n1Tac")
        val _columnIndexOfN1Eci: Int = getColumnIndexOrThrow(_stmt, "n1Eci")
        val _columnIndexOfN1Enb: Int = getColumnIndexOrThrow(_stmt, "n1Enb")
        val _columnIndexOfN1Lcid: Int = getColumnIndexOrThrow(_stmt, "n1Lcid")
        val _columnIndexOfN2Operator: Int = getColumnIndexOrThrow(_stmt, "n2Operator")
        val _columnIndexOfN2Band: Int = getColumnIndexOrThrow(_stmt, "n2Band")
        val _columnIndexOfN2Freq: Int = getColumnIndexOrThrow(_stmt, "n2Freq")
        val _columnIndexOfN2Rsrp: Int = getColumnIndexOrThrow(_stmt, "n2Rsrp")
        val _columnIndexOfN2Rsrq: Int = getColumnIndexOrThrow(_stmt, "n2Rsrq")
        val _columnIndexOfN2Sinr: Int = getColumnIndexOrThrow(_stmt, "n2Sinr")
        val _columnIndexOfN2Pci: Int = getColumnIndexOrThrow(_stmt, "n2Pci")
        val _columnIndexOfN2Tac: Int = getColumnIndexOrThrow(_stmt, "n2Tac")
        val _columnIndexOfN2Eci: Int = getColumnIndexOrThrow(_stmt, "n2Eci")
        val _columnIndexOfN2Enb: Int = getColumnIndexOrThrow(_stmt, "n2Enb")
        val _columnIndexOfN2Lcid: Int = getColumnIndexOrThrow(_stmt, "n2Lcid")
        val _columnIndexOfN3Operator: Int = getColumnIndexOrThrow(_stmt, "n3Operator")
        val _columnIndexOfN3Band: Int = getColumnIndexOrThrow(_stmt, "n3Band")
        val _columnIndexOfN3Freq: Int = getColumnIndexOrThrow(_stmt, "n3Freq")
        val _columnIndexOfN3Rsrp: Int = getColumnIndexOrThrow(_stmt, "n3Rsrp")
        val _columnIndexOfN3Rsrq: Int = getColumnIndexOrThrow(_stmt, "n3Rsrq")
        val _columnIndexOfN3Sinr: Int = getColumnIndexOrThrow(_stmt, "n3Sinr")
        val _columnIndexOfN3Pci: Int = getColumnIndexOrThrow(_stmt, "n3Pci")
        val _columnIndexOfN3Tac: Int = getColumnIndexOrThrow(_stmt, "n3Tac")
        val _columnIndexOfN3Eci: Int = getColumnIndexOrThrow(_stmt, "n3Eci")
        val _columnIndexOfN3Enb: Int = getColumnIndexOrThrow(_stmt, "n3Enb")
        val _columnIndexOfN3Lcid: Int = getColumnIndexOrThrow(_stmt, "n3Lcid")
        val _columnIndexOfN4Operator: Int = getColumnIndexOrThrow(_stmt, "n4Operator")
        val _columnIndexOfN4Band: Int = getColumnIndexOrThrow(_stmt, "n4Band")
        val _columnIndexOfN4Freq: Int = getColumnIndexOrThrow(_stmt, "n4Freq")
        val _columnIndexOfN4Rsrp: Int = getColumnIndexOrThrow(_stmt, "n4Rsrp")
        val _columnIndexOfN4Rsrq: Int = getColumnIndexOrThrow(_stmt, "n4Rsrq")
        val _columnIndexOfN4Sinr: Int = getColumnIndexOrThrow(_stmt, "n4Sinr")
        val _columnIndexOfN4Pci: Int = getColumnIndexOrThrow(_stmt, "n4Pci")
        val _columnIndexOfN4Tac: Int = getColumnIndexOrThrow(_stmt, "n4Tac")
        val _columnIndexOfN4Eci: Int = getColumnIndexOrThrow(_stmt, "n4Eci")
        val _columnIndexOfN4Enb: Int = getColumnIndexOrThrow(_stmt, "n4Enb")
        val _columnIndexOfN4Lcid: Int = getColumnIndexOrThrow(_stmt, "n4Lcid")
        val _columnIndexOfIsActiveData: Int = getColumnIndexOrThrow(_stmt, "isActiveData")
        // A Long id; for rows inserted with id 0 it is the assigned rowid.
        val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
        val _tmpSurveyId: String = _stmt.getText(_columnIndexOfSurveyId)
        // Non-zero means true.
        val _tmpIsBefore: Boolean = _stmt.getLong(_columnIndexOfIsBefore).toInt() != 0
        // The slot comes back zero-based, as stored.
        val _tmpSimSlot: Int = _stmt.getLong(_columnIndexOfSimSlot).toInt()
        val _tmpOperatorName: String = _stmt.getText(_columnIndexOfOperatorName)
        val _tmpBandNo: String = _stmt.getText(_columnIndexOfBandNo)
        val _tmpFrequency: String = _stmt.getText(_columnIndexOfFrequency)
        val _tmpRsrp: String = _stmt.getText(_columnIndexOfRsrp)
        val _tmpSinr: String = _stmt.getText(_columnIndexOfSinr)
        val _tmpMcc: String = _stmt.getText(_columnIndexOfMcc)
        val _tmpMnc: String = _stmt.getText(_columnIndexOfMnc)
        val _tmpTac: String = _stmt.getText(_columnIndexOfTac)
        val _tmpEci: String = _stmt.getText(_columnIndexOfEci)
        val _tmpEnb: String = _stmt.getText(_columnIndexOfEnb)
        val _tmpLcid: String = _stmt.getText(_columnIndexOfLcid)
        val _tmpPci: String = _stmt.getText(_columnIndexOfPci)
        val _tmpRsrq: String = _stmt.getText(_columnIndexOfRsrq)
        val _tmpRssnr: String = _stmt.getText(_columnIndexOfRssnr)
        val _tmpAsu: String = _stmt.getText(_columnIndexOfAsu)
        val _tmpCqi: String = _stmt.getText(_columnIndexOfCqi)
        val _tmpTa: String = _stmt.getText(_columnIndexOfTa)
        val _tmpOperatorBands: String = _stmt.getText(_columnIndexOfOperatorBands)
        val _tmpRat: String = _stmt.getText(_columnIndexOfRat)
        val _tmpEarfcn: String = _stmt.getText(_columnIndexOfEarfcn)
        val _tmpRoaming: String = _stmt.getText(_columnIndexOfRoaming)
        // Neighbour fields are read as non-null text, four blocks of eleven, mirroring the insert.
        val _tmpN1Operator: String = _stmt.getText(_columnIndexOfN1Operator)
        val _tmpN1Band: String = _stmt.getText(_columnIndexOfN1Band)
        val _tmpN1Freq: String = _stmt.getText(_columnIndexOfN1Freq)
        val _tmpN1Rsrp: String = _stmt.getText(_columnIndexOfN1Rsrp)
        val _tmpN1Rsrq: String = _stmt.getText(_columnIndexOfN1Rsrq)
        val _tmpN1Sinr: String = _stmt.getText(_columnIndexOfN1Sinr)
        val _tmpN1Pci: String = _stmt.getText(_columnIndexOfN1Pci)
        val _tmpN1Tac: String = _stmt.getText(_columnIndexOfN1Tac)
        val _tmpN1Eci: String = _stmt.getText(_columnIndexOfN1Eci)
        val _tmpN1Enb: String = _stmt.getText(_columnIndexOfN1Enb)
        val _tmpN1Lcid: String = _stmt.getText(_columnIndexOfN1Lcid)
        val _tmpN2Operator: String = _stmt.getText(_columnIndexOfN2Operator)
        val _tmpN2Band: String = _stmt.getText(_columnIndexOfN2Band)
        val _tmpN2Freq: String = _stmt.getText(_columnIndexOfN2Freq)
        val _tmpN2Rsrp: String = _stmt.getText(_columnIndexOfN2Rsrp)
        val _tmpN2Rsrq: String = _stmt.getText(_columnIndexOfN2Rsrq)
        val _tmpN2Sinr: String = _stmt.getText(_columnIndexOfN2Sinr)
        val _tmpN2Pci: String = _stmt.getText(_columnIndexOfN2Pci)
        val _tmpN2Tac: String = _stmt.getText(_columnIndexOfN2Tac)
        val _tmpN2Eci: String = _stmt.getText(_columnIndexOfN2Eci)
        val _tmpN2Enb: String = _stmt.getText(_columnIndexOfN2Enb)
        val _tmpN2Lcid: String = _stmt.getText(_columnIndexOfN2Lcid)
        val _tmpN3Operator: String = _stmt.getText(_columnIndexOfN3Operator)
        val _tmpN3Band: String = _stmt.getText(_columnIndexOfN3Band)
        val _tmpN3Freq: String = _stmt.getText(_columnIndexOfN3Freq)
        val _tmpN3Rsrp: String = _stmt.getText(_columnIndexOfN3Rsrp)
        val _tmpN3Rsrq: String = _stmt.getText(_columnIndexOfN3Rsrq)
        val _tmpN3Sinr: String = _stmt.getText(_columnIndexOfN3Sinr)
        val _tmpN3Pci: String = _stmt.getText(_columnIndexOfN3Pci)
        val _tmpN3Tac: String = _stmt.getText(_columnIndexOfN3Tac)
        val _tmpN3Eci: String = _stmt.getText(_columnIndexOfN3Eci)
        val _tmpN3Enb: String = _stmt.getText(_columnIndexOfN3Enb)
        val _tmpN3Lcid: String = _stmt.getText(_columnIndexOfN3Lcid)
        val _tmpN4Operator: String = _stmt.getText(_columnIndexOfN4Operator)
        val _tmpN4Band: String = _stmt.getText(_columnIndexOfN4Band)
        val _tmpN4Freq: String = _stmt.getText(_columnIndexOfN4Freq)
        val _tmpN4Rsrp: String = _stmt.getText(_columnIndexOfN4Rsrp)
        val _tmpN4Rsrq: String = _stmt.getText(_columnIndexOfN4Rsrq)
        val _tmpN4Sinr: String = _stmt.getText(_columnIndexOfN4Sinr)
        val _tmpN4Pci: String = _stmt.getText(_columnIndexOfN4Pci)
        val _tmpN4Tac: String = _stmt.getText(_columnIndexOfN4Tac)
        val _tmpN4Eci: String = _stmt.getText(_columnIndexOfN4Eci)
        val _tmpN4Enb: String = _stmt.getText(_columnIndexOfN4Enb)
        val _tmpN4Lcid: String = _stmt.getText(_columnIndexOfN4Lcid)
        // isActiveData is the last column, read the same way as isBefore.
        val _tmpIsActiveData: Boolean = _stmt.getLong(_columnIndexOfIsActiveData).toInt() != 0
        return BandReadingEntity(id = _tmpId, surveyId = _tmpSurveyId, isBefore = _tmpIsBefore, simSlot = _tmpSimSlot, operatorName = _tmpOperatorName, bandNo = _tmpBandNo, frequency = _tmpFrequency, rsrp = _tmpRsrp, sinr = _tmpSinr, mcc = _tmpMcc, mnc = _tmpMnc, tac = _tmpTac, eci = _tmpEci, enb = _tmpEnb, lcid = _tmpLcid, pci = _tmpPci, rsrq = _tmpRsrq, rssnr = _tmpRssnr, asu = _tmpAsu, cqi = _tmpCqi, ta = _tmpTa, operatorBands = _tmpOperatorBands, rat = _tmpRat, earfcn = _tmpEarfcn, roaming = _tmpRoaming, n1Operator = _tmpN1Operator, n1Band = _tmpN1Band, n1Freq = _tmpN1Freq, n1Rsrp = _tmpN1Rsrp, n1Rsrq = _tmpN1Rsrq, n1Sinr = _tmpN1Sinr, n1Pci = _tmpN1Pci, n1Tac = _tmpN1Tac, n1Eci = _tmpN1Eci, n1Enb = _tmpN1Enb, n1Lcid = _tmpN1Lcid, n2Operator = _tmpN2Operator, n2Band = _tmpN2Band, n2Freq = _tmpN2Freq, n2Rsrp = _tmpN2Rsrp, n2Rsrq = _tmpN2Rsrq, n2Sinr = _tmpN2Sinr, n2Pci = _tmpN2Pci, n2Tac = _tmpN2Tac, n2Eci = _tmpN2Eci, n2Enb = _tmpN2Enb, n2Lcid = _tmpN2Lcid, n3Operator = _tmpN3Operator, n3Band = _tmpN3Band, n3Freq = _tmpN3Freq, n3Rsrp = _tmpN3Rsrp, n3Rsrq = _tmpN3Rsrq, n3Sinr = _tmpN3Sinr, n3Pci = _tmpN3Pci, n3Tac = _tmpN3Tac, n3Eci = _tmpN3Eci, n3Enb = _tmpN3Enb, n3Lcid = _tmpN3Lcid, n4Operator = _tmpN4Operator, n4Band = _tmpN4Band, n4Freq = _tmpN4Freq, n4Rsrp = _tmpN4Rsrp, n4Rsrq = _tmpN4Rsrq, n4Sinr = _tmpN4Sinr, n4Pci = _tmpN4Pci, n4Tac = _tmpN4Tac, n4Eci = _tmpN4Eci, n4Enb = _tmpN4Enb, n4Lcid = _tmpN4Lcid, isActiveData = _tmpIsActiveData)
    }

    /**
     * Reads speed test rows back: speeds are narrowed to Float, and ping and jitter are cut to
     * Int.
     */
    private fun __entityStatementConverter_SpeedTestResultEntity(_stmt: SQLiteStatement): SpeedTestResultEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyId: Int = getColumnIndexOrThrow(_stmt, "surveyId")
        val _columnIndexOfInterfaceName: Int = getColumnIndexOrThrow(_stmt, "interfaceName")
        val _columnIndexOfDownloadSpeed: Int = getColumnIndexOrThrow(_stmt, "downloadSpeed")
        val _columnIndexOfUploadSpeed: Int = getColumnIndexOrThrow(_stmt, "uploadSpeed")
        val _columnIndexOfPing: Int = getColumnIndexOrThrow(_stmt, "ping")
        val _columnIndexOfJitter: Int = getColumnIndexOrThrow(_stmt, "jitter")
        val _columnIndexOfIsBefore: Int = getColumnIndexOrThrow(_stmt, "isBefore")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
        val _tmpSurveyId: String = _stmt.getText(_columnIndexOfSurveyId)
        val _tmpInterfaceName: String = _stmt.getText(_columnIndexOfInterfaceName)
        val _tmpDownloadSpeed: Float = _stmt.getDouble(_columnIndexOfDownloadSpeed).toFloat()
        val _tmpUploadSpeed: Float = _stmt.getDouble(_columnIndexOfUploadSpeed).toFloat()
        val _tmpPing: Int = _stmt.getLong(_columnIndexOfPing).toInt()
        val _tmpJitter: Int = _stmt.getLong(_columnIndexOfJitter).toInt()
        // isBefore is stored as 1 or 0.
        val _tmpIsBefore: Boolean = _stmt.getLong(_columnIndexOfIsBefore).toInt() != 0
        val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
        return SpeedTestResultEntity(id = _tmpId, surveyId = _tmpSurveyId, interfaceName = _tmpInterfaceName, downloadSpeed = _tmpDownloadSpeed, uploadSpeed = _tmpUploadSpeed, ping = _tmpPing, jitter = _tmpJitter, isBefore = _tmpIsBefore, timestamp = _tmpTimestamp)
    }

    /**
     * Reads profiles back, countryCode first; ituRegion and maxAllowedGain are cut to Int.
     */
    private fun __entityStatementConverter_RegulatoryProfileEntity(_stmt: SQLiteStatement): RegulatoryProfileEntity {
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _columnIndexOfItuRegion: Int = getColumnIndexOrThrow(_stmt, "ituRegion")
        val _columnIndexOfSupportedLteBands: Int = getColumnIndexOrThrow(_stmt, "supportedLteBands")
        val _columnIndexOfSupported5gBands: Int = getColumnIndexOrThrow(_stmt, "supported5gBands")
        val _columnIndexOfRegulatoryStandard: Int = getColumnIndexOrThrow(_stmt, "regulatoryStandard")
        val _columnIndexOfMaxAllowedGain: Int = getColumnIndexOrThrow(_stmt, "maxAllowedGain")
        val _tmpCountryCode: String = _stmt.getText(_columnIndexOfCountryCode)
        val _tmpItuRegion: Int = _stmt.getLong(_columnIndexOfItuRegion).toInt()
        val _tmpSupportedLteBands: String = _stmt.getText(_columnIndexOfSupportedLteBands)
        val _tmpSupported5gBands: String = _stmt.getText(_columnIndexOfSupported5gBands)
        val _tmpRegulatoryStandard: String = _stmt.getText(_columnIndexOfRegulatoryStandard)
        val _tmpMaxAllowedGain: Int = _stmt.getLong(_columnIndexOfMaxAllowedGain).toInt()
        return RegulatoryProfileEntity(countryCode = _tmpCountryCode, ituRegion = _tmpItuRegion, supportedLteBands = _tmpSupportedLteBands, supported5gBands = _tmpSupported5gBands, regulatoryStandard = _tmpRegulatoryStandard, maxAllowedGain = _tmpMaxAllowedGain)
    }

    /**
     * Reads hardware items back; the id and all text columns are read with no null check.
     */
    private fun __entityStatementConverter_HardwareItemEntity(_stmt: SQLiteStatement): HardwareItemEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfModelNumber: Int = getColumnIndexOrThrow(_stmt, "modelNumber")
        val _columnIndexOfSpecifications: Int = getColumnIndexOrThrow(_stmt, "specifications")
        val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unitOfMeasure")
        // An Int id, read as Long and then cut.
        val _tmpId: Int = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpName: String = _stmt.getText(_columnIndexOfName)
        val _tmpCategory: String = _stmt.getText(_columnIndexOfCategory)
        val _tmpModelNumber: String = _stmt.getText(_columnIndexOfModelNumber)
        val _tmpSpecifications: String = _stmt.getText(_columnIndexOfSpecifications)
        val _tmpUnitOfMeasure: String = _stmt.getText(_columnIndexOfUnitOfMeasure)
        return HardwareItemEntity(id = _tmpId, name = _tmpName, category = _tmpCategory, modelNumber = _tmpModelNumber, specifications = _tmpSpecifications, unitOfMeasure = _tmpUnitOfMeasure)
    }

    /**
     * Reads booster rows back, cutting the five thresholds and limits from Long to Int.
     */
    private fun __entityStatementConverter_BoosterCatalogItemEntity(_stmt: SQLiteStatement): BoosterCatalogItemEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfBoosterType: Int = getColumnIndexOrThrow(_stmt, "boosterType")
        val _columnIndexOfDonorAntenna: Int = getColumnIndexOrThrow(_stmt, "donorAntenna")
        val _columnIndexOfIndoorAntenna: Int = getColumnIndexOrThrow(_stmt, "indoorAntenna")
        val _columnIndexOfConditionType: Int = getColumnIndexOrThrow(_stmt, "conditionType")
        val _columnIndexOfMinRsrp: Int = getColumnIndexOrThrow(_stmt, "minRsrp")
        val _columnIndexOfMinSinr: Int = getColumnIndexOrThrow(_stmt, "minSinr")
        val _columnIndexOfMinBands: Int = getColumnIndexOrThrow(_stmt, "minBands")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxGain: Int = getColumnIndexOrThrow(_stmt, "maxGain")
        val _columnIndexOfFrequencyRange: Int = getColumnIndexOrThrow(_stmt, "frequencyRange")
        val _tmpId: Int = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpModelName: String = _stmt.getText(_columnIndexOfModelName)
        val _tmpBoosterType: String = _stmt.getText(_columnIndexOfBoosterType)
        val _tmpDonorAntenna: String = _stmt.getText(_columnIndexOfDonorAntenna)
        val _tmpIndoorAntenna: String = _stmt.getText(_columnIndexOfIndoorAntenna)
        val _tmpConditionType: String = _stmt.getText(_columnIndexOfConditionType)
        // minRsrp keeps its sign, so -110 reads back as -110.
        val _tmpMinRsrp: Int = _stmt.getLong(_columnIndexOfMinRsrp).toInt()
        val _tmpMinSinr: Int = _stmt.getLong(_columnIndexOfMinSinr).toInt()
        val _tmpMinBands: Int = _stmt.getLong(_columnIndexOfMinBands).toInt()
        val _tmpPriority: Int = _stmt.getLong(_columnIndexOfPriority).toInt()
        val _tmpMaxGain: Int = _stmt.getLong(_columnIndexOfMaxGain).toInt()
        val _tmpFrequencyRange: String = _stmt.getText(_columnIndexOfFrequencyRange)
        return BoosterCatalogItemEntity(id = _tmpId, modelName = _tmpModelName, boosterType = _tmpBoosterType, donorAntenna = _tmpDonorAntenna, indoorAntenna = _tmpIndoorAntenna, conditionType = _tmpConditionType, minRsrp = _tmpMinRsrp, minSinr = _tmpMinSinr, minBands = _tmpMinBands, priority = _tmpPriority, maxGain = _tmpMaxGain, frequencyRange = _tmpFrequencyRange)
    }

    /**
     * Reads antenna rows back; three of their columns may be NULL.
     */
    private fun __entityStatementConverter_AntennaEntity(_stmt: SQLiteStatement): AntennaEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFrequencyRange: Int = getColumnIndexOrThrow(_stmt, "frequencyRange")
        val _columnIndexOfGain: Int = getColumnIndexOrThrow(_stmt, "gain")
        val _columnIndexOfConnector: Int = getColumnIndexOrThrow(_stmt, "connector")
        val _columnIndexOfSpecsJson: Int = getColumnIndexOrThrow(_stmt, "specsJson")
        val _tmpId: Int = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpModel: String = _stmt.getText(_columnIndexOfModel)
        val _tmpCategory: String = _stmt.getText(_columnIndexOfCategory)
        // Each optional column is checked with isNull first, so SQL NULL gives null.
        val _tmpFrequencyRange: String? = if (_stmt.isNull(_columnIndexOfFrequencyRange)) null else _stmt.getText(_columnIndexOfFrequencyRange)
        val _tmpGain: String? = if (_stmt.isNull(_columnIndexOfGain)) null else _stmt.getText(_columnIndexOfGain)
        val _tmpConnector: String? = if (_stmt.isNull(_columnIndexOfConnector)) null else _stmt.getText(_columnIndexOfConnector)
        // specsJson is required text.
        val _tmpSpecsJson: String = _stmt.getText(_columnIndexOfSpecsJson)
        return AntennaEntity(id = _tmpId, model = _tmpModel, category = _tmpCategory, frequencyRange = _tmpFrequencyRange, gain = _tmpGain, connector = _tmpConnector, specsJson = _tmpSpecsJson)
    }

    /**
     * Reads photo rows back with the stored fileUri untouched.
     */
    private fun __entityStatementConverter_SurveyPhotoEntity(_stmt: SQLiteStatement): SurveyPhotoEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyId: Int = getColumnIndexOrThrow(_stmt, "surveyId")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "fileUri")
        val _columnIndexOfPhotoCategory: Int = getColumnIndexOrThrow(_stmt, "photoCategory")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
        val _tmpSurveyId: String = _stmt.getText(_columnIndexOfSurveyId)
        val _tmpFileUri: String = _stmt.getText(_columnIndexOfFileUri)
        val _tmpPhotoCategory: String = _stmt.getText(_columnIndexOfPhotoCategory)
        val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
        return SurveyPhotoEntity(id = _tmpId, surveyId = _tmpSurveyId, fileUri = _tmpFileUri, photoCategory = _tmpPhotoCategory, timestamp = _tmpTimestamp)
    }

    /**
     * Reads backup rows back; all text columns are read as non-null.
     */
    private fun __entityStatementConverter_SiteReportBackupEntity(_stmt: SQLiteStatement): SiteReportBackupEntity {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfMetricsSummary: Int = getColumnIndexOrThrow(_stmt, "metricsSummary")
        val _columnIndexOfPublicStorageUrl: Int = getColumnIndexOrThrow(_stmt, "publicStorageUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
        val _tmpRemoteId: String = _stmt.getText(_columnIndexOfRemoteId)
        val _tmpUserId: String = _stmt.getText(_columnIndexOfUserId)
        val _tmpSiteName: String = _stmt.getText(_columnIndexOfSiteName)
        val _tmpMetricsSummary: String = _stmt.getText(_columnIndexOfMetricsSummary)
        val _tmpPublicStorageUrl: String = _stmt.getText(_columnIndexOfPublicStorageUrl)
        // createdAt is read as a Long, the same type the backup queries sort by.
        val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
        return SiteReportBackupEntity(id = _tmpId, remoteId = _tmpRemoteId, userId = _tmpUserId, siteName = _tmpSiteName, metricsSummary = _tmpMetricsSummary, publicStorageUrl = _tmpPublicStorageUrl, createdAt = _tmpCreatedAt)
    }

    /**
     * Nothing here is per instance; the companion only reports converters.
     */
    companion object {
        /**
         * No converters are supplied from outside, since the class creates its own
         * SurveyConverters.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
