/*
 * Defines the app's single Room database: the entity list fixes its tables at schema version 28,
 * abstract accessors hand out the DAOs Room generates, and a companion object builds one shared
 * instance. getInstance opens the file named ring_db with a chain of hand-written migrations
 * covering each step from version 14 to 28, so an installed database at any of those versions is
 * upgraded step by step before first use. Each migration issues raw SQL that adds columns, creates
 * tables and indexes, or rewrites existing rows, and the 17→18 step also seeds default blood sugar
 * rules through a private helper. The SQL in each step has to produce the tables, columns and
 * indexes the entities declare, because Room checks the migrated schema against them.
 */
package com.oblafen.ring.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.oblafen.ring.data.local.dao.ActivityDailySummaryDao
import com.oblafen.ring.data.local.dao.ActivityRecordDao
import com.oblafen.ring.data.local.dao.AlertRecordDao
import com.oblafen.ring.data.local.dao.AppStateDao
import com.oblafen.ring.data.local.dao.BloodLipidDao
import com.oblafen.ring.data.local.dao.BloodOxygenDailySummaryDao
import com.oblafen.ring.data.local.dao.BloodOxygenDao
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao
import com.oblafen.ring.data.local.dao.BloodPressureDao
import com.oblafen.ring.data.local.dao.BloodSugarDailySummaryDao
import com.oblafen.ring.data.local.dao.BloodSugarDao
import com.oblafen.ring.data.local.dao.BloodSugarRuleConfigDao
import com.oblafen.ring.data.local.dao.CloudOutboxDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao
import com.oblafen.ring.data.local.dao.DeviceConnectionHistoryDao
import com.oblafen.ring.data.local.dao.DeviceDao
import com.oblafen.ring.data.local.dao.EcgRecordDao
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao
import com.oblafen.ring.data.local.dao.HeartRateDailySummaryDao
import com.oblafen.ring.data.local.dao.HeartRateDao
import com.oblafen.ring.data.local.dao.HrvDailySummaryDao
import com.oblafen.ring.data.local.dao.HrvDao
import com.oblafen.ring.data.local.dao.PressureDailySummaryDao
import com.oblafen.ring.data.local.dao.PressureDao
import com.oblafen.ring.data.local.dao.SleepDailySummaryDao
import com.oblafen.ring.data.local.dao.SleepSessionDao
import com.oblafen.ring.data.local.dao.SleepStageDao
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao
import com.oblafen.ring.data.local.dao.SportSessionDao
import com.oblafen.ring.data.local.dao.SyncTaskDao
import com.oblafen.ring.data.local.dao.TemperatureDailySummaryDao
import com.oblafen.ring.data.local.dao.TemperatureDao
import com.oblafen.ring.data.local.dao.UricAcidDao
import com.oblafen.ring.data.local.dao.UserProfileDao
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.AlertRecordEntity
import com.oblafen.ring.data.local.entity.AppStateEntity
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity
import com.oblafen.ring.data.local.entity.CloudOutboxEntity
import com.oblafen.ring.data.local.entity.CloudSyncBatchEntity
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity
import com.oblafen.ring.data.local.entity.DeviceCapabilityEntity
import com.oblafen.ring.data.local.entity.DeviceConnectionHistoryEntity
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.data.local.entity.SyncTaskEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.data.local.entity.UserProfileEntity

/**
 * Room opens the database at this version, and after migrating it compares the resulting tables
 * with these entities; raising the version therefore needs a matching Migration ending at the new
 * number, registered in getInstance. With exportSchema false no schema JSON is written at build
 * time.
 */
@Database(
    entities = [
        DeviceEntity::class,
        DeviceConnectionHistoryEntity::class,
        HeartRateEntity::class,
        HeartRateDailySummaryEntity::class,
        BloodOxygenEntity::class,
        BloodOxygenDailySummaryEntity::class,
        BloodPressureEntity::class,
        BloodPressureDailySummaryEntity::class,
        ActivityRecordEntity::class,
        ActivityDailySummaryEntity::class,
        SleepSessionEntity::class,
        SleepStageEntity::class,
        SleepDailySummaryEntity::class,
        HrvEntity::class,
        HrvDailySummaryEntity::class,
        BloodSugarEntity::class,
        BloodSugarDailySummaryEntity::class,
        BloodSugarRuleConfigEntity::class,
        PressureEntity::class,
        PressureDailySummaryEntity::class,
        TemperatureEntity::class,
        TemperatureDailySummaryEntity::class,
        SportSessionEntity::class,
        SportRealtimeSampleEntity::class,
        SyncTaskEntity::class,
        DeviceCapabilityEntity::class,
        DeviceAuthorizationEntity::class,
        DataSyncRecordEntity::class,
        CloudSyncBatchEntity::class,
        CloudOutboxEntity::class,
        EcgRecordEntity::class,
        HealthRuleConfigEntity::class,
        DailyAnalysisEntity::class,
        AlertRecordEntity::class,
        UserProfileEntity::class,
        AppStateEntity::class,
        BloodLipidEntity::class,
        UricAcidEntity::class
    ],
    version = 28,
    exportSchema = false
)
/**
 * Room generates the concrete subclass; callers obtain it through getInstance rather than
 * constructing it, so all DAOs share one opened database.
 */
