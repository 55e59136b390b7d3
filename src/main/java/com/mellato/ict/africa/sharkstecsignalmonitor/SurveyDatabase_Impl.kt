/*
 * Backs the app's local SQLite store with Room: it creates nine data tables, two unique indices
 * and Room's own bookkeeping table, checks an opened file against the expected column layout, sets
 * up change tracking and hands out one survey DAO. Room drives the lifecycle through the delegate
 * from createOpenDelegate. createAllTables runs for a new file, onPreMigrate and onPostMigrate
 * wrap upgrades, onValidateSchema checks each table, and onOpen starts invalidation tracking. The
 * nine table names repeat in the create, drop, tracker and clear code, and the DDL must match the
 * TableInfo expectations column for column. Any schema change therefore has to update all of them
 * together, along with the version and identity hash.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Silences unchecked-cast, deprecation, removal and redundant-projection warnings for the whole
 * class; the annotation has no effect at runtime.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SurveyDatabase_Impl : SurveyDatabase() {
    /**
     * The DAO sits behind a Kotlin lazy, so SurveyDao_Impl is built on the first surveyDao() call
     * and that same instance is returned for the life of this database object. The default lazy
     * mode synchronizes initialization, so callers racing on the first access still share one
     * instance.
     */
    private val surveyDaoLazy: Lazy<SurveyDao> = lazy {
        // The DAO receives this database object, so each database instance gets its own DAO and a
        // second instance never shares it.
        SurveyDao_Impl(this)
    }

    /**
     * Room calls this while setting the database up and uses the returned delegate for creation,
     * migration, validation and opening; every callback receives the live SQLiteConnection that
     * Room is working on.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The arguments are the schema version (42), the identity hash of the current schema and a
        // legacy hash. On open, Room compares the hash stored in room_master_table with these. A
        // schema edit must come with a new hash and a version bump, otherwise opening an existing
        // file fails the identity check.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(42, "49b132a6fdb7a20f2330bb1a3849505f", "11da4cea2ebf7e57663929d4cf1ff330") {
            // Each statement uses IF NOT EXISTS, so running this over a file that already has some
            // of the tables leaves those tables and their rows untouched and creates only the
            // missing ones. The statements run in order, so each index is created after its table.
            public override fun createAllTables(connection: SQLiteConnection) {
                // surveys has a TEXT primary key, so ids come from the caller rather than SQLite.
                // Of its 64 columns, all are NOT NULL except buildingSize, buildingLevels,
                // internalWalls, ceilingType, coverageGoal and reportPath, and each declared type
                // is the same one listed for it in onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `surveys` (`id` TEXT NOT NULL, `clientName` TEXT NOT NULL, `clientCompanyName` TEXT NOT NULL, `siteAddress` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `siteLocation` TEXT NOT NULL, `surveyData` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `date` INTEGER NOT NULL, `mountingAvailable` INTEGER NOT NULL, `powerAvailable` INTEGER NOT NULL, `cableRouteClear` INTEGER NOT NULL, `ceilingAccess` INTEGER NOT NULL, `solarPowerRequired` INTEGER NOT NULL, `estimatedCableLength` REAL NOT NULL, `manualCableExtra` REAL NOT NULL, `buildingSize` TEXT, `buildingLevels` TEXT, `internalWalls` TEXT, `ceilingType` TEXT, `coverageGoal` TEXT, `reportPath` TEXT, `isLocked` INTEGER NOT NULL, `towerId` TEXT NOT NULL, `towerLat` REAL NOT NULL, `towerLng` REAL NOT NULL, `targetBearing` REAL NOT NULL, `finalBearing` REAL NOT NULL, `isAligned` INTEGER NOT NULL, `domeAntennaQty` INTEGER NOT NULL, `flatAntennaQty` INTEGER NOT NULL, `qtyN2Way` INTEGER NOT NULL, `qtyN3Way` INTEGER NOT NULL, `qtyN4Way` INTEGER NOT NULL, `qtySma2Way` INTEGER NOT NULL, `qtySma3Way` INTEGER NOT NULL, `qtySma4Way` INTEGER NOT NULL, `connectorQty` INTEGER NOT NULL, `connectorType` TEXT NOT NULL, `cableType` TEXT NOT NULL, `surgeProtectorType` TEXT NOT NULL, `unitPortType` TEXT NOT NULL, `selectedCableType` TEXT NOT NULL, `nTypeConnectorQty` INTEGER NOT NULL, `smaConnectorQty` INTEGER NOT NULL, `outdoorAntennaType` TEXT NOT NULL, `outdoorAntennaModel` TEXT NOT NULL, `outdoorAntennaGain` TEXT NOT NULL, `outdoorAntennaFreq` TEXT NOT NULL, `outdoorAntennaConnector` TEXT NOT NULL, `pole3mQty` INTEGER NOT NULL, `pole6mQty` INTEGER NOT NULL, `tripodSmallQty` INTEGER NOT NULL, `tripodMediumQty` INTEGER NOT NULL, `tripodLargeQty` INTEGER NOT NULL, `straight150mmQty` INTEGER NOT NULL, `straight300mmQty` INTEGER NOT NULL, `mastQty` INTEGER NOT NULL, `mastNotesJson` TEXT NOT NULL, `installationNotes` TEXT NOT NULL, `userId` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `status` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // AUTOINCREMENT makes SQLite assign ids that are never reused after a row is
                // deleted. surveyId is plain TEXT with no foreign key, so nothing at the SQL level
                // removes photo rows when a survey row is deleted.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `survey_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surveyId` TEXT NOT NULL, `fileUri` TEXT NOT NULL, `photoCategory` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
                // Unique pair index: each surveyId can hold at most one row per photoCategory.
                // Inserting a second row with an existing (surveyId, photoCategory) pair violates
                // the constraint, and the outcome then depends on the conflict strategy of the
                // insert.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_survey_photos_surveyId_photoCategory` ON `survey_photos` (`surveyId`, `photoCategory`)")
                // band_readings has 70 columns, all NOT NULL and nearly all TEXT, so radio values
                // such as rsrp, sinr and pci are stored as strings. An SQL ORDER BY rsrp therefore
                // compares text: '-100' sorts before '-95' because '1' < '9'. The n1 to n4
                // prefixes each repeat the same eleven fields (Operator through Lcid).
                connection.execSQL("CREATE TABLE IF NOT EXISTS `band_readings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surveyId` TEXT NOT NULL, `isBefore` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `operatorName` TEXT NOT NULL, `bandNo` TEXT NOT NULL, `frequency` TEXT NOT NULL, `rsrp` TEXT NOT NULL, `sinr` TEXT NOT NULL, `mcc` TEXT NOT NULL, `mnc` TEXT NOT NULL, `tac` TEXT NOT NULL, `eci` TEXT NOT NULL, `enb` TEXT NOT NULL, `lcid` TEXT NOT NULL, `pci` TEXT NOT NULL, `rsrq` TEXT NOT NULL, `rssnr` TEXT NOT NULL, `asu` TEXT NOT NULL, `cqi` TEXT NOT NULL, `ta` TEXT NOT NULL, `operatorBands` TEXT NOT NULL, `rat` TEXT NOT NULL, `earfcn` TEXT NOT NULL, `roaming` TEXT NOT NULL, `n1Operator` TEXT NOT NULL, `n1Band` TEXT NOT NULL, `n1Freq` TEXT NOT NULL, `n1Rsrp` TEXT NOT NULL, `n1Rsrq` TEXT NOT NULL, `n1Sinr` TEXT NOT NULL, `n1Pci` TEXT NOT NULL, `n1Tac` TEXT NOT NULL, `n1Eci` TEXT NOT NULL, `n1Enb` TEXT NOT NULL, `n1Lcid` TEXT NOT NULL, `n2Operator` TEXT NOT NULL, `n2Band` TEXT NOT NULL, `n2Freq` TEXT NOT NULL, `n2Rsrp` TEXT NOT NULL, `n2Rsrq` TEXT NOT NULL, `n2Sinr` TEXT NOT NULL, `n2Pci` TEXT NOT NULL, `n2Tac` TEXT NOT NULL, `n2Eci` TEXT NOT NULL, `n2Enb` TEXT NOT NULL, `n2Lcid` TEXT NOT NULL, `n3Operator` TEXT NOT NULL, `n3Band` TEXT NOT NULL, `n3Freq` TEXT NOT NULL, `n3Rsrp` TEXT NOT NULL, `n3Rsrq` TEXT NOT NULL, `n3Sinr` TEXT NOT NULL, `n3Pci` TEXT NOT NULL, `n3Tac` TEXT NOT NULL, `n3Eci` TEXT NOT NULL, `n3Enb` TEXT NOT NULL, `n3Lcid` TEXT NOT NULL, `n4Operator` TEXT NOT NULL, `n4Band` TEXT NOT NULL, `n4Freq` TEXT NOT NULL, `n4Rsrp` TEXT NOT NULL, `n4Rsrq` TEXT NOT NULL, `n4Sinr` TEXT NOT NULL, `n4Pci` TEXT NOT NULL, `n4Tac` TEXT NOT NULL, `n4Eci` TEXT NOT NULL, `n4Enb` TEXT NOT NULL, `n4Lcid` TEXT NOT NULL, `isActiveData` INTEGER NOT NULL)")
                // Speeds are REAL while ping and jitter are INTEGER. Rows are tied to a survey
                // only through the surveyId text, and no index covers it, so filtering by survey
                // scans the whole table.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `speed_test_results` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surveyId` TEXT NOT NULL, `interfaceName` TEXT NOT NULL, `downloadSpeed` REAL NOT NULL, `uploadSpeed` REAL NOT NULL, `ping` INTEGER NOT NULL, `jitter` INTEGER NOT NULL, `isBefore` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
                // Keyed by countryCode text, so there is at most one profile per code. Each band
                // list is a single TEXT column, so however the entity represents a list, it is
                // stored here as one string.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `regulatory_profiles` (`countryCode` TEXT NOT NULL, `ituRegion` INTEGER NOT NULL, `supportedLteBands` TEXT NOT NULL, `supported5gBands` TEXT NOT NULL, `regulatoryStandard` TEXT NOT NULL, `maxAllowedGain` INTEGER NOT NULL, PRIMARY KEY(`countryCode`))")
                // id is INTEGER with a table-level PRIMARY KEY and no AUTOINCREMENT, the same
                // shape as antennas_catalog and hardware_inventory. Such a key aliases SQLite's
                // rowid, so ids freed by deleted rows can be handed out again, unlike in the
                // AUTOINCREMENT tables.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `booster_catalog` (`id` INTEGER NOT NULL, `modelName` TEXT NOT NULL, `boosterType` TEXT NOT NULL, `donorAntenna` TEXT NOT NULL, `indoorAntenna` TEXT NOT NULL, `conditionType` TEXT NOT NULL, `minRsrp` INTEGER NOT NULL, `minSinr` INTEGER NOT NULL, `minBands` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `maxGain` INTEGER NOT NULL, `frequencyRange` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // frequencyRange, gain and connector are the only nullable columns here, matching
                // the false notNull flags in the antennas_catalog expectations.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `antennas_catalog` (`id` INTEGER NOT NULL, `model` TEXT NOT NULL, `category` TEXT NOT NULL, `frequencyRange` TEXT, `gain` TEXT, `connector` TEXT, `specsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `hardware_inventory` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `modelNumber` TEXT NOT NULL, `specifications` TEXT NOT NULL, `unitOfMeasure` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // Backups have an autoincrement local id plus a remoteId that the next index makes
                // unique. createdAt is INTEGER here while surveys.createdAt is TEXT, so the two
                // columns do not compare numerically with each other in SQL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `site_report_backups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `remoteId` TEXT NOT NULL, `userId` TEXT NOT NULL, `siteName` TEXT NOT NULL, `metricsSummary` TEXT NOT NULL, `publicStorageUrl` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
                // At most one backup row per remoteId; a repeated remoteId violates this
                // constraint instead of adding a second copy.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_site_report_backups_remoteId` ON `site_report_backups` (`remoteId`)")
                // Room's bookkeeping table is created here, but dropAllTables never drops it and
                // it is absent from the tracker and clear lists, so its single row outlives resets
                // of the data tables.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on the fixed key 42 keeps exactly one row and overwrites any
                // older hash. The string written here equals the delegate's identityHash, which is
                // what lets the next open pass the identity check.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49b132a6fdb7a20f2330bb1a3849505f')")
            }

            // Drops the nine data tables for a destructive rebuild. Their order does not matter
            // because no table declares a foreign key. room_master_table is kept, and
            // createAllTables rewrites its row.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `surveys`")
                connection.execSQL("DROP TABLE IF EXISTS `survey_photos`")
                connection.execSQL("DROP TABLE IF EXISTS `band_readings`")
                connection.execSQL("DROP TABLE IF EXISTS `speed_test_results`")
                connection.execSQL("DROP TABLE IF EXISTS `regulatory_profiles`")
                connection.execSQL("DROP TABLE IF EXISTS `booster_catalog`")
                connection.execSQL("DROP TABLE IF EXISTS `antennas_catalog`")
                connection.execSQL("DROP TABLE IF EXISTS `hardware_inventory`")
                connection.execSQL("DROP TABLE IF EXISTS `site_report_backups`")
            }

            // Empty, so no seed rows are written when the file is first created. Catalog and
            // profile tables such as booster_catalog start with no rows from this class.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Runs on each open and starts invalidation tracking on this connection. From then on,
            // observers of the nine tables listed in createInvalidationTracker are notified when
            // those tables change.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Before any migration step runs, removes the triggers Room installs to keep FTS
            // tables in sync. The shadow-table map in createInvalidationTracker is empty, so no
            // FTS tables are declared here.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // Empty, so nothing extra runs once the migration steps have finished.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo for each table in turn, reads the actual layout from
            // the connection and stops at the first mismatch. The invalid result it returns names
            // the table and its entity class and prints the Expected and Found layouts; tables
            // after a failure are not checked. A migration that leaves any column type, null flag,
            // key position or index different from what is listed here makes opening fail.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // Keys are column names, so insertion order does not matter; the comparison with
                // the read layout matches columns by name.
                val _columnsSurveys: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The Column arguments are name, declared type, notNull, primary-key position,
                // default value and origin. Position 1 marks id as the first and only key column,
                // 0 marks every other column as outside the key, and a null default means no
                // DEFAULT clause is expected.
                _columnsSurveys.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("clientCompanyName", TableInfo.Column("clientCompanyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("siteAddress", TableInfo.Column("siteAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("siteLocation", TableInfo.Column("siteLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("surveyData", TableInfo.Column("surveyData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("mountingAvailable", TableInfo.Column("mountingAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("powerAvailable", TableInfo.Column("powerAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("cableRouteClear", TableInfo.Column("cableRouteClear", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("ceilingAccess", TableInfo.Column("ceilingAccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("solarPowerRequired", TableInfo.Column("solarPowerRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("estimatedCableLength", TableInfo.Column("estimatedCableLength", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("manualCableExtra", TableInfo.Column("manualCableExtra", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // notNull false: buildingSize through reportPath are the six nullable surveys
                // columns, matching the DDL that omits NOT NULL for them. Flipping one flag here
                // without changing the DDL makes validation fail even on a fresh install.
                _columnsSurveys.put("buildingSize", TableInfo.Column("buildingSize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("buildingLevels", TableInfo.Column("buildingLevels", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("internalWalls", TableInfo.Column("internalWalls", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("ceilingType", TableInfo.Column("ceilingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("coverageGoal", TableInfo.Column("coverageGoal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("reportPath", TableInfo.Column("reportPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("isLocked", TableInfo.Column("isLocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("towerId", TableInfo.Column("towerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("towerLat", TableInfo.Column("towerLat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("towerLng", TableInfo.Column("towerLng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("targetBearing", TableInfo.Column("targetBearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("finalBearing", TableInfo.Column("finalBearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("isAligned", TableInfo.Column("isAligned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("domeAntennaQty", TableInfo.Column("domeAntennaQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("flatAntennaQty", TableInfo.Column("flatAntennaQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtyN2Way", TableInfo.Column("qtyN2Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtyN3Way", TableInfo.Column("qtyN3Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtyN4Way", TableInfo.Column("qtyN4Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtySma2Way", TableInfo.Column("qtySma2Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtySma3Way", TableInfo.Column("qtySma3Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("qtySma4Way", TableInfo.Column("qtySma4Way", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("connectorQty", TableInfo.Column("connectorQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("connectorType", TableInfo.Column("connectorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("cableType", TableInfo.Column("cableType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("surgeProtectorType", TableInfo.Column("surgeProtectorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("unitPortType", TableInfo.Column("unitPortType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("selectedCableType", TableInfo.Column("selectedCableType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("nTypeConnectorQty", TableInfo.Column("nTypeConnectorQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("smaConnectorQty", TableInfo.Column("smaConnectorQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("outdoorAntennaType", TableInfo.Column("outdoorAntennaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("outdoorAntennaModel", TableInfo.Column("outdoorAntennaModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("outdoorAntennaGain", TableInfo.Column("outdoorAntennaGain", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("outdoorAntennaFreq", TableInfo.Column("outdoorAntennaFreq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("outdoorAntennaConnector", TableInfo.Column("outdoorAntennaConnector", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("pole3mQty", TableInfo.Column("pole3mQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("pole6mQty", TableInfo.Column("pole6mQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("tripodSmallQty", TableInfo.Column("tripodSmallQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("tripodMediumQty", TableInfo.Column("tripodMediumQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("tripodLargeQty", TableInfo.Column("tripodLargeQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("straight150mmQty", TableInfo.Column("straight150mmQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("straight300mmQty", TableInfo.Column("straight300mmQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("mastQty", TableInfo.Column("mastQty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("mastNotesJson", TableInfo.Column("mastNotesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("installationNotes", TableInfo.Column("installationNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveys.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Both sets stay empty, so surveys must have no foreign keys and no indices; an
                // index added to the live table without adding it here fails the check.
                val _foreignKeysSurveys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSurveys: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSurveys: TableInfo = TableInfo("surveys", _columnsSurveys, _foreignKeysSurveys, _indicesSurveys)
                // read queries SQLite's metadata for the live surveys table on this connection and
                // returns it in the same TableInfo shape for comparison.
                val _existingSurveys: TableInfo = read(connection, "surveys")
                // Equality covers name, columns, foreign keys and indices. One column's type is
                // enough to fail: REAL expected but INTEGER found for towerLat returns invalid.
                if (!_infoSurveys.equals(_existingSurveys)) {
                    // The message names the entity class for this table, so a failure report shows
                    // which model class and which table disagree.
                    return RoomOpenDelegate.ValidationResult(false, "surveys(com.mellato.ict.africa.sharkstecsignalmonitor.SurveyEntity).\n Expected:\n" + _infoSurveys + "\n Found:\n" + _existingSurveys)
                }
                // survey_photos follows the same pattern; its id is INTEGER at key position 1,
                // matching the AUTOINCREMENT column in the DDL.
                val _columnsSurveyPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsSurveyPhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveyPhotos.put("surveyId", TableInfo.Column("surveyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveyPhotos.put("fileUri", TableInfo.Column("fileUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveyPhotos.put("photoCategory", TableInfo.Column("photoCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSurveyPhotos.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSurveyPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSurveyPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
                // Index arguments are name, unique flag, columns and sort orders. The name,
                // uniqueness, column order (surveyId then photoCategory) and both ASC orders must
                // all match the index created in createAllTables.
                _indicesSurveyPhotos.add(TableInfo.Index("index_survey_photos_surveyId_photoCategory", true, listOf("surveyId", "photoCategory"), listOf("ASC", "ASC")))
                val _infoSurveyPhotos: TableInfo = TableInfo("survey_photos", _columnsSurveyPhotos, _foreignKeysSurveyPhotos, _indicesSurveyPhotos)
                val _existingSurveyPhotos: TableInfo = read(connection, "survey_photos")
                // A missing or non-unique photo index, for example after a migration that forgot
                // to recreate it, fails here even when every column matches.
                if (!_infoSurveyPhotos.equals(_existingSurveyPhotos)) {
                    return RoomOpenDelegate.ValidationResult(false, "survey_photos(com.mellato.ict.africa.sharkstecsignalmonitor.SurveyPhotoEntity).\n Expected:\n" + _infoSurveyPhotos + "\n Found:\n" + _existingSurveyPhotos)
                }
                // band_readings expects 70 columns, one put per column, in the same order as the
                // DDL. A column added to the entity needs a put here, a column in the DDL and a
                // migration for existing files.
                val _columnsBandReadings: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsBandReadings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("surveyId", TableInfo.Column("surveyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("isBefore", TableInfo.Column("isBefore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("operatorName", TableInfo.Column("operatorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("bandNo", TableInfo.Column("bandNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("frequency", TableInfo.Column("frequency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("rsrp", TableInfo.Column("rsrp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("sinr", TableInfo.Column("sinr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("mcc", TableInfo.Column("mcc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("mnc", TableInfo.Column("mnc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("tac", TableInfo.Column("tac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("eci", TableInfo.Column("eci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("enb", TableInfo.Column("enb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("lcid", TableInfo.Column("lcid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("pci", TableInfo.Column("pci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("rsrq", TableInfo.Column("rsrq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("rssnr", TableInfo.Column("rssnr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("asu", TableInfo.Column("asu", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("cqi", TableInfo.Column("cqi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("ta", TableInfo.Column("ta", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("operatorBands", TableInfo.Column("operatorBands", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("rat", TableInfo.Column("rat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("earfcn", TableInfo.Column("earfcn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("roaming", TableInfo.Column("roaming", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Operator", TableInfo.Column("n1Operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Band", TableInfo.Column("n1Band", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Freq", TableInfo.Column("n1Freq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Rsrp", TableInfo.Column("n1Rsrp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Rsrq", TableInfo.Column("n1Rsrq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Sinr", TableInfo.Column("n1Sinr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Pci", TableInfo.Column("n1Pci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Tac", TableInfo.Column("n1Tac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Eci", TableInfo.Column("n1Eci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Enb", TableInfo.Column("n1Enb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n1Lcid", TableInfo.Column("n1Lcid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Operator", TableInfo.Column("n2Operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Band", TableInfo.Column("n2Band", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Freq", TableInfo.Column("n2Freq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Rsrp", TableInfo.Column("n2Rsrp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Rsrq", TableInfo.Column("n2Rsrq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Sinr", TableInfo.Column("n2Sinr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Pci", TableInfo.Column("n2Pci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Tac", TableInfo.Column("n2Tac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Eci", TableInfo.Column("n2Eci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Enb", TableInfo.Column("n2Enb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n2Lcid", TableInfo.Column("n2Lcid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Operator", TableInfo.Column("n3Operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Band", TableInfo.Column("n3Band", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Freq", TableInfo.Column("n3Freq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Rsrp", TableInfo.Column("n3Rsrp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Rsrq", TableInfo.Column("n3Rsrq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Sinr", TableInfo.Column("n3Sinr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Pci", TableInfo.Column("n3Pci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Tac", TableInfo.Column("n3Tac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Eci", TableInfo.Column("n3Eci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Enb", TableInfo.Column("n3Enb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n3Lcid", TableInfo.Column("n3Lcid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Operator", TableInfo.Column("n4Operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Band", TableInfo.Column("n4Band", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Freq", TableInfo.Column("n4Freq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Rsrp", TableInfo.Column("n4Rsrp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Rsrq", TableInfo.Column("n4Rsrq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Sinr", TableInfo.Column("n4Sinr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Pci", TableInfo.Column("n4Pci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Tac", TableInfo.Column("n4Tac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Eci", TableInfo.Column("n4Eci", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Enb", TableInfo.Column("n4Enb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("n4Lcid", TableInfo.Column("n4Lcid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBandReadings.put("isActiveData", TableInfo.Column("isActiveData", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBandReadings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBandReadings: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoBandReadings: TableInfo = TableInfo("band_readings", _columnsBandReadings, _foreignKeysBandReadings, _indicesBandReadings)
                val _existingBandReadings: TableInfo = read(connection, "band_readings")
                // Returns before speed_test_results and the later tables are examined, so a
                // band_readings mismatch hides any problems further down.
                if (!_infoBandReadings.equals(_existingBandReadings)) {
                    return RoomOpenDelegate.ValidationResult(false, "band_readings(com.mellato.ict.africa.sharkstecsignalmonitor.BandReadingEntity).\n Expected:\n" + _infoBandReadings + "\n Found:\n" + _existingBandReadings)
                }
                // speed_test_results expects nine columns, no foreign keys and no indices, so the
                // surveyId lookups noted in the DDL have no index to use.
                val _columnsSpeedTestResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsSpeedTestResults.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("surveyId", TableInfo.Column("surveyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("interfaceName", TableInfo.Column("interfaceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("downloadSpeed", TableInfo.Column("downloadSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("uploadSpeed", TableInfo.Column("uploadSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("ping", TableInfo.Column("ping", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("jitter", TableInfo.Column("jitter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("isBefore", TableInfo.Column("isBefore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSpeedTestResults.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSpeedTestResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSpeedTestResults: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSpeedTestResults: TableInfo = TableInfo("speed_test_results", _columnsSpeedTestResults, _foreignKeysSpeedTestResults, _indicesSpeedTestResults)
                val _existingSpeedTestResults: TableInfo = read(connection, "speed_test_results")
                if (!_infoSpeedTestResults.equals(_existingSpeedTestResults)) {
                    return RoomOpenDelegate.ValidationResult(false, "speed_test_results(com.mellato.ict.africa.sharkstecsignalmonitor.SpeedTestResultEntity).\n Expected:\n" + _infoSpeedTestResults + "\n Found:\n" + _existingSpeedTestResults)
                }
                // regulatory_profiles is the one table besides surveys keyed by text: countryCode
                // sits at key position 1.
                val _columnsRegulatoryProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsRegulatoryProfiles.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRegulatoryProfiles.put("ituRegion", TableInfo.Column("ituRegion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRegulatoryProfiles.put("supportedLteBands", TableInfo.Column("supportedLteBands", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRegulatoryProfiles.put("supported5gBands", TableInfo.Column("supported5gBands", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRegulatoryProfiles.put("regulatoryStandard", TableInfo.Column("regulatoryStandard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRegulatoryProfiles.put("maxAllowedGain", TableInfo.Column("maxAllowedGain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysRegulatoryProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesRegulatoryProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoRegulatoryProfiles: TableInfo = TableInfo("regulatory_profiles", _columnsRegulatoryProfiles, _foreignKeysRegulatoryProfiles, _indicesRegulatoryProfiles)
                val _existingRegulatoryProfiles: TableInfo = read(connection, "regulatory_profiles")
                if (!_infoRegulatoryProfiles.equals(_existingRegulatoryProfiles)) {
                    return RoomOpenDelegate.ValidationResult(false, "regulatory_profiles(com.mellato.ict.africa.sharkstecsignalmonitor.RegulatoryProfileEntity).\n Expected:\n" + _infoRegulatoryProfiles + "\n Found:\n" + _existingRegulatoryProfiles)
                }
                // booster_catalog expects twelve NOT NULL columns and an integer key at position
                // 1. minRsrp, minSinr, minBands, priority and maxGain are INTEGER here, while
                // band_readings holds rsrp and sinr as TEXT.
                val _columnsBoosterCatalog: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsBoosterCatalog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("modelName", TableInfo.Column("modelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("boosterType", TableInfo.Column("boosterType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("donorAntenna", TableInfo.Column("donorAntenna", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("indoorAntenna", TableInfo.Column("indoorAntenna", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("conditionType", TableInfo.Column("conditionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("minRsrp", TableInfo.Column("minRsrp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("minSinr", TableInfo.Column("minSinr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("minBands", TableInfo.Column("minBands", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("maxGain", TableInfo.Column("maxGain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBoosterCatalog.put("frequencyRange", TableInfo.Column("frequencyRange", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBoosterCatalog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBoosterCatalog: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoBoosterCatalog: TableInfo = TableInfo("booster_catalog", _columnsBoosterCatalog, _foreignKeysBoosterCatalog, _indicesBoosterCatalog)
                val _existingBoosterCatalog: TableInfo = read(connection, "booster_catalog")
                if (!_infoBoosterCatalog.equals(_existingBoosterCatalog)) {
                    return RoomOpenDelegate.ValidationResult(false, "booster_catalog(com.mellato.ict.africa.sharkstecsignalmonitor.BoosterCatalogItemEntity).\n Expected:\n" + _infoBoosterCatalog + "\n Found:\n" + _existingBoosterCatalog)
                }
                // antennas_catalog expects seven columns, and the notNull flag is false on exactly
                // three of them.
                val _columnsAntennasCatalog: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsAntennasCatalog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAntennasCatalog.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAntennasCatalog.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Nullable: frequencyRange, gain and connector must be declared without NOT NULL
                // in the live table for equality to hold.
                _columnsAntennasCatalog.put("frequencyRange", TableInfo.Column("frequencyRange", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAntennasCatalog.put("gain", TableInfo.Column("gain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAntennasCatalog.put("connector", TableInfo.Column("connector", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAntennasCatalog.put("specsJson", TableInfo.Column("specsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAntennasCatalog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAntennasCatalog: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAntennasCatalog: TableInfo = TableInfo("antennas_catalog", _columnsAntennasCatalog, _foreignKeysAntennasCatalog, _indicesAntennasCatalog)
                val _existingAntennasCatalog: TableInfo = read(connection, "antennas_catalog")
                if (!_infoAntennasCatalog.equals(_existingAntennasCatalog)) {
                    return RoomOpenDelegate.ValidationResult(false, "antennas_catalog(com.mellato.ict.africa.sharkstecsignalmonitor.AntennaEntity).\n Expected:\n" + _infoAntennasCatalog + "\n Found:\n" + _existingAntennasCatalog)
                }
                // hardware_inventory expects six NOT NULL columns with id as the only key column.
                val _columnsHardwareInventory: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsHardwareInventory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsHardwareInventory.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsHardwareInventory.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsHardwareInventory.put("modelNumber", TableInfo.Column("modelNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsHardwareInventory.put("specifications", TableInfo.Column("specifications", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsHardwareInventory.put("unitOfMeasure", TableInfo.Column("unitOfMeasure", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysHardwareInventory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesHardwareInventory: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoHardwareInventory: TableInfo = TableInfo("hardware_inventory", _columnsHardwareInventory, _foreignKeysHardwareInventory, _indicesHardwareInventory)
                val _existingHardwareInventory: TableInfo = read(connection, "hardware_inventory")
                if (!_infoHardwareInventory.equals(_existingHardwareInventory)) {
                    return RoomOpenDelegate.ValidationResult(false, "hardware_inventory(com.mellato.ict.africa.sharkstecsignalmonitor.HardwareItemEntity).\n Expected:\n" + _infoHardwareInventory + "\n Found:\n" + _existingHardwareInventory)
                }
                // site_report_backups is checked last; it carries the second of the two unique
                // indices.
                val _columnsSiteReportBackups: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsSiteReportBackups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("siteName", TableInfo.Column("siteName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("metricsSummary", TableInfo.Column("metricsSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("publicStorageUrl", TableInfo.Column("publicStorageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSiteReportBackups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSiteReportBackups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSiteReportBackups: MutableSet<TableInfo.Index> = mutableSetOf()
                // Only remoteId is indexed, unique and ascending, matching the index created in
                // createAllTables.
                _indicesSiteReportBackups.add(TableInfo.Index("index_site_report_backups_remoteId", true, listOf("remoteId"), listOf("ASC")))
                val _infoSiteReportBackups: TableInfo = TableInfo("site_report_backups", _columnsSiteReportBackups, _foreignKeysSiteReportBackups, _indicesSiteReportBackups)
                val _existingSiteReportBackups: TableInfo = read(connection, "site_report_backups")
                if (!_infoSiteReportBackups.equals(_existingSiteReportBackups)) {
                    return RoomOpenDelegate.ValidationResult(false, "site_report_backups(com.mellato.ict.africa.sharkstecsignalmonitor.SiteReportBackupEntity).\n Expected:\n" + _infoSiteReportBackups + "\n Found:\n" + _existingSiteReportBackups)
                }
                // Reached only when all nine tables matched; a null message is passed because
                // there is nothing to report.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        // Returns the object built above; Room keeps it and calls its callbacks for every open of
        // the file.
        return _openDelegate
    }

    /**
     * Lists the tables Room watches for changes. Both maps are empty because no FTS tables or
     * views are declared, so the only names tracked are the nine table names.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // The table names must match the DDL exactly. A table created in createAllTables but left
        // out here would never notify observers when its rows change.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "surveys", "survey_photos", "band_readings", "speed_test_results", "regulatory_profiles", "booster_catalog", "antennas_catalog", "hardware_inventory", "site_report_backups")
    }

    /**
     * Deletes all rows from the nine data tables but keeps the tables, indices and
     * room_master_table, so the schema and identity stay valid afterwards.
     */
    public override fun clearAllTables() {
        // The first argument tells Room whether foreign keys need handling while clearing; false
        // is consistent with every table's foreign-key set being empty in onValidateSchema.
        super.performClear(false, "surveys", "survey_photos", "band_readings", "speed_test_results", "regulatory_profiles", "booster_catalog", "antennas_catalog", "hardware_inventory", "site_report_backups")
    }

    /**
     * Maps each DAO to the converter classes it needs, so Room can check those converters when
     * building the database. Only SurveyDao is listed, and its list comes from SurveyDao_Impl.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(SurveyDao::class, SurveyDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so no auto-migration spec classes are required when the database is
     * built.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list and ignores the supplied specs. Any upgrade path past an older version
     * has to come from migrations or settings given to the builder, not from this class.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call returns the same DAO instance from surveyDaoLazy; the first call constructs it.
     */
    public override fun surveyDao(): SurveyDao = surveyDaoLazy.value
}
