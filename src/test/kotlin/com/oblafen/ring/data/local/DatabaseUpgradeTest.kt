/*
 * Builds a schema-14 database file by hand, then opens it through the app's normal entry point and
 * checks the result. writeVersion14File must run before getInstance in the test. It lets Room
 * create schema 28, clears the singleton, and then strips the file back with plain SQLite using
 * the three lists at the end of the class. resetDatabaseSingleton, which the other test classes in
 * this package also use, closes and clears AppDatabase's instance through reflection.
 */
package com.oblafen.ring.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A ring_db file left at schema 14 opens through AppDatabase.getInstance, runs MIGRATION_14_15 …
 * MIGRATION_27_28, passes Room's schema check and keeps its rows; 17→18 seeds the default
 * blood-sugar rules.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After
    fun tearDown() = resetDatabaseSingleton()

    @Test
    fun version14FileUpgradesTo28WithItsRowsAndTheDefaultRules() = runBlocking(Dispatchers.IO) {
        // This must come first, so that getInstance below finds a file at version 14 and runs the
        // migrations.
        writeVersion14File()

        val db = AppDatabase.getInstance(context)
        assertEquals(28, db.openHelper.writableDatabase.version)
        // The device row written at schema 14 is still there after all the migrations.
        assertEquals("A1", db.deviceDao().getDevice("A1")?.macAddress)
        val session = db.sportSessionDao().getById("s1")!!
        // 24→25 marks a session still active with no stop trace as running.
        assertEquals("running", session.controlState)
        // The sleep row written at schema 14 is still there as well.
        assertEquals(1, db.sleepSessionDao().getRecent(7, "A1", 10).size)

        val daily = db.bloodSugarRuleConfigDao().getActive("daily")!!
        assertEquals(BloodSugarRuleDefaults.DAILY_CONFIG_JSON, daily.configJson)
        assertEquals("1.0.0", db.bloodSugarRuleConfigDao().getByVersion("monthly", "1.0.0")?.version)
        // The rules the repository ensures are the same rows: inserting them again adds none.
        db.bloodSugarRuleConfigDao().insertIgnore(BloodSugarRuleDefaults.entities())
        // A raw count shows duplicates that getActive would hide.
        val rules = db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM blood_sugar_rule_config")
        assertTrue(rules.moveToFirst())
        assertEquals(3, rules.getInt(0))
        // The cursor from query() is closed by hand here because it is not used with use.
        rules.close()
    }

    /**
     * Schema 14 is schema 28 without what the migrations from 14 on add: Room creates 28 on a
     * scratch file, then the later tables, columns and indexes are dropped and a few rows written.
     */
    private fun writeVersion14File() = runBlocking(Dispatchers.IO) {
        // Opening the writable database makes Room create the schema-28 file, which is then edited
        // directly.
        AppDatabase.getInstance(context).openHelper.writableDatabase
        // Room's instance is closed and cleared before the same file is opened with plain SQLite.
        resetDatabaseSingleton()
        val sqlite = SQLiteDatabase.openDatabase(
            context.getDatabasePath("ring_db").path, null, SQLiteDatabase.OPEN_READWRITE
        )
        // The added tables are dropped first, and each index in the list sits on a table that is
        // kept.
        addedAfter14Tables.forEach { sqlite.execSQL("DROP TABLE $it") }
        // Indexes go before columns because SQLite refuses to drop a column an index still uses,
        // such as serverDeviceId.
        addedAfter14Indexes.forEach { sqlite.execSQL("DROP INDEX $it") }
        // Each map value is a space-separated list of columns, dropped one ALTER TABLE at a time.
        addedAfter14Columns.forEach { (table, columns) ->
            columns.split(" ").forEach { sqlite.execSQL("ALTER TABLE $table DROP COLUMN $it") }
        }
        sqlite.execSQL(
            "INSERT INTO device (deviceId, userId, macAddress, isBound, isAutoConnectTarget, " +
                "createdAt, updatedAt) VALUES ('A1', 7, 'A1', 1, 1, 1, 1)"
        )
        // With status active and the controlState column removed, the 24→25 migration has to
        // decide this session's state, and the test expects running.
        sqlite.execSQL(
            "INSERT INTO sport_session (localId, userId, deviceId, sportType, sdkSportType, startTime, " +
                "durationSeconds, steps, distanceMeters, caloriesKcal, dataSource, status, createdAt, " +
                "updatedAt) VALUES ('s1', 7, 'A1', 'walk', 3, 1000, 0, 0, 0, 0, 'app', 'active', 1000, 2000)"
        )
        sqlite.execSQL(
            "INSERT INTO sleep_session (localId, userId, deviceId, startTime, endTime, totalMinutes, " +
                "deepMinutes, lightMinutes, remMinutes, awakeMinutes, source, uploadStatus, createdAt, " +
                "updatedAt, sleepDate) VALUES ('n1', 7, 'A1', 0, 3600000, 60, 20, 30, 10, 0, 'ring', 1, 1, 1, 'x')"
        )
        // Setting the file's version to 14 is what makes Room run the migrations from 14 on when
        // the file is next opened.
        sqlite.version = 14
        sqlite.close()
    }

    /**
     * Tables that the migrations from 14 on create.
     */
    private val addedAfter14Tables = listOf(
        "cloud_sync_batch", "cloud_outbox", "ecg_record", "blood_sugar_rule_config",
        "device_authorization", "health_rule_config", "daily_health_analysis", "health_alert_record",
        "user_profile", "app_state", "blood_lipid_record", "uric_acid_record"
    )

    /**
     * Indexes that the migrations from 14 on add to tables that already exist.
     */
    private val addedAfter14Indexes = listOf(
        "index_device_serverDeviceId", "index_sport_session_cloud_pending", "index_sport_realtime_cloud_pending"
    )

    /**
     * For each table, the columns the migrations from 14 on add, as a space-separated list.
     */
    private val addedAfter14Columns = mapOf(
        "device" to "serverDeviceId cloudBindingStatus",
        "blood_sugar_record" to "bloodSugarStatus",
        "blood_sugar_daily_summary" to "totalCount validCount normalCount highCount lowCount normalRatio " +
            "highRatio lowRatio expectedCount dataCompleteness validCoverageMinutes maxGapMinutes gapCount " +
            "maxContinuousHighCount maxContinuousLowCount maxContinuousNormalCount nightLowCount " +
            "morningHighCount afternoonHighCount eveningHighCount bloodSugarLevel trendType fluctuationLevel " +
            "primaryReasonCode reasonCodes suggestionCode isFinal algorithmVersion sourceUpdatedAt calculatedAt",
        "sport_session" to "dailySummaryMergedAt uploadStatus controlState stateVersion pauseDesired " +
            "pauseConfirmed startRequestedAt lastStartAttemptAt startRetryCount startLastError startSucceededAt " +
            "stopRequestedAt lastStopAttemptAt nextStopRetryAt stopRetryCount stopLastError stopSucceededAt " +
            "lastMonitoringModeAt monitoringQuietConfirmedAt sportRealtimeReleasedAt stoppedAt commandGeneration " +
            "inFlightCommandType inFlightAttemptId inFlightCommandClaimedAt inFlightCommandSentAt " +
            "inFlightCommandOutcome inFlightCommandCompletedAt startOutcomeUnknownAt stopRound " +
            "stopAttemptInRound stopRoundExhaustedAt",
        "sport_realtime_sample" to "uploadStatus"
    )
}

/** AppDatabase keeps one instance per process; each test opens the file of its own context. */
internal fun resetDatabaseSingleton() {
    // Reads AppDatabase's private INSTANCE field through reflection. The instance is closed before
    // the field is set to null, so the file is not left open and the next getInstance builds a new
    // instance.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