abstract class AppDatabase : RoomDatabase() {
    // Each accessor returns the DAO implementation Room generates for this database; the accessors
    // take no arguments and hold no logic of their own.
    abstract fun appStateDao(): AppStateDao
    abstract fun userProfileDao(): UserProfileDao
    abstract fun deviceDao(): DeviceDao
    abstract fun deviceAuthorizationDao(): DeviceAuthorizationDao
    abstract fun deviceCapabilityDao(): DeviceCapabilityDao
    abstract fun deviceConnectionHistoryDao(): DeviceConnectionHistoryDao
    abstract fun syncTaskDao(): SyncTaskDao
    abstract fun dataSyncRecordDao(): DataSyncRecordDao
    abstract fun cloudSyncBatchDao(): CloudSyncBatchDao
    abstract fun cloudOutboxDao(): CloudOutboxDao
    abstract fun heartRateDao(): HeartRateDao
    abstract fun heartRateDailySummaryDao(): HeartRateDailySummaryDao
    abstract fun activityRecordDao(): ActivityRecordDao
    abstract fun activityDailySummaryDao(): ActivityDailySummaryDao
    abstract fun sportSessionDao(): SportSessionDao
    abstract fun sportRealtimeSampleDao(): SportRealtimeSampleDao
    abstract fun ecgRecordDao(): EcgRecordDao
    abstract fun sleepSessionDao(): SleepSessionDao
    abstract fun sleepStageDao(): SleepStageDao
    abstract fun sleepDailySummaryDao(): SleepDailySummaryDao
    abstract fun temperatureDao(): TemperatureDao
    abstract fun temperatureDailySummaryDao(): TemperatureDailySummaryDao
    abstract fun bloodPressureDao(): BloodPressureDao
    abstract fun bloodPressureDailySummaryDao(): BloodPressureDailySummaryDao
    abstract fun bloodSugarDao(): BloodSugarDao
    abstract fun bloodSugarDailySummaryDao(): BloodSugarDailySummaryDao
    abstract fun bloodSugarRuleConfigDao(): BloodSugarRuleConfigDao
    abstract fun bloodOxygenDao(): BloodOxygenDao
    abstract fun bloodOxygenDailySummaryDao(): BloodOxygenDailySummaryDao
    abstract fun bloodLipidDao(): BloodLipidDao
    abstract fun uricAcidDao(): UricAcidDao
    abstract fun hrvDao(): HrvDao
    abstract fun hrvDailySummaryDao(): HrvDailySummaryDao
    abstract fun pressureDao(): PressureDao
    abstract fun pressureDailySummaryDao(): PressureDailySummaryDao
    abstract fun healthRuleConfigDao(): HealthRuleConfigDao
    abstract fun dailyAnalysisDao(): DailyAnalysisDao
    abstract fun alertRecordDao(): AlertRecordDao

    // Holds the process-wide instance and the migration objects; the migrations are plain vals,
    // created once when the companion is initialized.
    companion object {
        /**
         * Volatile makes the write from the thread that builds the database visible to threads
         * reading the field outside the lock, so the unlocked fast path in getInstance sees the
         * stored instance once it is published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the first read skips the lock once the instance exists;
         * otherwise the lock is taken and the field is read again, because another thread may have
         * built the database while this one waited. Only the first successful caller's context is
         * used; later calls ignore their context argument.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The non-local return leaves getInstance directly with the instance another
                // thread stored while this one waited for the lock, so no second builder is
                // created.
                INSTANCE?.let { return it }
                // Keeping the application context rather than the caller's means the long-lived
                // singleton does not hold a reference to an Activity or other short-lived context
                // that was passed in.
                val applicationContext = context.applicationContext
                // The list must cover every step between the oldest installed version to be
                // upgraded and 28 without gaps; Room picks a path through them, and with no
                // destructive fallback configured, an installed version with no path to 28 makes
                // opening fail. Example: a database at 20 runs 20_21 through 27_28, eight
                // migrations in order.
                val database = Room.databaseBuilder(
                    applicationContext,
                    AppDatabase::class.java,
                    "ring_db"
                ).addMigrations(
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21,
                    MIGRATION_21_22,
                    MIGRATION_22_23,
                    MIGRATION_23_24,
                    MIGRATION_24_25,
                    MIGRATION_25_26,
                    MIGRATION_26_27,
                    MIGRATION_27_28
                ).build()
                // The field is written only after build() returns, so the fast path never sees a
                // half-configured database. build() does not open the file itself; the first query
                // does, and that is when the migrations run.
                INSTANCE = database
                // The synchronized block's value is the freshly built database, which becomes
                // getInstance's result.
                database
            }
        }

        /**
         * Version 15 prepares devices for cloud binding and adds two queue tables that carry retry
         * bookkeeping for uploads.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A nullable column needs no default, so existing device rows simply hold NULL for
                // serverDeviceId.
                database.execSQL(
                    """
                ALTER TABLE device ADD COLUMN serverDeviceId TEXT
                    """.trimIndent()
                )
                // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so
                // DEFAULT 0 is required here; every existing device row gets cloudBindingStatus 0.
                database.execSQL(
                    """
                ALTER TABLE device ADD COLUMN cloudBindingStatus INTEGER NOT NULL DEFAULT 0
                    """.trimIndent()
                )
                // Index names follow Room's index_<table>_<columns> pattern, which is the name
                // Room expects when it checks the migrated schema against an entity that declares
                // the index by column.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_device_serverDeviceId ON device (serverDeviceId)")
                // Each row groups record ids, stored as JSON text in recordIdsJson, under one
                // record type and device, with state, attempt count, next retry time and the last
                // HTTP status and error kept for retrying.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS cloud_sync_batch (
                    batchId TEXT PRIMARY KEY NOT NULL,
                    recordType TEXT NOT NULL,
                    localDeviceId TEXT NOT NULL,
                    serverDeviceId TEXT,
                    recordIdsJson TEXT NOT NULL,
                    state INTEGER NOT NULL,
                    attemptCount INTEGER NOT NULL,
                    nextRetryAt INTEGER NOT NULL,
                    lastHttpStatus INTEGER,
                    lastErrorCode TEXT,
                    lastErrorMessage TEXT,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                    """.trimIndent()
                )
                // Composite index on recordType then state, serving lookups that filter by record
                // type and state together, or by record type alone since it is the leading column.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_cloud_sync_batch_recordType_state ON cloud_sync_batch (recordType, state)")
                // Separate index so batches can be filtered or ordered by nextRetryAt without
                // scanning the table.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_cloud_sync_batch_nextRetryAt ON cloud_sync_batch (nextRetryAt)")
                // Outbox rows carry an event type, an optional aggregate id, the source's update
                // time and an optional JSON payload, with the same state and retry columns as the
                // batch table.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS cloud_outbox (
                    id TEXT PRIMARY KEY NOT NULL,
                    eventType TEXT NOT NULL,
                    aggregateId TEXT,
                    sourceUpdatedAt INTEGER NOT NULL,
                    state INTEGER NOT NULL,
                    attemptCount INTEGER NOT NULL,
                    nextRetryAt INTEGER NOT NULL,
                    lastErrorCode TEXT,
                    payloadJson TEXT,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                    """.trimIndent()
                )
                // Supports lookups by eventType alone or by eventType together with aggregateId.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_cloud_outbox_eventType_aggregateId ON cloud_outbox (eventType, aggregateId)")
                // Ordered state then nextRetryAt, so a query for one state can use the index for a
                // range or ordering on the retry time.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_cloud_outbox_state_nextRetryAt ON cloud_outbox (state, nextRetryAt)")
            }
        }

        /**
         * Existing blood sugar readings get the status text 'unknown', since the new column is NOT
         * NULL and needs a default.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                ALTER TABLE blood_sugar_record ADD COLUMN bloodSugarStatus TEXT NOT NULL DEFAULT 'unknown'
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 17 adds local storage for ECG measurements with upload, AI-analysis and
         * image-upload tracking.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nullable columns such as the vitals, AI results, diagnosis text and file paths
                // may stay empty, while ids, start time, duration, sample counts, the three
                // statuses, source, measure mode and timestamps have no default, so every insert
                // must supply them.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS ecg_record (
                    localId TEXT PRIMARY KEY NOT NULL,
                    clientRecordId TEXT NOT NULL,
                    userId INTEGER NOT NULL,
                    deviceId TEXT NOT NULL,
                    startedAt INTEGER NOT NULL,
                    stoppedAt INTEGER,
                    durationSeconds INTEGER NOT NULL,
                    heartRate INTEGER,
                    systolic INTEGER,
                    diastolic INTEGER,
                    hrv INTEGER,
                    aiHeartRate INTEGER,
                    aiHrv INTEGER,
                    diagnoseType INTEGER,
                    isAfib INTEGER,
                    diagnosisTitle TEXT,
                    diagnosisDetail TEXT,
                    heavyLoad REAL,
                    pressureIndex REAL,
                    hrvNorm REAL,
                    bodyIndex REAL,
                    sympatheticParasympathetic REAL,
                    respiratoryRate INTEGER,
                    healthNormFlag INTEGER,
                    filteredSampleCount INTEGER NOT NULL,
                    displaySampleCount INTEGER NOT NULL,
                    waveformJsonPath TEXT,
                    chartImagePath TEXT,
                    uploadStatus INTEGER NOT NULL,
                    aiStatus INTEGER NOT NULL,
                    imageUploadStatus INTEGER NOT NULL,
                    serverRecordId TEXT,
                    serverAiReportId TEXT,
                    aiUpdatedAt INTEGER,
                    source TEXT NOT NULL,
                    measureMode INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                    """.trimIndent()
                )
                // Ordered user, device, start time, matching queries for one user's recordings on
                // one device in time order.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_ecg_record_userId_deviceId_startedAt ON ecg_record (userId, deviceId, startedAt)")
                // Single-column indexes for selecting records by upload state and, on the next
                // line, by AI state.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_ecg_record_uploadStatus ON ecg_record (uploadStatus)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_ecg_record_aiStatus ON ecg_record (aiStatus)")
                // Unique on clientRecordId: an insert reusing an existing clientRecordId violates
                // the index and is rejected or resolved by the insert's conflict strategy, so each
                // client-side id maps to one row.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ecg_record_clientRecordId ON ecg_record (clientRecordId)")
            }
        }

        /**
         * Version 18 widens daily blood sugar summaries with statistics and classification
         * columns, creates the rule configuration table and seeds it.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE adds one column per statement, so the definitions are
                // applied one at a time in a loop. Each NOT NULL column carries a default so
                // existing summary rows stay valid: counts and ratios become 0, bloodSugarLevel
                // 'insufficient', trend and fluctuation 'unknown', isFinal 0 and algorithmVersion
                // '1.0.0'; the reason and suggestion codes and sourceUpdatedAt start as NULL.
                listOf(
                    "totalCount INTEGER NOT NULL DEFAULT 0",
                    "validCount INTEGER NOT NULL DEFAULT 0",
                    "normalCount INTEGER NOT NULL DEFAULT 0",
                    "highCount INTEGER NOT NULL DEFAULT 0",
                    "lowCount INTEGER NOT NULL DEFAULT 0",
                    "normalRatio REAL NOT NULL DEFAULT 0",
                    "highRatio REAL NOT NULL DEFAULT 0",
                    "lowRatio REAL NOT NULL DEFAULT 0",
                    "expectedCount INTEGER NOT NULL DEFAULT 0",
                    "dataCompleteness REAL NOT NULL DEFAULT 0",
                    "validCoverageMinutes INTEGER NOT NULL DEFAULT 0",
                    "maxGapMinutes INTEGER NOT NULL DEFAULT 0",
                    "gapCount INTEGER NOT NULL DEFAULT 0",
                    "maxContinuousHighCount INTEGER NOT NULL DEFAULT 0",
                    "maxContinuousLowCount INTEGER NOT NULL DEFAULT 0",
                    "maxContinuousNormalCount INTEGER NOT NULL DEFAULT 0",
                    "nightLowCount INTEGER NOT NULL DEFAULT 0",
                    "morningHighCount INTEGER NOT NULL DEFAULT 0",
                    "afternoonHighCount INTEGER NOT NULL DEFAULT 0",
                    "eveningHighCount INTEGER NOT NULL DEFAULT 0",
                    "bloodSugarLevel TEXT NOT NULL DEFAULT 'insufficient'",
                    "trendType TEXT NOT NULL DEFAULT 'unknown'",
                    "fluctuationLevel TEXT NOT NULL DEFAULT 'unknown'",
                    "primaryReasonCode TEXT",
                    "reasonCodes TEXT",
                    "suggestionCode TEXT",
                    "isFinal INTEGER NOT NULL DEFAULT 0",
                    "algorithmVersion TEXT NOT NULL DEFAULT '1.0.0'",
                    "sourceUpdatedAt INTEGER",
                    "calculatedAt INTEGER NOT NULL DEFAULT 0"
                ).forEach { column ->
                    database.execSQL("ALTER TABLE blood_sugar_daily_summary ADD COLUMN $column")
                }

                // Rules are stored as JSON in configJson, identified by type plus a text version,
                // with an effective time, an optional expiry and an active flag.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS blood_sugar_rule_config (
                    localId TEXT PRIMARY KEY NOT NULL,
                    ruleName TEXT NOT NULL,
                    ruleType TEXT NOT NULL,
                    version TEXT NOT NULL,
                    configJson TEXT NOT NULL,
                    description TEXT,
                    effectiveAt INTEGER NOT NULL,
                    expiredAt INTEGER,
                    isActive INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                    """.trimIndent()
                )
                // Unique on ruleType plus version, so there can be only one daily rule at '1.0.0';
                // the seed relies on this, together with the primary key, to skip rows that
                // already exist.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_blood_sugar_rule_config_ruleType_version ON blood_sugar_rule_config (ruleType, version)")
                // Ordered type, active flag, effective time, so a lookup of the active rules of
                // one type can range over or sort by effectiveAt within the index.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_blood_sugar_rule_config_ruleType_isActive_effectiveAt ON blood_sugar_rule_config (ruleType, isActive, effectiveAt)")
                // Seeding runs after the table and its unique index exist, so INSERT OR IGNORE can
                // detect duplicates on both keys.
                insertDefaultBloodSugarRules(database)
            }
        }

        /**
         * Version 19 adds a table of per-device authorization details keyed by MAC address, with
         * optional brand and store fields.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // With macAddress as the primary key there is one row per address; inserting a
                // second row for the same address conflicts.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS device_authorization (
                    macAddress TEXT PRIMARY KEY NOT NULL,
                    brandId TEXT,
                    brandName TEXT,
                    storeId TEXT,
                    storeName TEXT,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
                """.trimIndent()
                )
            }
        }

        /**
         * Version 20 adds an optional merge timestamp to sport sessions; existing sessions get
         * NULL.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                ALTER TABLE sport_session ADD COLUMN dailySummaryMergedAt INTEGER
                """.trimIndent()
                )
            }
        }

        /**
         * Version 21 creates three tables: rule definitions, one analysis result per user, metric
         * and day, and one alert row per user and rule.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both the column constraint and the index below keep ruleKey unique. The
                // timestamps are nullable; priority and enabled have defaults.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS health_rule_config (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    ruleKey TEXT UNIQUE NOT NULL,
                    metricType TEXT NOT NULL,
                    ruleName TEXT,
                    conditionJson TEXT NOT NULL,
                    adviceJson TEXT NOT NULL,
                    priority INTEGER NOT NULL DEFAULT 0,
                    enabled INTEGER NOT NULL DEFAULT 1,
                    createdAt INTEGER,
                    updatedAt INTEGER
                )
            """.trimIndent()
                )
                // Index for loading the rules of one metric type.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_health_rule_config_metricType ON health_rule_config(metricType)")
                // Named in Room's index_<table>_<column> form; SQLite keeps it alongside the
                // automatic index it builds for the column's UNIQUE constraint.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_health_rule_config_ruleKey ON health_rule_config(ruleKey)")
                // Lets queries select rules by the enabled flag, which defaults to 1 for rows
                // inserted without it.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_health_rule_config_enabled ON health_rule_config(enabled)")

                // analysisDate is text and, with userId and metricType, forms a table-level UNIQUE
                // key, so a second result for the same user, metric and day conflicts instead of
                // adding a row.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS daily_health_analysis (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    userId TEXT NOT NULL,
                    deviceId TEXT,
                    metricType TEXT NOT NULL,
                    analysisDate TEXT NOT NULL,
                    score INTEGER NOT NULL DEFAULT 0,
                    status TEXT NOT NULL,
                    resultJson TEXT NOT NULL,
                    createdAt INTEGER,
                    updatedAt INTEGER,
                    UNIQUE(userId, metricType, analysisDate)
                )
            """.trimIndent()
                )
                // Covers the same three columns as the table constraint, under the name Room's
                // naming gives a unique composite index.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_daily_health_analysis_userId_metricType_analysisDate ON daily_health_analysis(userId, metricType, analysisDate)")

                // One row per user and rule key: notifyCount starts at 0, status at 'active', and
                // lastNotifyTime stays NULL until set.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS health_alert_record (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    userId TEXT NOT NULL,
                    deviceId TEXT,
                    ruleKey TEXT NOT NULL,
                    metricType TEXT NOT NULL,
                    lastNotifyTime INTEGER,
                    notifyCount INTEGER NOT NULL DEFAULT 0,
                    status TEXT NOT NULL DEFAULT 'active',
                    createdAt INTEGER,
                    updatedAt INTEGER,
                    UNIQUE(userId, ruleKey)
                )
            """.trimIndent()
                )
                // Named unique index over the same pair as the table constraint.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_health_alert_record_userId_ruleKey ON health_alert_record(userId, ruleKey)")
            }
        }

        /**
         * Version 22 adds an upload status to analyses and alerts; existing rows get 0, and each
         * new column gets its own index.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The newlines and spaces around the statement are only whitespace to SQLite and
                // do not change it.
                database.execSQL("\n                ALTER TABLE daily_health_analysis ADD COLUMN uploadStatus INTEGER NOT NULL DEFAULT 0\n            ")
                database.execSQL("\n                ALTER TABLE health_alert_record ADD COLUMN uploadStatus INTEGER NOT NULL DEFAULT 0\n            ")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_daily_health_analysis_uploadStatus ON daily_health_analysis(uploadStatus)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_health_alert_record_uploadStatus ON health_alert_record(uploadStatus)")
            }
        }

        /**
         * Version 23 re-dates sleep sessions by the local day on which they end, carries the
         * corrected date to their stages, and rebuilds every daily sleep summary from the
         * sessions.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // endTime is in milliseconds, so it is divided by 1000 before 'unixepoch', and
                // 'localtime' converts with the device's time zone when the migration runs: a
                // session ending at 07:00 local time is dated that day even if it began the
                // evening before. Only rows whose stored date differs are changed; they get
                // uploadStatus 0 and updatedAt set to the current time in milliseconds. Rows with
                // endTime 0 or a NULL sleepDate are left alone, since a comparison with NULL is
                // never true.
                database.execSQL(
                    """
                UPDATE sleep_session
                SET
                    sleepDate = strftime('%Y-%m-%d', endTime / 1000, 'unixepoch', 'localtime'),
                    uploadStatus = 0,
                    updatedAt = CAST(strftime('%s', 'now') AS INTEGER) * 1000
                WHERE endTime > 0
                  AND sleepDate != strftime('%Y-%m-%d', endTime / 1000, 'unixepoch', 'localtime')
                    """.trimIndent()
                )
                // Runs after the session update so stages copy the corrected dates: each stage
                // takes the sleepDate of the session found through sessionLocalId. Stages with no
                // matching session, or already on the session's date, are not changed.
                database.execSQL(
                    """
                UPDATE sleep_stage
                SET sleepDate = (
                    SELECT sleep_session.sleepDate
                    FROM sleep_session
                    WHERE sleep_session.localId = sleep_stage.sessionLocalId
                    LIMIT 1
                )
                WHERE EXISTS (
                    SELECT 1
                    FROM sleep_session
                    WHERE sleep_session.localId = sleep_stage.sessionLocalId
                      AND sleep_stage.sleepDate != sleep_session.sleepDate
                )
                    """.trimIndent()
                )
                // All summaries are dropped first, so none survives for a date that no longer has
                // sessions; the insert below rebuilds the table from the sessions alone.
                database.execSQL("DELETE FROM sleep_daily_summary")
                // One summary per user, device and sleepDate: minutes are summed, sessionCount
                // counts the sessions, createdAt is the group's earliest and updatedAt its latest,
                // and uploadStatus is 0. The localId is built by concatenation, so user 7, device
                // 'A1' and sleep date d give 'sleep_summary_7_A1_' followed by d. Sessions with a
                // NULL or empty sleepDate are skipped.
                database.execSQL(
                    """
                INSERT OR REPLACE INTO sleep_daily_summary (
                    localId,
                    userId,
                    deviceId,
                    dateKey,
                    totalMinutes,
                    deepMinutes,
                    lightMinutes,
                    remMinutes,
                    awakeMinutes,
                    sessionCount,
                    uploadStatus,
                    createdAt,
                    updatedAt
                )
                SELECT
                    'sleep_summary_' || userId || '_' || deviceId || '_' || sleepDate,
                    userId,
                    deviceId,
                    sleepDate,
                    SUM(totalMinutes),
                    SUM(deepMinutes),
                    SUM(lightMinutes),
                    SUM(remMinutes),
                    SUM(awakeMinutes),
                    COUNT(*),
                    0,
                    MIN(createdAt),
                    MAX(updatedAt)
                FROM sleep_session
                WHERE sleepDate IS NOT NULL AND sleepDate != ''
                GROUP BY userId, deviceId, sleepDate
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 24 adds upload tracking to sport sessions and realtime samples; existing rows
         * get 0.
         */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                ALTER TABLE sport_session
                ADD COLUMN uploadStatus INTEGER NOT NULL DEFAULT 0
                    """.trimIndent()
                )
                database.execSQL(
                    """
                ALTER TABLE sport_realtime_sample
                ADD COLUMN uploadStatus INTEGER NOT NULL DEFAULT 0
                    """.trimIndent()
                )
                // User, device and upload status lead, then status and start time, so a query for
                // one user's sessions on one device in a given upload status can narrow by status
                // and order by start time within the index. These names do not follow Room's
                // generated pattern, so for Room's schema check the entities must declare indexes
                // with these same names and columns.
                database.execSQL(
                    """
                CREATE INDEX IF NOT EXISTS index_sport_session_cloud_pending
                ON sport_session(userId, deviceId, uploadStatus, status, startTime)
                    """.trimIndent()
                )
                // Same pattern for realtime samples, ending in session id and bucket start time so
                // one session's samples in a given upload status come out in bucket order.
                database.execSQL(
                    """
                CREATE INDEX IF NOT EXISTS index_sport_realtime_cloud_pending
                ON sport_realtime_sample(userId, deviceId, uploadStatus, sessionId, bucketStartTime)
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 25 adds a persisted control state to sport sessions with start, stop and
         * monitoring bookkeeping, then derives controlState and its timestamps for existing rows
         * from their old status and stop results.
         */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing row first receives the default 'stopped'; the three updates below
                // then correct it, and they must run in their present order.
                database.execSQL("ALTER TABLE sport_session ADD COLUMN controlState TEXT NOT NULL DEFAULT 'stopped'")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stateVersion INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN pauseDesired INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN pauseConfirmed INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN startRequestedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN lastStartAttemptAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN startRetryCount INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN startLastError TEXT")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN startSucceededAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopRequestedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN lastStopAttemptAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN nextStopRetryAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopRetryCount INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopLastError TEXT")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopSucceededAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN lastMonitoringModeAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN monitoringQuietConfirmedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN sportRealtimeReleasedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stoppedAt INTEGER")

                // Non-active sessions stay 'stopped' and get stoppedAt from endTime, else from
                // updatedAt unless it is 0, else from startTime. Example: endTime NULL, updatedAt
                // 0 and startTime 5000 give stoppedAt 5000.
                database.execSQL(
                    """
                UPDATE sport_session
                SET controlState = 'stopped',
                    stoppedAt = COALESCE(endTime, NULLIF(updatedAt, 0), startTime)
                WHERE status != 'active'
                    """.trimIndent()
                )
                // Active sessions that already have a stop command result or stop error become
                // 'stopping', with stopRequestedAt taken from updatedAt or, when that is 0, from
                // startTime.
                database.execSQL(
                    """
                UPDATE sport_session
                SET controlState = 'stopping',
                    stopRequestedAt = COALESCE(NULLIF(updatedAt, 0), startTime),
                    stoppedAt = NULL
                WHERE status = 'active'
                  AND (stopCommandResult IS NOT NULL OR stopErrorMessage IS NOT NULL)
                    """.trimIndent()
                )
                // Remaining active sessions still carry the default 'stopped' and become
                // 'running'; because the previous update already moved stop-pending rows to
                // 'stopping', they are not caught here. A row whose status is NULL matches none of
                // the three updates and keeps 'stopped' with stoppedAt NULL.
                database.execSQL(
                    """
                UPDATE sport_session
                SET controlState = 'running',
                    startSucceededAt = COALESCE(NULLIF(updatedAt, 0), startTime)
                WHERE status = 'active'
                  AND controlState = 'stopped'
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 26 adds in-flight command tracking and numbered stop rounds; internal rather
         * than private, so other code in the module can reference this object.
         */
        internal val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing sessions get commandGeneration 0, stop counters 0 and NULL in every
                // in-flight and timestamp column added here.
                database.execSQL("ALTER TABLE sport_session ADD COLUMN commandGeneration INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightCommandType TEXT")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightAttemptId TEXT")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightCommandClaimedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightCommandSentAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightCommandOutcome TEXT")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN inFlightCommandCompletedAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN startOutcomeUnknownAt INTEGER")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopRound INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopAttemptInRound INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE sport_session ADD COLUMN stopRoundExhaustedAt INTEGER")
                // Only sessions left mid-stop by the version 25 backfill are put in round 1 with
                // no attempts counted; all others keep stopRound 0.
                database.execSQL(
                    """
                UPDATE sport_session
                SET stopRound = 1,
                    stopAttemptInRound = 0
                WHERE status = 'active'
                  AND controlState = 'stopping'
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 27 creates two single-row tables, one for the user profile and one for app
         * progress flags.
         */
        internal val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // PRIMARY KEY together with CHECK(profileSlot = 1) allows at most one row: any
                // other slot fails the check and a second row with slot 1 conflicts on the key.
                // The flag, revision and timestamp columns have no default, so every insert must
                // supply them.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS user_profile (
                    profileSlot INTEGER NOT NULL,
                    localUserId INTEGER NOT NULL,
                    serverUserId TEXT,
                    accountType TEXT NOT NULL,
                    nickname TEXT,
                    phone TEXT,
                    avatarUrl TEXT,
                    heightCm INTEGER,
                    weightKg INTEGER,
                    sex INTEGER,
                    age INTEGER,
                    skinColor INTEGER,
                    pendingDeviceSync INTEGER NOT NULL,
                    revision INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(profileSlot),
                    CHECK(profileSlot = 1)
                )
                    """.trimIndent()
                )
                // Unique index on localUserId; the next one covers serverUserId, which may stay
                // NULL in the single row because SQLite treats NULLs as distinct in a unique
                // index.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_user_profile_localUserId ON user_profile(localUserId)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_user_profile_serverUserId ON user_profile(serverUserId)")
                // Same single-slot pattern: stateSlot must be 1, and the three completion flags
                // and revision have no default.
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS app_state (
                    stateSlot INTEGER NOT NULL,
                    onboardingCompleted INTEGER NOT NULL,
                    userInfoSetupCompleted INTEGER NOT NULL,
                    deviceBindingCompleted INTEGER NOT NULL,
                    revision INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(stateSlot),
                    CHECK(stateSlot = 1)
                )
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 28 adds tables for blood lipid and uric acid readings, built alike: text local
         * id, optional SDK record id, user, device, timestamp, one REAL measurement, status, mode,
         * source, upload status and timestamps.
         */
        internal val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS blood_lipid_record (localId TEXT NOT NULL PRIMARY KEY, sdkRecordId TEXT, userId INTEGER NOT NULL, deviceId TEXT NOT NULL, timestamp INTEGER NOT NULL, totalCholesterolMmol REAL NOT NULL, status TEXT NOT NULL, measureMode INTEGER NOT NULL, source TEXT NOT NULL, uploadStatus INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
                // Unique on user, device and timestamp, so a second reading for the same user and
                // device at the same timestamp conflicts with the stored one.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_blood_lipid_record_userId_deviceId_timestamp ON blood_lipid_record(userId,deviceId,timestamp)")
                // Index for selecting lipid readings by upload status.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_blood_lipid_record_uploadStatus ON blood_lipid_record(uploadStatus)")
                // Same layout as the lipid table with uricAcidUmol as the measurement, followed by
                // the same pair of indexes.
                database.execSQL("CREATE TABLE IF NOT EXISTS uric_acid_record (localId TEXT NOT NULL PRIMARY KEY, sdkRecordId TEXT, userId INTEGER NOT NULL, deviceId TEXT NOT NULL, timestamp INTEGER NOT NULL, uricAcidUmol REAL NOT NULL, status TEXT NOT NULL, measureMode INTEGER NOT NULL, source TEXT NOT NULL, uploadStatus INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_uric_acid_record_userId_deviceId_timestamp ON uric_acid_record(userId,deviceId,timestamp)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_uric_acid_record_uploadStatus ON uric_acid_record(uploadStatus)")
            }
        }

        // Seeds the default daily, weekly and monthly blood sugar rules.
        private fun insertDefaultBloodSugarRules(database: SupportSQLiteDatabase) {
            // INSERT OR IGNORE skips any row whose localId or ruleType and version pair already
            // exists, so running it over a table that already holds these rules leaves them
            // unchanged. Each rule is active from effectiveAt 0 with no expiry, and its thresholds
            // live in the JSON text. In this class the helper is called only from the 17→18
            // migration; a database created new at version 28 is built from the entities and does
            // not run it.
            database.execSQL(
                """
                INSERT OR IGNORE INTO blood_sugar_rule_config (
                    localId, ruleName, ruleType, version, configJson, description,
                    effectiveAt, expiredAt, isActive, createdAt, updatedAt
                ) VALUES
                (
                    'blood_sugar_rule_daily_1_0_0',
                    'blood_sugar_daily_default',
                    'daily',
                    '1.0.0',
                    '{"minimumValidCount":3,"minimumValidHours":6,"stableNormalRatio":0.9,"attentionNormalRatio":0.7,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"highDataCompleteness":0.9,"mediumDataCompleteness":0.7,"nightStartHour":22,"nightEndHour":6,"maxGapMultiplier":1.5,"supportedSampleIntervals":[30,40,50,60],"continuousHighCount":2,"continuousLowCount":2,"nightLowTrendCount":2,"fluctuationNoneMaxRatio":0.1,"fluctuationMildMaxRatio":0.3,"fluctuationModerateMaxRatio":0.5}',
                    '血糖日汇总默认规则',
                    0, NULL, 1, 0, 0
                ),
                (
                    'blood_sugar_rule_weekly_1_0_0',
                    'blood_sugar_weekly_default',
                    'weekly',
                    '1.0.0',
                    '{"minimumValidDayCount":4,"stableDayCount":5,"maxStableAbnormalDayCount":0,"abnormalDayCount":2,"continuousAttentionOrAbnormalDayCount":3,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"continuousHighDayCount":2,"continuousLowDayCount":2}',
                    '血糖周聚合默认规则',
                    0, NULL, 1, 0, 0
                ),
                (
                    'blood_sugar_rule_monthly_1_0_0',
                    'blood_sugar_monthly_default',
                    'monthly',
                    '1.0.0',
                    '{"minimumValidDayCount":10,"stableDayRatio":0.7,"stableMaxAbnormalDayRatio":0.1,"abnormalDayCount":5,"abnormalDayRatio":0.25,"abnormalHighRatio":0.3,"abnormalLowRatio":0.2,"continuousHighDayCount":3,"continuousLowDayCount":3}',
                    '血糖月聚合默认规则',
                    0, NULL, 1, 0, 0
                )
            """.trimIndent()
            )
        }
    }
}
