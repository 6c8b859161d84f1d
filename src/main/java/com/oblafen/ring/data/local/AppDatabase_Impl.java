/*
 * Defines the app's SQLite schema and hands it to the Room runtime. RoomOpenHelper calls the
 * anonymous delegate to create, drop and validate 38 entity tables, and to record the identity
 * hash that later opens are checked against. createInvalidationTracker tracks the same 38 names,
 * and clearAllTables empties them in one transaction and then compacts the file. The table lists
 * in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables have to change together, or a table ends up created but not tracked, or cleared
 * but not validated. The DAO getters build each implementation once with this database and lock on
 * the database object.
 */
package com.oblafen.ring.data.local;

import com.oblafen.ring.data.local.dao.ActivityDailySummaryDao;
import com.oblafen.ring.data.local.dao.ActivityRecordDao;
import com.oblafen.ring.data.local.dao.AlertRecordDao;
import com.oblafen.ring.data.local.dao.AppStateDao;
import com.oblafen.ring.data.local.dao.BloodLipidDao;
import com.oblafen.ring.data.local.dao.BloodOxygenDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodOxygenDao;
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodPressureDao;
import com.oblafen.ring.data.local.dao.BloodSugarDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodSugarDao;
import com.oblafen.ring.data.local.dao.BloodSugarRuleConfigDao;
import com.oblafen.ring.data.local.dao.CloudOutboxDao;
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao;
import com.oblafen.ring.data.local.dao.DailyAnalysisDao;
import com.oblafen.ring.data.local.dao.DataSyncRecordDao;
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao;
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao;
import com.oblafen.ring.data.local.dao.DeviceConnectionHistoryDao;
import com.oblafen.ring.data.local.dao.DeviceDao;
import com.oblafen.ring.data.local.dao.EcgRecordDao;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao;
import com.oblafen.ring.data.local.dao.HeartRateDailySummaryDao;
import com.oblafen.ring.data.local.dao.HeartRateDao;
import com.oblafen.ring.data.local.dao.HrvDailySummaryDao;
import com.oblafen.ring.data.local.dao.HrvDao;
import com.oblafen.ring.data.local.dao.PressureDailySummaryDao;
import com.oblafen.ring.data.local.dao.PressureDao;
import com.oblafen.ring.data.local.dao.SleepDailySummaryDao;
import com.oblafen.ring.data.local.dao.SleepSessionDao;
import com.oblafen.ring.data.local.dao.SleepStageDao;
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao;
import com.oblafen.ring.data.local.dao.SportSessionDao;
import com.oblafen.ring.data.local.dao.SyncTaskDao;
import com.oblafen.ring.data.local.dao.TemperatureDailySummaryDao;
import com.oblafen.ring.data.local.dao.TemperatureDao;
import com.oblafen.ring.data.local.dao.UricAcidDao;
import com.oblafen.ring.data.local.dao.UserProfileDao;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import androidx.room.InvalidationTracker;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import com.oblafen.ring.data.local.dao.ActivityDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.ActivityRecordDao_Impl;
import com.oblafen.ring.data.local.dao.AlertRecordDao_Impl;
import com.oblafen.ring.data.local.dao.AppStateDao_Impl;
import com.oblafen.ring.data.local.dao.BloodLipidDao_Impl;
import com.oblafen.ring.data.local.dao.BloodOxygenDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodOxygenDao_Impl;
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodPressureDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarRuleConfigDao_Impl;
import com.oblafen.ring.data.local.dao.CloudOutboxDao_Impl;
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao_Impl;
import com.oblafen.ring.data.local.dao.DailyAnalysisDao_Impl;
import com.oblafen.ring.data.local.dao.DataSyncRecordDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceConnectionHistoryDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceDao_Impl;
import com.oblafen.ring.data.local.dao.EcgRecordDao_Impl;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao_Impl;
import com.oblafen.ring.data.local.dao.HeartRateDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.HeartRateDao_Impl;
import com.oblafen.ring.data.local.dao.HrvDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.HrvDao_Impl;
import com.oblafen.ring.data.local.dao.PressureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.PressureDao_Impl;
import com.oblafen.ring.data.local.dao.SleepDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.SleepSessionDao_Impl;
import com.oblafen.ring.data.local.dao.SleepStageDao_Impl;
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao_Impl;
import com.oblafen.ring.data.local.dao.SportSessionDao_Impl;
import com.oblafen.ring.data.local.dao.SyncTaskDao_Impl;
import com.oblafen.ring.data.local.dao.TemperatureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.TemperatureDao_Impl;
import com.oblafen.ring.data.local.dao.UricAcidDao_Impl;
import com.oblafen.ring.data.local.dao.UserProfileDao_Impl;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import androidx.annotation.NonNull;

/**
 * Concrete subclass of AppDatabase that holds one reference per DAO type. Each field starts as
 * null, the Java default for an unassigned reference, so code reading these fields must treat null
 * as "not yet created".
 *
 * Holds at most one instance of each DAO per database object. Each one is created lazily on first
 * request, built with this database, and then returned on every later call. Every getter below
 * follows the same locking pattern, so a change to one should be copied to all of them.
 *
 * Unchecked generic and deprecation warnings are suppressed for the whole class, covering the
 * library calls made inside the open helper delegate.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cache behind deviceDao(). volatile makes the write done under the lock visible to the
  // lock-free read at the top of that getter, and stops that read from seeing the reference before
  // DeviceDao_Impl's constructor has finished.
  private volatile DeviceDao _deviceDao;

  // Cache behind deviceCapabilityDao(). Being private, it is written only by that getter and is
  // never reset, not even by clearAllTables, which removes rows but keeps DAOs.
  private volatile DeviceCapabilityDao _deviceCapabilityDao;

  // Cache behind deviceConnectionHistoryDao(). It is volatile for the same reason as every other
  // DAO field here: the getter's first null test runs without holding the lock.
  private volatile DeviceConnectionHistoryDao _deviceConnectionHistoryDao;

  // Cache behind deviceAuthorizationDao(). It is assigned at most once, inside that getter's
  // synchronized block, and read only by that getter.
  private volatile DeviceAuthorizationDao _deviceAuthorizationDao;

  // Cache behind appStateDao(). Once non-null it keeps the same instance for the life of this
  // database object.
  private volatile AppStateDao _appStateDao;

  // Cache behind userProfileDao(). It is filled by the first caller that finds it null while
  // holding the database monitor.
  private volatile UserProfileDao _userProfileDao;

  // Cache behind heartRateDao(). volatile guarantees a thread taking the unsynchronized path sees
  // the finished HeartRateDao_Impl.
  private volatile HeartRateDao _heartRateDao;

  // Cache behind temperatureDao(). It is written once under the lock and read freely after that.
  private volatile TemperatureDao _temperatureDao;

  // Cache behind bloodOxygenDao(). Like the others, it is private, so only its getter ever assigns
  // it.
  private volatile BloodOxygenDao _bloodOxygenDao;

  // Cache behind bloodPressureDao(). It uses the same volatile publication as the other DAO
  // caches.
  private volatile BloodPressureDao _bloodPressureDao;

  // Cache behind bloodSugarDao(). It is null until the first call and then fixed for the life of
  // the database object.
  private volatile BloodSugarDao _bloodSugarDao;

  // Cache behind bloodLipidDao(). It is filled lazily by its getter and never cleared.
  private volatile BloodLipidDao _bloodLipidDao;

  // Cache behind uricAcidDao(). volatile makes sure the lock-free read sees a fully built
  // instance.
  private volatile UricAcidDao _uricAcidDao;

  // Cache behind hrvDao(). It is assigned only inside that getter's synchronized block.
  private volatile HrvDao _hrvDao;

  // Cache behind pressureDao(). It is the single PressureDao_Impl handed out by this database
  // object.
  private volatile PressureDao _pressureDao;

  // Cache behind sleepSessionDao(). It follows the same write-once rule as every DAO field.
  private volatile SleepSessionDao _sleepSessionDao;

  // Cache behind sleepStageDao(). It is set under the database monitor and read without it
  // afterwards.
  private volatile SleepStageDao _sleepStageDao;

  // Cache behind sleepDailySummaryDao(). It stays null until first requested.
  private volatile SleepDailySummaryDao _sleepDailySummaryDao;

  // Cache behind activityRecordDao(). It is published through the volatile field so racing readers
  // never see a half-built object.
  private volatile ActivityRecordDao _activityRecordDao;

  // Cache behind activityDailySummaryDao(). It is written at most once, by its getter.
  private volatile ActivityDailySummaryDao _activityDailySummaryDao;

  // Cache behind sportSessionDao(). It is the lazily built SportSessionDao_Impl shared by all
  // callers of that getter.
  private volatile SportSessionDao _sportSessionDao;

  // Cache behind sportRealtimeSampleDao(). It is volatile, like its siblings, because the getter's
  // fast path skips the lock.
  private volatile SportRealtimeSampleDao _sportRealtimeSampleDao;

  // Cache behind ecgRecordDao(). It is filled once and never replaced.
  private volatile EcgRecordDao _ecgRecordDao;

  // Cache behind alertRecordDao(). It is assigned only in that getter while holding the lock.
  private volatile AlertRecordDao _alertRecordDao;

  // Cache behind heartRateDailySummaryDao(). It is the one summary DAO instance per database
  // object.
  private volatile HeartRateDailySummaryDao _heartRateDailySummaryDao;

  // Cache behind hrvDailySummaryDao(). It is lazily created and kept.
  private volatile HrvDailySummaryDao _hrvDailySummaryDao;

  // Cache behind bloodOxygenDailySummaryDao(). It is written once under the monitor of this
  // database.
  private volatile BloodOxygenDailySummaryDao _bloodOxygenDailySummaryDao;

  // Cache behind bloodPressureDailySummaryDao(). volatile lets the unsynchronized check return it
  // safely.
  private volatile BloodPressureDailySummaryDao _bloodPressureDailySummaryDao;

  // Cache behind bloodSugarDailySummaryDao(). It is null until first use and fixed afterwards.
  private volatile BloodSugarDailySummaryDao _bloodSugarDailySummaryDao;

  // Cache behind bloodSugarRuleConfigDao(). It follows the same single-assignment pattern.
  private volatile BloodSugarRuleConfigDao _bloodSugarRuleConfigDao;

  // Cache behind temperatureDailySummaryDao(). It is set by its getter on first call.
  private volatile TemperatureDailySummaryDao _temperatureDailySummaryDao;

  // Cache behind pressureDailySummaryDao(). It is read without the lock once it is non-null.
  private volatile PressureDailySummaryDao _pressureDailySummaryDao;

  // Cache behind healthRuleConfigDao(). It is assigned once and then shared.
  private volatile HealthRuleConfigDao _healthRuleConfigDao;

  // Cache behind dailyAnalysisDao(). It is private and volatile like every DAO cache here.
  private volatile DailyAnalysisDao _dailyAnalysisDao;

  // Cache behind cloudOutboxDao(). It is filled on first request under the database monitor.
  private volatile CloudOutboxDao _cloudOutboxDao;

  // Cache behind cloudSyncBatchDao(). It is never reset once created.
  private volatile CloudSyncBatchDao _cloudSyncBatchDao;

  // Cache behind syncTaskDao(). It is the single SyncTaskDao_Impl for this database object.
  private volatile SyncTaskDao _syncTaskDao;

  // Cache behind dataSyncRecordDao(). It is the last of the DAO caches and is set only by its
  // getter.
  private volatile DataSyncRecordDao _dataSyncRecordDao;

  // Builds the SupportSQLiteOpenHelper that the RoomDatabase base class opens its file through.
  // The anonymous delegate holds all the schema knowledge. RoomOpenHelper wraps it as the SQLite
  // open callback and decides which delegate method runs for a new file, an upgrade or a normal
  // open. The config argument carries the context, file name and helper factory chosen on the
  // database builder, all of which are read after the delegate is defined.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate reports version 28. RoomOpenHelper passes it on as the SQLite user_version this
    // schema expects, so a file at a lower version goes through the migration path before use. The
    // two strings after the delegate are the identity hash and a second accepted hash. On open,
    // RoomOpenHelper compares the value stored in room_master_table with them and refuses to open
    // when neither matches, so the first string must stay equal to the one createAllTables
    // inserts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(28) {
      // Issues every CREATE TABLE and CREATE INDEX, then records the identity hash. Every
      // statement uses IF NOT EXISTS, so objects already in the file are skipped instead of
      // failing. An existing table with a different layout is left unchanged and shows up only in
      // a schema comparison such as onValidateSchema. No statement declares a FOREIGN KEY, so
      // tables can be created, dropped or emptied in any order.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Device rows are keyed by the text deviceId. No column declares a DEFAULT, so every NOT
        // NULL column must be bound on insert or SQLite rejects the row; this includes the INTEGER
        // flags and states such as isBound and cloudBindingStatus. Nullable columns such as
        // batteryPercent, sdkDeviceId and serverDeviceId may be left NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`deviceId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `macAddress` TEXT NOT NULL, `name` TEXT, `model` TEXT, `brandName` TEXT, `firmwareVersion` TEXT, `hardwareVersion` TEXT, `batteryPercent` INTEGER, `sdkDeviceId` INTEGER, `isBound` INTEGER NOT NULL, `isAutoConnectTarget` INTEGER NOT NULL, `lastConnectedAt` INTEGER, `lastDisconnectedAt` INTEGER, `lastDisconnectReason` TEXT, `lastSyncAt` INTEGER, `serverDeviceId` TEXT, `cloudBindingStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))");
        // Unique over (userId, macAddress): the same MAC may appear under different users, but
        // only once per user. Rows (userId 1, MAC M, deviceId D1) and (userId 2, MAC M, D2) can
        // coexist, but inserting (1, M, D3) fails on this index even though D3 is a new primary
        // key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_device_userId_macAddress` ON `device` (`userId`, `macAddress`)");
        // Non-unique and led by userId, so it can serve filters on userId alone or on userId plus
        // isAutoConnectTarget. A filter on isAutoConnectTarget without userId cannot seek into it,
        // because that is the second column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_userId_isAutoConnectTarget` ON `device` (`userId`, `isAutoConnectTarget`)");
        // Plain index on the nullable serverDeviceId. Because it is not unique, several device
        // rows may carry the same server id and any number may hold NULL.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_serverDeviceId` ON `device` (`serverDeviceId`)");
        // Connection history rows have their own text id and repeat deviceId and macAddress
        // instead of referencing device. With no foreign key, deleting a device row leaves its
        // history rows in place. disconnectedAt, disconnectReason and appSessionId may be NULL,
        // while connectionResult and reconnectAttempt must always be bound.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_connection_history` (`id` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `macAddress` TEXT NOT NULL, `connectedAt` INTEGER NOT NULL, `disconnectedAt` INTEGER, `disconnectReason` TEXT, `connectionResult` INTEGER NOT NULL, `reconnectAttempt` INTEGER NOT NULL, `appSessionId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Orders history by user, then device, then connectedAt, so a time range of connections
        // for one user and device can be read from the index in order. Equal connectedAt values
        // are allowed because the index is not unique.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_connection_history_userId_deviceId_connectedAt` ON `device_connection_history` (`userId`, `deviceId`, `connectedAt`)");
        // Led by deviceId rather than userId, so per-device lookups by disconnectedAt do not need
        // the user. Rows whose disconnectedAt is NULL are still indexed and sort before every
        // non-NULL value in ascending order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_connection_history_deviceId_disconnectedAt` ON `device_connection_history` (`deviceId`, `disconnectedAt`)");
        // Heart-rate samples keyed by localId. sdkRecordId is nullable and has no unique index, so
        // uniqueness of device record ids is not enforced by this table. bpm, measureMode, source
        // and uploadStatus are all required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `heart_rate_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `bpm` INTEGER NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Non-unique (userId, deviceId, timestamp) index: a timestamp range for one user and
        // device is answered in timestamp order, and two samples with the same timestamp may
        // coexist. In blood_lipid_record and uric_acid_record the same three columns form a unique
        // index instead.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_heart_rate_record_userId_deviceId_timestamp` ON `heart_rate_record` (`userId`, `deviceId`, `timestamp`)");
        // Single-column index on uploadStatus, usable by lookups that filter only on that column
        // across all users and devices.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_heart_rate_record_uploadStatus` ON `heart_rate_record` (`uploadStatus`)");
        // Per-day heart-rate aggregates keyed by localId, with dateKey stored as TEXT. Every
        // statistic, from latestBpm through restingBpm and count, is NOT NULL without a default,
        // so each insert must bind a value for all of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `heart_rate_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `latestBpm` INTEGER NOT NULL, `avgBpm` INTEGER NOT NULL, `maxBpm` INTEGER NOT NULL, `minBpm` INTEGER NOT NULL, `awakeAvgBpm` INTEGER NOT NULL, `restingBpm` INTEGER NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows at most one summary per (userId, deviceId, dateKey). If a row for user 7, device
        // R1 and day key K exists, inserting another (7, R1, K) row under a fresh localId violates
        // this index. Writers therefore have to update the existing row or use a conflict strategy
        // that replaces it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_heart_rate_daily_summary_userId_deviceId_dateKey` ON `heart_rate_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Blood-oxygen samples use the same layout as heart_rate_record, with spo2 as the required
        // INTEGER value column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_oxygen_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `spo2` INTEGER NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // The same (userId, deviceId, timestamp) ordering index as the other sample tables; it is
        // non-unique, so repeated timestamps are accepted.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_oxygen_record_userId_deviceId_timestamp` ON `blood_oxygen_record` (`userId`, `deviceId`, `timestamp`)");
        // Each sample table has its own uploadStatus index; no index spans several tables.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_oxygen_record_uploadStatus` ON `blood_oxygen_record` (`uploadStatus`)");
        // Daily SpO2 aggregates with the same key columns as the other daily summaries; all value
        // columns are declared INTEGER and NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_oxygen_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgSpo2` INTEGER NOT NULL, `maxSpo2` INTEGER NOT NULL, `minSpo2` INTEGER NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unique per user, device and dateKey, matching the other daily summary tables, so each
        // device contributes at most one SpO2 summary per day key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blood_oxygen_daily_summary_userId_deviceId_dateKey` ON `blood_oxygen_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Blood-pressure samples require both systolic and diastolic but allow heartRate to be
        // NULL, so a reading without a pulse value can still be stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_pressure_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `systolic` INTEGER NOT NULL, `diastolic` INTEGER NOT NULL, `heartRate` INTEGER, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Ordering index for blood-pressure samples, non-unique like the heart-rate one.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_pressure_record_userId_deviceId_timestamp` ON `blood_pressure_record` (`userId`, `deviceId`, `timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_pressure_record_uploadStatus` ON `blood_pressure_record` (`uploadStatus`)");
        // Daily blood-pressure aggregates keep separate avg, max and min columns for systolic and
        // diastolic, plus one shared count; all are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_pressure_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgSystolic` INTEGER NOT NULL, `maxSystolic` INTEGER NOT NULL, `minSystolic` INTEGER NOT NULL, `avgDiastolic` INTEGER NOT NULL, `maxDiastolic` INTEGER NOT NULL, `minDiastolic` INTEGER NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // One blood-pressure summary per user, device and day key; a duplicate triple is rejected
        // whatever its localId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blood_pressure_daily_summary_userId_deviceId_dateKey` ON `blood_pressure_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Activity records cover an interval: startTime and endTime are both required, together
        // with steps, distanceMeters and caloriesKcal.
        db.execSQL("CREATE TABLE IF NOT EXISTS `activity_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `distanceMeters` INTEGER NOT NULL, `caloriesKcal` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Indexed on startTime only. A filter on endTime for one user and device still has to scan
        // the rows that the (userId, deviceId) prefix selects.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_record_userId_deviceId_startTime` ON `activity_record` (`userId`, `deviceId`, `startTime`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_record_uploadStatus` ON `activity_record` (`uploadStatus`)");
        // Daily activity totals with required totalSteps, totalDistance and totalCalories, all
        // INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `activity_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `totalSteps` INTEGER NOT NULL, `totalDistance` INTEGER NOT NULL, `totalCalories` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unique per (userId, deviceId, dateKey), as in every daily summary table.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_activity_daily_summary_userId_deviceId_dateKey` ON `activity_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // A second, non-unique index without deviceId, so reads over one user's days across all
        // devices can seek by (userId, dateKey) instead of going device by device.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_daily_summary_userId_dateKey` ON `activity_daily_summary` (`userId`, `dateKey`)");
        // Sleep sessions carry an interval, per-stage minute totals and a required text sleepDate.
        // sleepDate is the last column here and in the validation map, but validation matches
        // columns by name, so its position has no effect.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sleep_session` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `totalMinutes` INTEGER NOT NULL, `deepMinutes` INTEGER NOT NULL, `lightMinutes` INTEGER NOT NULL, `remMinutes` INTEGER NOT NULL, `awakeMinutes` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sleepDate` TEXT NOT NULL, PRIMARY KEY(`localId`))");
        // Orders sessions per user and device by startTime; it is non-unique, so overlapping or
        // identical start times are allowed.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_session_userId_deviceId_startTime` ON `sleep_session` (`userId`, `deviceId`, `startTime`)");
        // Lets sessions for one user, device and sleepDate be found without scanning by start
        // time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_session_userId_deviceId_sleepDate` ON `sleep_session` (`userId`, `deviceId`, `sleepDate`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_session_uploadStatus` ON `sleep_session` (`uploadStatus`)");
        // Sleep stages point at their session through sessionLocalId, a plain required TEXT
        // column. With no foreign key, SQLite neither checks that the session exists nor removes
        // stages when a session row is deleted. Unlike most tables, sleep_stage has no
        // uploadStatus, createdAt or updatedAt.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sleep_stage` (`localId` TEXT NOT NULL, `sessionLocalId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `stageType` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `durationMinutes` INTEGER NOT NULL, `sleepDate` TEXT NOT NULL, PRIMARY KEY(`localId`))");
        // Groups stages by session within a user and device, so all stages of one session can be
        // read through the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_stage_userId_deviceId_sessionLocalId` ON `sleep_stage` (`userId`, `deviceId`, `sessionLocalId`)");
        // Orders a device's stages by startTime regardless of session.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_stage_userId_deviceId_startTime` ON `sleep_stage` (`userId`, `deviceId`, `startTime`)");
        // Supports fetching all stages of one sleepDate for a user and device.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_stage_userId_deviceId_sleepDate` ON `sleep_stage` (`userId`, `deviceId`, `sleepDate`)");
        // Daily sleep totals: sessionCount is a required integer stored alongside the required
        // minute totals.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sleep_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `totalMinutes` INTEGER NOT NULL, `deepMinutes` INTEGER NOT NULL, `lightMinutes` INTEGER NOT NULL, `remMinutes` INTEGER NOT NULL, `awakeMinutes` INTEGER NOT NULL, `sessionCount` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows one sleep summary per user, device and day key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sleep_daily_summary_userId_deviceId_dateKey` ON `sleep_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // HRV samples: hrvValue is a required INTEGER, while cvrrValue may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `hrv_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `hrvValue` INTEGER NOT NULL, `cvrrValue` INTEGER, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Ordering index for HRV samples; non-unique, like the other sample tables.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_hrv_record_userId_deviceId_timestamp` ON `hrv_record` (`userId`, `deviceId`, `timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_hrv_record_uploadStatus` ON `hrv_record` (`uploadStatus`)");
        // Daily HRV aggregates with required avgHrv, maxHrv, minHrv and count.
        db.execSQL("CREATE TABLE IF NOT EXISTS `hrv_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgHrv` INTEGER NOT NULL, `maxHrv` INTEGER NOT NULL, `minHrv` INTEGER NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows one HRV summary per user, device and day key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_hrv_daily_summary_userId_deviceId_dateKey` ON `hrv_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Blood-sugar samples store the reading twice, as INTEGER bloodSugarMgDl and REAL
        // bloodSugarMmol, both required, plus a required text bloodSugarStatus. Nothing in the
        // schema ties the two numbers together.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_sugar_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `bloodSugarMgDl` INTEGER NOT NULL, `bloodSugarMmol` REAL NOT NULL, `bloodSugarStatus` TEXT NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Ordering index for blood-sugar samples; it is non-unique, so two readings may share a
        // timestamp.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_sugar_record_userId_deviceId_timestamp` ON `blood_sugar_record` (`userId`, `deviceId`, `timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_sugar_record_uploadStatus` ON `blood_sugar_record` (`uploadStatus`)");
        // Daily blood-sugar analysis row. Besides min, avg and max in Mmol it holds counts,
        // ratios, gap and streak statistics, classification texts and calculation metadata. Only
        // primaryReasonCode, reasonCodes, suggestionCode and sourceUpdatedAt may be NULL; every
        // other column, including isFinal and algorithmVersion, must be bound on each insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_sugar_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgMmol` REAL NOT NULL, `maxMmol` REAL NOT NULL, `minMmol` REAL NOT NULL, `count` INTEGER NOT NULL, `totalCount` INTEGER NOT NULL, `validCount` INTEGER NOT NULL, `normalCount` INTEGER NOT NULL, `highCount` INTEGER NOT NULL, `lowCount` INTEGER NOT NULL, `normalRatio` REAL NOT NULL, `highRatio` REAL NOT NULL, `lowRatio` REAL NOT NULL, `expectedCount` INTEGER NOT NULL, `dataCompleteness` REAL NOT NULL, `validCoverageMinutes` INTEGER NOT NULL, `maxGapMinutes` INTEGER NOT NULL, `gapCount` INTEGER NOT NULL, `maxContinuousHighCount` INTEGER NOT NULL, `maxContinuousLowCount` INTEGER NOT NULL, `maxContinuousNormalCount` INTEGER NOT NULL, `nightLowCount` INTEGER NOT NULL, `morningHighCount` INTEGER NOT NULL, `afternoonHighCount` INTEGER NOT NULL, `eveningHighCount` INTEGER NOT NULL, `bloodSugarLevel` TEXT NOT NULL, `trendType` TEXT NOT NULL, `fluctuationLevel` TEXT NOT NULL, `primaryReasonCode` TEXT, `reasonCodes` TEXT, `suggestionCode` TEXT, `isFinal` INTEGER NOT NULL, `algorithmVersion` TEXT NOT NULL, `sourceUpdatedAt` INTEGER, `calculatedAt` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows one blood-sugar analysis row per user, device and day key, so recalculating a day
        // has to overwrite that row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blood_sugar_daily_summary_userId_deviceId_dateKey` ON `blood_sugar_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Blood-sugar rule configurations keyed by a text localId. configJson is required TEXT,
        // and expiredAt may be NULL while effectiveAt may not.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_sugar_rule_config` (`localId` TEXT NOT NULL, `ruleName` TEXT NOT NULL, `ruleType` TEXT NOT NULL, `version` TEXT NOT NULL, `configJson` TEXT NOT NULL, `description` TEXT, `effectiveAt` INTEGER NOT NULL, `expiredAt` INTEGER, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unique per (ruleType, version): two configs of the same type can coexist only with
        // different version strings.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blood_sugar_rule_config_ruleType_version` ON `blood_sugar_rule_config` (`ruleType`, `version`)");
        // Three-column index led by ruleType, then isActive, then effectiveAt, so a search for
        // active rules of one type can seek on the first two columns and read effectiveAt in
        // ascending order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_sugar_rule_config_ruleType_isActive_effectiveAt` ON `blood_sugar_rule_config` (`ruleType`, `isActive`, `effectiveAt`)");
        // Pressure samples hold five REAL indices plus INTEGER sdnn and maximalOxygenIntake.
        // hrvValue is REAL here but INTEGER in hrv_record, so each table is validated against its
        // own affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pressure_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `pressureValue` REAL NOT NULL, `loadIndex` REAL NOT NULL, `hrvValue` REAL NOT NULL, `bodyIndex` REAL NOT NULL, `sympatheticIndex` REAL NOT NULL, `sdnn` INTEGER NOT NULL, `maximalOxygenIntake` INTEGER NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Ordering index for pressure samples; non-unique.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pressure_record_userId_deviceId_timestamp` ON `pressure_record` (`userId`, `deviceId`, `timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pressure_record_uploadStatus` ON `pressure_record` (`uploadStatus`)");
        // Daily pressure aggregates are REAL, unlike the INTEGER aggregates of heart rate, SpO2
        // and HRV.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pressure_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgPressure` REAL NOT NULL, `maxPressure` REAL NOT NULL, `minPressure` REAL NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows one pressure summary per user, device and day key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pressure_daily_summary_userId_deviceId_dateKey` ON `pressure_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Temperature samples keep a single required REAL temperature column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `temperature_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `temperature` REAL NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Ordering index for temperature samples; non-unique.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_temperature_record_userId_deviceId_timestamp` ON `temperature_record` (`userId`, `deviceId`, `timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_temperature_record_uploadStatus` ON `temperature_record` (`uploadStatus`)");
        // Daily temperature aggregates stored as REAL, with an INTEGER count.
        db.execSQL("CREATE TABLE IF NOT EXISTS `temperature_daily_summary` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `dateKey` TEXT NOT NULL, `avgTemperature` REAL NOT NULL, `maxTemperature` REAL NOT NULL, `minTemperature` REAL NOT NULL, `count` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Allows one temperature summary per user, device and day key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_temperature_daily_summary_userId_deviceId_dateKey` ON `temperature_daily_summary` (`userId`, `deviceId`, `dateKey`)");
        // Sport sessions hold workout totals together with columns for start and stop requests,
        // retries and in-flight commands. Counters such as startRetryCount, stopRetryCount,
        // commandGeneration, stopRound and stopAttemptInRound are required. The many timestamp and
        // in-flight columns of that machinery may be NULL. endTime is nullable, unlike in
        // activity_record, so a row can exist without an end time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sport_session` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `sportType` TEXT NOT NULL, `sdkSportType` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `durationSeconds` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `distanceMeters` INTEGER NOT NULL, `caloriesKcal` INTEGER NOT NULL, `avgHeartRate` INTEGER, `minHeartRate` INTEGER, `maxHeartRate` INTEGER, `dataSource` TEXT NOT NULL, `status` TEXT NOT NULL, `startCommandResult` TEXT, `stopCommandResult` TEXT, `startErrorMessage` TEXT, `stopErrorMessage` TEXT, `dailySummaryMergedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `controlState` TEXT NOT NULL, `stateVersion` INTEGER NOT NULL, `pauseDesired` INTEGER NOT NULL, `pauseConfirmed` INTEGER NOT NULL, `startRequestedAt` INTEGER, `lastStartAttemptAt` INTEGER, `startRetryCount` INTEGER NOT NULL, `startLastError` TEXT, `startSucceededAt` INTEGER, `stopRequestedAt` INTEGER, `lastStopAttemptAt` INTEGER, `nextStopRetryAt` INTEGER, `stopRetryCount` INTEGER NOT NULL, `stopLastError` TEXT, `stopSucceededAt` INTEGER, `lastMonitoringModeAt` INTEGER, `monitoringQuietConfirmedAt` INTEGER, `sportRealtimeReleasedAt` INTEGER, `stoppedAt` INTEGER, `commandGeneration` INTEGER NOT NULL, `inFlightCommandType` TEXT, `inFlightAttemptId` TEXT, `inFlightCommandClaimedAt` INTEGER, `inFlightCommandSentAt` INTEGER, `inFlightCommandOutcome` TEXT, `inFlightCommandCompletedAt` INTEGER, `startOutcomeUnknownAt` INTEGER, `stopRound` INTEGER NOT NULL, `stopAttemptInRound` INTEGER NOT NULL, `stopRoundExhaustedAt` INTEGER, PRIMARY KEY(`localId`))");
        // Orders sessions per user and device by startTime.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_session_userId_deviceId_startTime` ON `sport_session` (`userId`, `deviceId`, `startTime`)");
        // The same ordering without userId, for lookups that know only the device.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_session_deviceId_startTime` ON `sport_session` (`deviceId`, `startTime`)");
        // Groups sessions by sportType, ordered by startTime.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_session_sportType_startTime` ON `sport_session` (`sportType`, `startTime`)");
        // Single-column index on the text status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_session_status` ON `sport_session` (`status`)");
        // Named index_sport_session_cloud_pending rather than following the column-derived naming
        // of the other indexes. The name is spelled out both here and in the validation entry, so
        // the two must change together. Its five columns let a lookup fix userId, deviceId,
        // uploadStatus and status and read startTime in order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_session_cloud_pending` ON `sport_session` (`userId`, `deviceId`, `uploadStatus`, `status`, `startTime`)");
        // Realtime sport buckets: sessionId is a required TEXT column with no foreign key to
        // sport_session. Every measured average may be NULL, except the step, calorie and distance
        // deltas, which are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sport_realtime_sample` (`localId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `sportType` TEXT NOT NULL, `sdkSportType` INTEGER NOT NULL, `bucketStartTime` INTEGER NOT NULL, `bucketEndTime` INTEGER NOT NULL, `sampleCount` INTEGER NOT NULL, `heartRateAvg` INTEGER, `heartRateMin` INTEGER, `heartRateMax` INTEGER, `stepDelta` INTEGER NOT NULL, `calorieDelta` INTEGER NOT NULL, `distanceDelta` INTEGER NOT NULL, `rawStepStart` INTEGER, `rawStepEnd` INTEGER, `rawCalorieStart` INTEGER, `rawCalorieEnd` INTEGER, `rawDistanceStart` INTEGER, `rawDistanceEnd` INTEGER, `recordTimeStart` INTEGER, `recordTimeEnd` INTEGER, `bloodOxygenAvg` INTEGER, `sbpAvg` INTEGER, `dbpAvg` INTEGER, `respirationRateAvg` INTEGER, `tempAvg` REAL, `ppiAvg` INTEGER, `vo2maxAvg` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unique on (sessionId, bucketStartTime): a session has at most one bucket per start time.
        // Writing a second bucket with start T for session S must update the existing row instead
        // of inserting another.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sport_realtime_sample_sessionId_bucketStartTime` ON `sport_realtime_sample` (`sessionId`, `bucketStartTime`)");
        // Orders buckets per device by bucketStartTime across sessions.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_realtime_sample_deviceId_bucketStartTime` ON `sport_realtime_sample` (`deviceId`, `bucketStartTime`)");
        // Orders buckets per sportType by bucketStartTime.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_realtime_sample_sportType_bucketStartTime` ON `sport_realtime_sample` (`sportType`, `bucketStartTime`)");
        // Another explicitly named index, ordered userId, deviceId, uploadStatus, sessionId,
        // bucketStartTime, so buckets in one upload state can be read grouped by session and in
        // time order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sport_realtime_cloud_pending` ON `sport_realtime_sample` (`userId`, `deviceId`, `uploadStatus`, `sessionId`, `bucketStartTime`)");
        // One sync_task row per recordType, because recordType is the primary key. nextRetryAt may
        // be NULL here, whereas cloud_sync_batch and cloud_outbox declare it NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_task` (`recordType` TEXT NOT NULL, `latestRecordLocalId` TEXT, `status` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `maxRetries` INTEGER NOT NULL, `nextRetryAt` INTEGER, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`recordType`))");
        // Led by status, so rows of one status can be read in nextRetryAt order; NULL nextRetryAt
        // values sort first within each status.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_task_status_nextRetryAt` ON `sync_task` (`status`, `nextRetryAt`)");
        // Capability rows use a separate text id as primary key; the natural key is kept unique by
        // the next index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_capability` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `functionKey` TEXT NOT NULL, `state` TEXT NOT NULL, `detectedAt` INTEGER, `sdkType` TEXT, `errorMessage` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Unique on (deviceId, functionKey): one capability row per function per device.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_device_capability_deviceId_functionKey` ON `device_capability` (`deviceId`, `functionKey`)");
        // Keyed directly by macAddress, so there is at most one authorization row per address; the
        // table has no other index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_authorization` (`macAddress` TEXT NOT NULL, `brandId` TEXT, `brandName` TEXT, `storeId` TEXT, `storeName` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`macAddress`))");
        // Bookkeeping per device and data type. lastRecordCount, totalAttempts and totalSuccess
        // are required integers, while the last* timestamps and lastError may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `data_sync_record` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `dataType` TEXT NOT NULL, `lastAttemptAt` INTEGER, `lastFinishedAt` INTEGER, `lastSuccessAt` INTEGER, `lastDeviceRecordAt` INTEGER, `lastRecordCount` INTEGER NOT NULL, `lastError` TEXT, `totalAttempts` INTEGER NOT NULL, `totalSuccess` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Unique on (deviceId, dataType). Both the text id and this pair identify a row, so
        // inserting a new id for an existing pair fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_data_sync_record_deviceId_dataType` ON `data_sync_record` (`deviceId`, `dataType`)");
        // Cloud upload batches: recordIdsJson is required TEXT, lastHttpStatus is a nullable
        // INTEGER, and state and attemptCount are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_sync_batch` (`batchId` TEXT NOT NULL, `recordType` TEXT NOT NULL, `localDeviceId` TEXT NOT NULL, `serverDeviceId` TEXT, `recordIdsJson` TEXT NOT NULL, `state` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, `lastHttpStatus` INTEGER, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`batchId`))");
        // Supports reading batches of one recordType in a given state.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_sync_batch_recordType_state` ON `cloud_sync_batch` (`recordType`, `state`)");
        // Orders all batches by nextRetryAt regardless of type or state.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_sync_batch_nextRetryAt` ON `cloud_sync_batch` (`nextRetryAt`)");
        // Outbox events keyed by a text id. aggregateId and payloadJson may be NULL;
        // sourceUpdatedAt and nextRetryAt may not.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_outbox` (`id` TEXT NOT NULL, `eventType` TEXT NOT NULL, `aggregateId` TEXT, `sourceUpdatedAt` INTEGER NOT NULL, `state` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, `lastErrorCode` TEXT, `payloadJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Non-unique (eventType, aggregateId), so several events for the same aggregate can be
        // queued at once.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_outbox_eventType_aggregateId` ON `cloud_outbox` (`eventType`, `aggregateId`)");
        // Led by state, so events in one state can be read in nextRetryAt order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cloud_outbox_state_nextRetryAt` ON `cloud_outbox` (`state`, `nextRetryAt`)");
        // ECG records: clientRecordId is required and unique. Most measured and diagnosis values
        // are nullable. The three status columns, uploadStatus, aiStatus and imageUploadStatus,
        // are each required INTEGERs.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ecg_record` (`localId` TEXT NOT NULL, `clientRecordId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `stoppedAt` INTEGER, `durationSeconds` INTEGER NOT NULL, `heartRate` INTEGER, `systolic` INTEGER, `diastolic` INTEGER, `hrv` INTEGER, `aiHeartRate` INTEGER, `aiHrv` INTEGER, `diagnoseType` INTEGER, `isAfib` INTEGER, `diagnosisTitle` TEXT, `diagnosisDetail` TEXT, `heavyLoad` REAL, `pressureIndex` REAL, `hrvNorm` REAL, `bodyIndex` REAL, `sympatheticParasympathetic` REAL, `respiratoryRate` INTEGER, `healthNormFlag` INTEGER, `filteredSampleCount` INTEGER NOT NULL, `displaySampleCount` INTEGER NOT NULL, `waveformJsonPath` TEXT, `chartImagePath` TEXT, `uploadStatus` INTEGER NOT NULL, `aiStatus` INTEGER NOT NULL, `imageUploadStatus` INTEGER NOT NULL, `serverRecordId` TEXT, `serverAiReportId` TEXT, `aiUpdatedAt` INTEGER, `source` TEXT NOT NULL, `measureMode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Orders ECG records per user and device by startedAt.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ecg_record_userId_deviceId_startedAt` ON `ecg_record` (`userId`, `deviceId`, `startedAt`)");
        // Index on uploadStatus for ECG records.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ecg_record_uploadStatus` ON `ecg_record` (`uploadStatus`)");
        // Separate index on aiStatus, so lookups by that status do not scan the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ecg_record_aiStatus` ON `ecg_record` (`aiStatus`)");
        // Unique on clientRecordId alone, independent of localId: two rows with different localIds
        // but the same clientRecordId cannot coexist.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ecg_record_clientRecordId` ON `ecg_record` (`clientRecordId`)");
        // Uses INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids through sqlite_sequence
        // and never reuses one, even after deletes. createdAt and updatedAt are nullable here,
        // unlike in most tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `health_rule_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleKey` TEXT NOT NULL, `metricType` TEXT NOT NULL, `ruleName` TEXT, `conditionJson` TEXT NOT NULL, `adviceJson` TEXT NOT NULL, `priority` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER)");
        // Non-unique index on metricType for grouping rules by metric.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_health_rule_config_metricType` ON `health_rule_config` (`metricType`)");
        // ruleKey is unique across the table, so a second rule with the same key is rejected
        // whatever its id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_health_rule_config_ruleKey` ON `health_rule_config` (`ruleKey`)");
        // Index on the enabled flag, stored as INTEGER.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_health_rule_config_enabled` ON `health_rule_config` (`enabled`)");
        // Also AUTOINCREMENT. userId is TEXT here and in health_alert_record, whereas the
        // measurement tables store userId as INTEGER. deviceId may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `daily_health_analysis` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `deviceId` TEXT, `metricType` TEXT NOT NULL, `analysisDate` TEXT NOT NULL, `score` INTEGER NOT NULL, `status` TEXT NOT NULL, `resultJson` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER)");
        // Unique per (userId, metricType, analysisDate). deviceId is not part of it, so only one
        // analysis row can exist for a user, metric and date, whichever device it came from.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_daily_health_analysis_userId_metricType_analysisDate` ON `daily_health_analysis` (`userId`, `metricType`, `analysisDate`)");
        // Index on uploadStatus for analysis rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_daily_health_analysis_uploadStatus` ON `daily_health_analysis` (`uploadStatus`)");
        // Alert bookkeeping with an AUTOINCREMENT id; notifyCount is required while lastNotifyTime
        // may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `health_alert_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `deviceId` TEXT, `ruleKey` TEXT NOT NULL, `metricType` TEXT NOT NULL, `lastNotifyTime` INTEGER, `notifyCount` INTEGER NOT NULL, `status` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER)");
        // Unique on (userId, ruleKey): a user holds one alert row per rule.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_health_alert_record_userId_ruleKey` ON `health_alert_record` (`userId`, `ruleKey`)");
        // Index on uploadStatus for alert rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_health_alert_record_uploadStatus` ON `health_alert_record` (`uploadStatus`)");
        // User profiles keyed by an integer profileSlot. localUserId is required and serverUserId
        // optional, and the next two indexes keep both unique. Fields such as heightCm, weightKg,
        // sex and age are nullable INTEGERs.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`profileSlot` INTEGER NOT NULL, `localUserId` INTEGER NOT NULL, `serverUserId` TEXT, `accountType` TEXT NOT NULL, `nickname` TEXT, `phone` TEXT, `avatarUrl` TEXT, `heightCm` INTEGER, `weightKg` INTEGER, `sex` INTEGER, `age` INTEGER, `skinColor` INTEGER, `pendingDeviceSync` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`profileSlot`))");
        // Unique localUserId: two slots cannot hold the same local user.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_profile_localUserId` ON `user_profile` (`localUserId`)");
        // Unique on the nullable serverUserId. SQLite treats NULLs as distinct in unique indexes,
        // so any number of profiles may lack a server id, but two may not share the same one.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_profile_serverUserId` ON `user_profile` (`serverUserId`)");
        // App state keyed by stateSlot, with three required completion flags and a revision, all
        // INTEGER; there is no index beyond the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_state` (`stateSlot` INTEGER NOT NULL, `onboardingCompleted` INTEGER NOT NULL, `userInfoSetupCompleted` INTEGER NOT NULL, `deviceBindingCompleted` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`stateSlot`))");
        // Blood-lipid readings with a required REAL totalCholesterolMmol and a text status.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blood_lipid_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `totalCholesterolMmol` REAL NOT NULL, `status` TEXT NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unlike the heart-rate and other sample tables, this (userId, deviceId, timestamp) index
        // is unique. A second lipid reading for user 7, device R1 at the same timestamp is
        // rejected even with a new localId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blood_lipid_record_userId_deviceId_timestamp` ON `blood_lipid_record` (`userId`, `deviceId`, `timestamp`)");
        // Index on uploadStatus for lipid readings.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_blood_lipid_record_uploadStatus` ON `blood_lipid_record` (`uploadStatus`)");
        // Uric-acid readings with the same shape as blood_lipid_record; the value is the required
        // REAL uricAcidUmol.
        db.execSQL("CREATE TABLE IF NOT EXISTS `uric_acid_record` (`localId` TEXT NOT NULL, `sdkRecordId` TEXT, `userId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `uricAcidUmol` REAL NOT NULL, `status` TEXT NOT NULL, `measureMode` INTEGER NOT NULL, `source` TEXT NOT NULL, `uploadStatus` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
        // Unique per user, device and timestamp, as for blood lipids.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_uric_acid_record_userId_deviceId_timestamp` ON `uric_acid_record` (`userId`, `deviceId`, `timestamp`)");
        // Index on uploadStatus for uric-acid readings.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_uric_acid_record_uploadStatus` ON `uric_acid_record` (`uploadStatus`)");
        // Bookkeeping table Room reads to check that the file matches this schema. It is in none
        // of the other table lists, so it is never validated, tracked, dropped by dropAllTables or
        // emptied by clearAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42 and overwrites any earlier hash. The
        // stored string must equal the identity hash passed to RoomOpenHelper, or a later open is
        // refused.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e89324b85fd9b005515c27e6a200bb3')");
      }

      // Drops every entity table by name; RoomOpenHelper calls this on its destructive path,
      // before createAllTables rebuilds the schema. SQLite removes each table's indexes with it,
      // so no DROP INDEX is needed, and IF EXISTS lets a file that lacks some tables pass through.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `device`");
        db.execSQL("DROP TABLE IF EXISTS `device_connection_history`");
        db.execSQL("DROP TABLE IF EXISTS `heart_rate_record`");
        db.execSQL("DROP TABLE IF EXISTS `heart_rate_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `blood_oxygen_record`");
        db.execSQL("DROP TABLE IF EXISTS `blood_oxygen_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `blood_pressure_record`");
        db.execSQL("DROP TABLE IF EXISTS `blood_pressure_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `activity_record`");
        db.execSQL("DROP TABLE IF EXISTS `activity_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `sleep_session`");
        db.execSQL("DROP TABLE IF EXISTS `sleep_stage`");
        db.execSQL("DROP TABLE IF EXISTS `sleep_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `hrv_record`");
        db.execSQL("DROP TABLE IF EXISTS `hrv_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `blood_sugar_record`");
        db.execSQL("DROP TABLE IF EXISTS `blood_sugar_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `blood_sugar_rule_config`");
        db.execSQL("DROP TABLE IF EXISTS `pressure_record`");
        db.execSQL("DROP TABLE IF EXISTS `pressure_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `temperature_record`");
        db.execSQL("DROP TABLE IF EXISTS `temperature_daily_summary`");
        db.execSQL("DROP TABLE IF EXISTS `sport_session`");
        db.execSQL("DROP TABLE IF EXISTS `sport_realtime_sample`");
        db.execSQL("DROP TABLE IF EXISTS `sync_task`");
        db.execSQL("DROP TABLE IF EXISTS `device_capability`");
        db.execSQL("DROP TABLE IF EXISTS `device_authorization`");
        db.execSQL("DROP TABLE IF EXISTS `data_sync_record`");
        db.execSQL("DROP TABLE IF EXISTS `cloud_sync_batch`");
        db.execSQL("DROP TABLE IF EXISTS `cloud_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `ecg_record`");
        db.execSQL("DROP TABLE IF EXISTS `health_rule_config`");
        db.execSQL("DROP TABLE IF EXISTS `daily_health_analysis`");
        db.execSQL("DROP TABLE IF EXISTS `health_alert_record`");
        db.execSQL("DROP TABLE IF EXISTS `user_profile`");
        db.execSQL("DROP TABLE IF EXISTS `app_state`");
        db.execSQL("DROP TABLE IF EXISTS `blood_lipid_record`");
        db.execSQL("DROP TABLE IF EXISTS `uric_acid_record`");
        // The callback list is read once into a local before the null test; it is null when no
        // callbacks were registered. The loop runs only after every table is gone, so each
        // onDestructiveMigration sees the emptied file.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks run in list order on the same connection, before the tables are recreated.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this on a new file after createAllTables and after writing the
      // identity hash, so callbacks that seed data find every table present.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Same null-tolerant read of mCallbacks as in dropAllTables; with no registered callbacks
        // the method does nothing.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, once the identity check has passed.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Storing the handle first gives the RoomDatabase a live database before anything else
        // uses it, including the tracker setup and the callbacks below.
        mDatabase = db;
        // Sets up invalidation tracking on this connection before user callbacks run, so the
        // tracker is in place before any callback code touches the tables.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each callback receives the same handle that mDatabase now holds.
            _callback.onOpen(db);
          }
        }
      }

      // Called before migrations run. It drops Room's FTS content-sync triggers so migrations can
      // alter the underlying tables. createInvalidationTracker passes an empty shadow-table map,
      // so this schema registers no FTS table.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Has no body, so the delegate adds no step after migrations finish.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Checks the 38 tables one after another against their expected layout and returns at the
      // first mismatch, so a report names only one table even if several differ. For each table it
      // builds the expected columns, foreign keys and indexes, reads the live ones with
      // TableInfo.read and compares the two with equals. Only when every table passes does it
      // return a valid result.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each TableInfo.Column takes the name, declared type, notNull, primaryKeyPosition,
        // default value and origin. primaryKeyPosition 1 marks the single primary-key column and 0
        // marks all others. The null default mirrors the CREATE statements, which declare no
        // DEFAULT clause. Capacity 20 gives a 32-slot table with a resize threshold of 24, so the
        // twenty puts below never grow it.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(20);
        _columnsDevice.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull true corresponds to NOT NULL in the CREATE statement; changing one side without
        // the other makes equals fail.
        _columnsDevice.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // name is nullable in the CREATE statement, hence false; a live column that had become NOT
        // NULL would not compare equal.
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("model", new TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("brandName", new TableInfo.Column("brandName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("firmwareVersion", new TableInfo.Column("firmwareVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("hardwareVersion", new TableInfo.Column("hardwareVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("batteryPercent", new TableInfo.Column("batteryPercent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("sdkDeviceId", new TableInfo.Column("sdkDeviceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("isBound", new TableInfo.Column("isBound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("isAutoConnectTarget", new TableInfo.Column("isAutoConnectTarget", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("lastConnectedAt", new TableInfo.Column("lastConnectedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("lastDisconnectedAt", new TableInfo.Column("lastDisconnectedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("lastDisconnectReason", new TableInfo.Column("lastDisconnectReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("lastSyncAt", new TableInfo.Column("lastSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("serverDeviceId", new TableInfo.Column("serverDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("cloudBindingStatus", new TableInfo.Column("cloudBindingStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty set sized 0, because the CREATE statement declares no foreign keys; a live table
        // with any foreign key would fail the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        // Three expected indexes, each with its uniqueness flag, ordered column list and one ASC
        // per column. Only index_device_userId_macAddress is marked unique, matching the CREATE
        // UNIQUE INDEX.
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(3);
        _indicesDevice.add(new TableInfo.Index("index_device_userId_macAddress", true, Arrays.asList("userId", "macAddress"), Arrays.asList("ASC", "ASC")));
        _indicesDevice.add(new TableInfo.Index("index_device_userId_isAutoConnectTarget", false, Arrays.asList("userId", "isAutoConnectTarget"), Arrays.asList("ASC", "ASC")));
        _indicesDevice.add(new TableInfo.Index("index_device_serverDeviceId", false, Arrays.asList("serverDeviceId"), Arrays.asList("ASC")));
        final TableInfo _infoDevice = new TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        // TableInfo.read queries the live table's columns, foreign keys and indexes. For a table
        // that does not exist the column map comes back empty, so the comparison fails instead of
        // throwing.
        final TableInfo _existingDevice = TableInfo.read(db, "device");
        // equals compares the name, columns and foreign keys, and also the index sets when both
        // sides have them. Column types are compared by SQLite affinity, so INTEGER, TEXT and REAL
        // here must keep matching the CREATE statements.
        if (!_infoDevice.equals(_existingDevice)) {
          // The message names the table and its entity class, then prints the expected and found
          // layouts on separate lines, so a failure report shows exactly which column or index
          // differs.
          return new RoomOpenHelper.ValidationResult(false, "device(com.oblafen.ring.data.local.entity.DeviceEntity).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        // device_connection_history has twelve columns with id as the primary key at position 1.
        // Capacity 12 yields 16 slots with a threshold of 12, exactly enough for the twelve puts
        // without growing.
        final HashMap<String, TableInfo.Column> _columnsDeviceConnectionHistory = new HashMap<String, TableInfo.Column>(12);
        _columnsDeviceConnectionHistory.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("connectedAt", new TableInfo.Column("connectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("disconnectedAt", new TableInfo.Column("disconnectedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("disconnectReason", new TableInfo.Column("disconnectReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("connectionResult", new TableInfo.Column("connectionResult", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("reconnectAttempt", new TableInfo.Column("reconnectAttempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("appSessionId", new TableInfo.Column("appSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceConnectionHistory.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceConnectionHistory = new HashSet<TableInfo.ForeignKey>(0);
        // Both indexes are marked non-unique, matching the plain CREATE INDEX statements; marking
        // one true would fail against the live table.
        final HashSet<TableInfo.Index> _indicesDeviceConnectionHistory = new HashSet<TableInfo.Index>(2);
        _indicesDeviceConnectionHistory.add(new TableInfo.Index("index_device_connection_history_userId_deviceId_connectedAt", false, Arrays.asList("userId", "deviceId", "connectedAt"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesDeviceConnectionHistory.add(new TableInfo.Index("index_device_connection_history_deviceId_disconnectedAt", false, Arrays.asList("deviceId", "disconnectedAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDeviceConnectionHistory = new TableInfo("device_connection_history", _columnsDeviceConnectionHistory, _foreignKeysDeviceConnectionHistory, _indicesDeviceConnectionHistory);
        final TableInfo _existingDeviceConnectionHistory = TableInfo.read(db, "device_connection_history");
        if (!_infoDeviceConnectionHistory.equals(_existingDeviceConnectionHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "device_connection_history(com.oblafen.ring.data.local.entity.DeviceConnectionHistoryEntity).\n"
                  + " Expected:\n" + _infoDeviceConnectionHistory + "\n"
                  + " Found:\n" + _existingDeviceConnectionHistory);
        }
        // heart_rate_record layout: sdkRecordId is the only nullable column, so its notNull flag
        // is false and all others are true.
        final HashMap<String, TableInfo.Column> _columnsHeartRateRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsHeartRateRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("bpm", new TableInfo.Column("bpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHeartRateRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHeartRateRecord = new HashSet<TableInfo.Index>(2);
        _indicesHeartRateRecord.add(new TableInfo.Index("index_heart_rate_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesHeartRateRecord.add(new TableInfo.Index("index_heart_rate_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoHeartRateRecord = new TableInfo("heart_rate_record", _columnsHeartRateRecord, _foreignKeysHeartRateRecord, _indicesHeartRateRecord);
        final TableInfo _existingHeartRateRecord = TableInfo.read(db, "heart_rate_record");
        if (!_infoHeartRateRecord.equals(_existingHeartRateRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "heart_rate_record(com.oblafen.ring.data.local.entity.HeartRateEntity).\n"
                  + " Expected:\n" + _infoHeartRateRecord + "\n"
                  + " Found:\n" + _existingHeartRateRecord);
        }
        // heart_rate_daily_summary has fourteen columns. Capacity 14 rounds to 16 slots with
        // threshold 12, so the map doubles to 32 on the thirteenth put; the contents are the same
        // either way.
        final HashMap<String, TableInfo.Column> _columnsHeartRateDailySummary = new HashMap<String, TableInfo.Column>(14);
        _columnsHeartRateDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("latestBpm", new TableInfo.Column("latestBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("avgBpm", new TableInfo.Column("avgBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("maxBpm", new TableInfo.Column("maxBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("minBpm", new TableInfo.Column("minBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("awakeAvgBpm", new TableInfo.Column("awakeAvgBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("restingBpm", new TableInfo.Column("restingBpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHeartRateDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHeartRateDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        // One unique index over (userId, deviceId, dateKey); the three ASC entries line up with
        // its three columns.
        final HashSet<TableInfo.Index> _indicesHeartRateDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesHeartRateDailySummary.add(new TableInfo.Index("index_heart_rate_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoHeartRateDailySummary = new TableInfo("heart_rate_daily_summary", _columnsHeartRateDailySummary, _foreignKeysHeartRateDailySummary, _indicesHeartRateDailySummary);
        final TableInfo _existingHeartRateDailySummary = TableInfo.read(db, "heart_rate_daily_summary");
        if (!_infoHeartRateDailySummary.equals(_existingHeartRateDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "heart_rate_daily_summary(com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity).\n"
                  + " Expected:\n" + _infoHeartRateDailySummary + "\n"
                  + " Found:\n" + _existingHeartRateDailySummary);
        }
        // blood_oxygen_record expectation; as in the heart-rate table, only sdkRecordId has
        // notNull false.
        final HashMap<String, TableInfo.Column> _columnsBloodOxygenRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsBloodOxygenRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("spo2", new TableInfo.Column("spo2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodOxygenRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodOxygenRecord = new HashSet<TableInfo.Index>(2);
        _indicesBloodOxygenRecord.add(new TableInfo.Index("index_blood_oxygen_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesBloodOxygenRecord.add(new TableInfo.Index("index_blood_oxygen_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoBloodOxygenRecord = new TableInfo("blood_oxygen_record", _columnsBloodOxygenRecord, _foreignKeysBloodOxygenRecord, _indicesBloodOxygenRecord);
        final TableInfo _existingBloodOxygenRecord = TableInfo.read(db, "blood_oxygen_record");
        if (!_infoBloodOxygenRecord.equals(_existingBloodOxygenRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_oxygen_record(com.oblafen.ring.data.local.entity.BloodOxygenEntity).\n"
                  + " Expected:\n" + _infoBloodOxygenRecord + "\n"
                  + " Found:\n" + _existingBloodOxygenRecord);
        }
        // blood_oxygen_daily_summary: every column is NOT NULL, so all notNull flags are true.
        final HashMap<String, TableInfo.Column> _columnsBloodOxygenDailySummary = new HashMap<String, TableInfo.Column>(11);
        _columnsBloodOxygenDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("avgSpo2", new TableInfo.Column("avgSpo2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("maxSpo2", new TableInfo.Column("maxSpo2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("minSpo2", new TableInfo.Column("minSpo2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodOxygenDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodOxygenDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodOxygenDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesBloodOxygenDailySummary.add(new TableInfo.Index("index_blood_oxygen_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoBloodOxygenDailySummary = new TableInfo("blood_oxygen_daily_summary", _columnsBloodOxygenDailySummary, _foreignKeysBloodOxygenDailySummary, _indicesBloodOxygenDailySummary);
        final TableInfo _existingBloodOxygenDailySummary = TableInfo.read(db, "blood_oxygen_daily_summary");
        if (!_infoBloodOxygenDailySummary.equals(_existingBloodOxygenDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_oxygen_daily_summary(com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity).\n"
                  + " Expected:\n" + _infoBloodOxygenDailySummary + "\n"
                  + " Found:\n" + _existingBloodOxygenDailySummary);
        }
        // blood_pressure_record: heartRate and sdkRecordId have notNull false. Capacity 13 gives
        // 16 slots with threshold 12, so the thirteenth put doubles the table.
        final HashMap<String, TableInfo.Column> _columnsBloodPressureRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsBloodPressureRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("systolic", new TableInfo.Column("systolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("diastolic", new TableInfo.Column("diastolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("heartRate", new TableInfo.Column("heartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodPressureRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodPressureRecord = new HashSet<TableInfo.Index>(2);
        _indicesBloodPressureRecord.add(new TableInfo.Index("index_blood_pressure_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesBloodPressureRecord.add(new TableInfo.Index("index_blood_pressure_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoBloodPressureRecord = new TableInfo("blood_pressure_record", _columnsBloodPressureRecord, _foreignKeysBloodPressureRecord, _indicesBloodPressureRecord);
        final TableInfo _existingBloodPressureRecord = TableInfo.read(db, "blood_pressure_record");
        if (!_infoBloodPressureRecord.equals(_existingBloodPressureRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_pressure_record(com.oblafen.ring.data.local.entity.BloodPressureEntity).\n"
                  + " Expected:\n" + _infoBloodPressureRecord + "\n"
                  + " Found:\n" + _existingBloodPressureRecord);
        }
        // blood_pressure_daily_summary: fourteen required columns, including the six systolic and
        // diastolic statistics.
        final HashMap<String, TableInfo.Column> _columnsBloodPressureDailySummary = new HashMap<String, TableInfo.Column>(14);
        _columnsBloodPressureDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("avgSystolic", new TableInfo.Column("avgSystolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("maxSystolic", new TableInfo.Column("maxSystolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("minSystolic", new TableInfo.Column("minSystolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("avgDiastolic", new TableInfo.Column("avgDiastolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("maxDiastolic", new TableInfo.Column("maxDiastolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("minDiastolic", new TableInfo.Column("minDiastolic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodPressureDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodPressureDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodPressureDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesBloodPressureDailySummary.add(new TableInfo.Index("index_blood_pressure_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoBloodPressureDailySummary = new TableInfo("blood_pressure_daily_summary", _columnsBloodPressureDailySummary, _foreignKeysBloodPressureDailySummary, _indicesBloodPressureDailySummary);
        final TableInfo _existingBloodPressureDailySummary = TableInfo.read(db, "blood_pressure_daily_summary");
        if (!_infoBloodPressureDailySummary.equals(_existingBloodPressureDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_pressure_daily_summary(com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity).\n"
                  + " Expected:\n" + _infoBloodPressureDailySummary + "\n"
                  + " Found:\n" + _existingBloodPressureDailySummary);
        }
        // activity_record: startTime and endTime are both expected as required INTEGER columns.
        final HashMap<String, TableInfo.Column> _columnsActivityRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsActivityRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("distanceMeters", new TableInfo.Column("distanceMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("caloriesKcal", new TableInfo.Column("caloriesKcal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivityRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActivityRecord = new HashSet<TableInfo.Index>(2);
        _indicesActivityRecord.add(new TableInfo.Index("index_activity_record_userId_deviceId_startTime", false, Arrays.asList("userId", "deviceId", "startTime"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesActivityRecord.add(new TableInfo.Index("index_activity_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoActivityRecord = new TableInfo("activity_record", _columnsActivityRecord, _foreignKeysActivityRecord, _indicesActivityRecord);
        final TableInfo _existingActivityRecord = TableInfo.read(db, "activity_record");
        if (!_infoActivityRecord.equals(_existingActivityRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "activity_record(com.oblafen.ring.data.local.entity.ActivityRecordEntity).\n"
                  + " Expected:\n" + _infoActivityRecord + "\n"
                  + " Found:\n" + _existingActivityRecord);
        }
        // activity_daily_summary is the only daily summary table expected to have two indexes.
        final HashMap<String, TableInfo.Column> _columnsActivityDailySummary = new HashMap<String, TableInfo.Column>(10);
        _columnsActivityDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("totalSteps", new TableInfo.Column("totalSteps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("totalDistance", new TableInfo.Column("totalDistance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("totalCalories", new TableInfo.Column("totalCalories", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivityDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        // Two expected indexes: the unique per-day key and the non-unique (userId, dateKey) one. A
        // live table missing either fails validation.
        final HashSet<TableInfo.Index> _indicesActivityDailySummary = new HashSet<TableInfo.Index>(2);
        _indicesActivityDailySummary.add(new TableInfo.Index("index_activity_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesActivityDailySummary.add(new TableInfo.Index("index_activity_daily_summary_userId_dateKey", false, Arrays.asList("userId", "dateKey"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoActivityDailySummary = new TableInfo("activity_daily_summary", _columnsActivityDailySummary, _foreignKeysActivityDailySummary, _indicesActivityDailySummary);
        final TableInfo _existingActivityDailySummary = TableInfo.read(db, "activity_daily_summary");
        if (!_infoActivityDailySummary.equals(_existingActivityDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "activity_daily_summary(com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity).\n"
                  + " Expected:\n" + _infoActivityDailySummary + "\n"
                  + " Found:\n" + _existingActivityDailySummary);
        }
        // sleep_session has sixteen columns; capacity 16 gives 16 slots with threshold 12, so the
        // thirteenth put grows the map. sleepDate is entered last, matching the CREATE statement,
        // but the map is keyed by name.
        final HashMap<String, TableInfo.Column> _columnsSleepSession = new HashMap<String, TableInfo.Column>(16);
        _columnsSleepSession.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("totalMinutes", new TableInfo.Column("totalMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("deepMinutes", new TableInfo.Column("deepMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("lightMinutes", new TableInfo.Column("lightMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("remMinutes", new TableInfo.Column("remMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("awakeMinutes", new TableInfo.Column("awakeMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepSession.put("sleepDate", new TableInfo.Column("sleepDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSleepSession = new HashSet<TableInfo.ForeignKey>(0);
        // Three expected non-unique indexes; every migration path must leave all three in place,
        // including the one on sleepDate.
        final HashSet<TableInfo.Index> _indicesSleepSession = new HashSet<TableInfo.Index>(3);
        _indicesSleepSession.add(new TableInfo.Index("index_sleep_session_userId_deviceId_startTime", false, Arrays.asList("userId", "deviceId", "startTime"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSleepSession.add(new TableInfo.Index("index_sleep_session_userId_deviceId_sleepDate", false, Arrays.asList("userId", "deviceId", "sleepDate"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSleepSession.add(new TableInfo.Index("index_sleep_session_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoSleepSession = new TableInfo("sleep_session", _columnsSleepSession, _foreignKeysSleepSession, _indicesSleepSession);
        final TableInfo _existingSleepSession = TableInfo.read(db, "sleep_session");
        if (!_infoSleepSession.equals(_existingSleepSession)) {
          return new RoomOpenHelper.ValidationResult(false, "sleep_session(com.oblafen.ring.data.local.entity.SleepSessionEntity).\n"
                  + " Expected:\n" + _infoSleepSession + "\n"
                  + " Found:\n" + _existingSleepSession);
        }
        // sleep_stage has nine columns, all required. The expected foreign-key set is empty,
        // matching the absence of any reference to sleep_session.
        final HashMap<String, TableInfo.Column> _columnsSleepStage = new HashMap<String, TableInfo.Column>(9);
        _columnsSleepStage.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("sessionLocalId", new TableInfo.Column("sessionLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("stageType", new TableInfo.Column("stageType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("durationMinutes", new TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepStage.put("sleepDate", new TableInfo.Column("sleepDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSleepStage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSleepStage = new HashSet<TableInfo.Index>(3);
        _indicesSleepStage.add(new TableInfo.Index("index_sleep_stage_userId_deviceId_sessionLocalId", false, Arrays.asList("userId", "deviceId", "sessionLocalId"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSleepStage.add(new TableInfo.Index("index_sleep_stage_userId_deviceId_startTime", false, Arrays.asList("userId", "deviceId", "startTime"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSleepStage.add(new TableInfo.Index("index_sleep_stage_userId_deviceId_sleepDate", false, Arrays.asList("userId", "deviceId", "sleepDate"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSleepStage = new TableInfo("sleep_stage", _columnsSleepStage, _foreignKeysSleepStage, _indicesSleepStage);
        final TableInfo _existingSleepStage = TableInfo.read(db, "sleep_stage");
        if (!_infoSleepStage.equals(_existingSleepStage)) {
          return new RoomOpenHelper.ValidationResult(false, "sleep_stage(com.oblafen.ring.data.local.entity.SleepStageEntity).\n"
                  + " Expected:\n" + _infoSleepStage + "\n"
                  + " Found:\n" + _existingSleepStage);
        }
        // sleep_daily_summary has thirteen required columns, so the thirteenth put passes the
        // threshold of 12 and the map grows once.
        final HashMap<String, TableInfo.Column> _columnsSleepDailySummary = new HashMap<String, TableInfo.Column>(13);
        _columnsSleepDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("totalMinutes", new TableInfo.Column("totalMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("deepMinutes", new TableInfo.Column("deepMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("lightMinutes", new TableInfo.Column("lightMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("remMinutes", new TableInfo.Column("remMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("awakeMinutes", new TableInfo.Column("awakeMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("sessionCount", new TableInfo.Column("sessionCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSleepDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSleepDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesSleepDailySummary.add(new TableInfo.Index("index_sleep_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSleepDailySummary = new TableInfo("sleep_daily_summary", _columnsSleepDailySummary, _foreignKeysSleepDailySummary, _indicesSleepDailySummary);
        final TableInfo _existingSleepDailySummary = TableInfo.read(db, "sleep_daily_summary");
        if (!_infoSleepDailySummary.equals(_existingSleepDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "sleep_daily_summary(com.oblafen.ring.data.local.entity.SleepDailySummaryEntity).\n"
                  + " Expected:\n" + _infoSleepDailySummary + "\n"
                  + " Found:\n" + _existingSleepDailySummary);
        }
        // hrv_record: sdkRecordId and cvrrValue are the nullable columns, and hrvValue is expected
        // as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsHrvRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsHrvRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("hrvValue", new TableInfo.Column("hrvValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("cvrrValue", new TableInfo.Column("cvrrValue", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHrvRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHrvRecord = new HashSet<TableInfo.Index>(2);
        _indicesHrvRecord.add(new TableInfo.Index("index_hrv_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesHrvRecord.add(new TableInfo.Index("index_hrv_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoHrvRecord = new TableInfo("hrv_record", _columnsHrvRecord, _foreignKeysHrvRecord, _indicesHrvRecord);
        final TableInfo _existingHrvRecord = TableInfo.read(db, "hrv_record");
        if (!_infoHrvRecord.equals(_existingHrvRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "hrv_record(com.oblafen.ring.data.local.entity.HrvEntity).\n"
                  + " Expected:\n" + _infoHrvRecord + "\n"
                  + " Found:\n" + _existingHrvRecord);
        }
        // hrv_daily_summary: all eleven columns are required, with one unique index.
        final HashMap<String, TableInfo.Column> _columnsHrvDailySummary = new HashMap<String, TableInfo.Column>(11);
        _columnsHrvDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("avgHrv", new TableInfo.Column("avgHrv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("maxHrv", new TableInfo.Column("maxHrv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("minHrv", new TableInfo.Column("minHrv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHrvDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHrvDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHrvDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesHrvDailySummary.add(new TableInfo.Index("index_hrv_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoHrvDailySummary = new TableInfo("hrv_daily_summary", _columnsHrvDailySummary, _foreignKeysHrvDailySummary, _indicesHrvDailySummary);
        final TableInfo _existingHrvDailySummary = TableInfo.read(db, "hrv_daily_summary");
        if (!_infoHrvDailySummary.equals(_existingHrvDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "hrv_daily_summary(com.oblafen.ring.data.local.entity.HrvDailySummaryEntity).\n"
                  + " Expected:\n" + _infoHrvDailySummary + "\n"
                  + " Found:\n" + _existingHrvDailySummary);
        }
        // blood_sugar_record: the Mmol column is expected as REAL and bloodSugarStatus as TEXT,
        // both required.
        final HashMap<String, TableInfo.Column> _columnsBloodSugarRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsBloodSugarRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("bloodSugarMgDl", new TableInfo.Column("bloodSugarMgDl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("bloodSugarMmol", new TableInfo.Column("bloodSugarMmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("bloodSugarStatus", new TableInfo.Column("bloodSugarStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodSugarRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodSugarRecord = new HashSet<TableInfo.Index>(2);
        _indicesBloodSugarRecord.add(new TableInfo.Index("index_blood_sugar_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesBloodSugarRecord.add(new TableInfo.Index("index_blood_sugar_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoBloodSugarRecord = new TableInfo("blood_sugar_record", _columnsBloodSugarRecord, _foreignKeysBloodSugarRecord, _indicesBloodSugarRecord);
        final TableInfo _existingBloodSugarRecord = TableInfo.read(db, "blood_sugar_record");
        if (!_infoBloodSugarRecord.equals(_existingBloodSugarRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_sugar_record(com.oblafen.ring.data.local.entity.BloodSugarEntity).\n"
                  + " Expected:\n" + _infoBloodSugarRecord + "\n"
                  + " Found:\n" + _existingBloodSugarRecord);
        }
        // blood_sugar_daily_summary: capacity 41 rounds to 64 slots with threshold 48, so the 41
        // puts fit without growing. Four entries have notNull false: primaryReasonCode,
        // reasonCodes, suggestionCode and sourceUpdatedAt. The ratio and completeness columns must
        // keep REAL affinity on the live table.
        final HashMap<String, TableInfo.Column> _columnsBloodSugarDailySummary = new HashMap<String, TableInfo.Column>(41);
        _columnsBloodSugarDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("avgMmol", new TableInfo.Column("avgMmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("maxMmol", new TableInfo.Column("maxMmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("minMmol", new TableInfo.Column("minMmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("totalCount", new TableInfo.Column("totalCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("validCount", new TableInfo.Column("validCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("normalCount", new TableInfo.Column("normalCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("highCount", new TableInfo.Column("highCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("lowCount", new TableInfo.Column("lowCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("normalRatio", new TableInfo.Column("normalRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("highRatio", new TableInfo.Column("highRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("lowRatio", new TableInfo.Column("lowRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("expectedCount", new TableInfo.Column("expectedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("dataCompleteness", new TableInfo.Column("dataCompleteness", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("validCoverageMinutes", new TableInfo.Column("validCoverageMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("maxGapMinutes", new TableInfo.Column("maxGapMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("gapCount", new TableInfo.Column("gapCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("maxContinuousHighCount", new TableInfo.Column("maxContinuousHighCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("maxContinuousLowCount", new TableInfo.Column("maxContinuousLowCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("maxContinuousNormalCount", new TableInfo.Column("maxContinuousNormalCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("nightLowCount", new TableInfo.Column("nightLowCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("morningHighCount", new TableInfo.Column("morningHighCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("afternoonHighCount", new TableInfo.Column("afternoonHighCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("eveningHighCount", new TableInfo.Column("eveningHighCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("bloodSugarLevel", new TableInfo.Column("bloodSugarLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("trendType", new TableInfo.Column("trendType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("fluctuationLevel", new TableInfo.Column("fluctuationLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("primaryReasonCode", new TableInfo.Column("primaryReasonCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("reasonCodes", new TableInfo.Column("reasonCodes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("suggestionCode", new TableInfo.Column("suggestionCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("isFinal", new TableInfo.Column("isFinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("algorithmVersion", new TableInfo.Column("algorithmVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("sourceUpdatedAt", new TableInfo.Column("sourceUpdatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("calculatedAt", new TableInfo.Column("calculatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodSugarDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBloodSugarDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesBloodSugarDailySummary.add(new TableInfo.Index("index_blood_sugar_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoBloodSugarDailySummary = new TableInfo("blood_sugar_daily_summary", _columnsBloodSugarDailySummary, _foreignKeysBloodSugarDailySummary, _indicesBloodSugarDailySummary);
        final TableInfo _existingBloodSugarDailySummary = TableInfo.read(db, "blood_sugar_daily_summary");
        if (!_infoBloodSugarDailySummary.equals(_existingBloodSugarDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_sugar_daily_summary(com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity).\n"
                  + " Expected:\n" + _infoBloodSugarDailySummary + "\n"
                  + " Found:\n" + _existingBloodSugarDailySummary);
        }
        // blood_sugar_rule_config: description and expiredAt are the nullable columns.
        final HashMap<String, TableInfo.Column> _columnsBloodSugarRuleConfig = new HashMap<String, TableInfo.Column>(11);
        _columnsBloodSugarRuleConfig.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("ruleName", new TableInfo.Column("ruleName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("ruleType", new TableInfo.Column("ruleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("configJson", new TableInfo.Column("configJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("effectiveAt", new TableInfo.Column("effectiveAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("expiredAt", new TableInfo.Column("expiredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodSugarRuleConfig.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodSugarRuleConfig = new HashSet<TableInfo.ForeignKey>(0);
        // The unique (ruleType, version) index plus the non-unique three-column lookup index, in
        // the same column order as the CREATE statements.
        final HashSet<TableInfo.Index> _indicesBloodSugarRuleConfig = new HashSet<TableInfo.Index>(2);
        _indicesBloodSugarRuleConfig.add(new TableInfo.Index("index_blood_sugar_rule_config_ruleType_version", true, Arrays.asList("ruleType", "version"), Arrays.asList("ASC", "ASC")));
        _indicesBloodSugarRuleConfig.add(new TableInfo.Index("index_blood_sugar_rule_config_ruleType_isActive_effectiveAt", false, Arrays.asList("ruleType", "isActive", "effectiveAt"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoBloodSugarRuleConfig = new TableInfo("blood_sugar_rule_config", _columnsBloodSugarRuleConfig, _foreignKeysBloodSugarRuleConfig, _indicesBloodSugarRuleConfig);
        final TableInfo _existingBloodSugarRuleConfig = TableInfo.read(db, "blood_sugar_rule_config");
        if (!_infoBloodSugarRuleConfig.equals(_existingBloodSugarRuleConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_sugar_rule_config(com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity).\n"
                  + " Expected:\n" + _infoBloodSugarRuleConfig + "\n"
                  + " Found:\n" + _existingBloodSugarRuleConfig);
        }
        // pressure_record: capacity 17 produces a 32-slot table that holds the seventeen columns;
        // hrvValue is expected as REAL here.
        final HashMap<String, TableInfo.Column> _columnsPressureRecord = new HashMap<String, TableInfo.Column>(17);
        _columnsPressureRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("pressureValue", new TableInfo.Column("pressureValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("loadIndex", new TableInfo.Column("loadIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("hrvValue", new TableInfo.Column("hrvValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("bodyIndex", new TableInfo.Column("bodyIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("sympatheticIndex", new TableInfo.Column("sympatheticIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("sdnn", new TableInfo.Column("sdnn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("maximalOxygenIntake", new TableInfo.Column("maximalOxygenIntake", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPressureRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPressureRecord = new HashSet<TableInfo.Index>(2);
        _indicesPressureRecord.add(new TableInfo.Index("index_pressure_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesPressureRecord.add(new TableInfo.Index("index_pressure_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoPressureRecord = new TableInfo("pressure_record", _columnsPressureRecord, _foreignKeysPressureRecord, _indicesPressureRecord);
        final TableInfo _existingPressureRecord = TableInfo.read(db, "pressure_record");
        if (!_infoPressureRecord.equals(_existingPressureRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "pressure_record(com.oblafen.ring.data.local.entity.PressureEntity).\n"
                  + " Expected:\n" + _infoPressureRecord + "\n"
                  + " Found:\n" + _existingPressureRecord);
        }
        // pressure_daily_summary: avg, max and min pressure are expected as REAL.
        final HashMap<String, TableInfo.Column> _columnsPressureDailySummary = new HashMap<String, TableInfo.Column>(11);
        _columnsPressureDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("avgPressure", new TableInfo.Column("avgPressure", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("maxPressure", new TableInfo.Column("maxPressure", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("minPressure", new TableInfo.Column("minPressure", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPressureDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPressureDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPressureDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesPressureDailySummary.add(new TableInfo.Index("index_pressure_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoPressureDailySummary = new TableInfo("pressure_daily_summary", _columnsPressureDailySummary, _foreignKeysPressureDailySummary, _indicesPressureDailySummary);
        final TableInfo _existingPressureDailySummary = TableInfo.read(db, "pressure_daily_summary");
        if (!_infoPressureDailySummary.equals(_existingPressureDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "pressure_daily_summary(com.oblafen.ring.data.local.entity.PressureDailySummaryEntity).\n"
                  + " Expected:\n" + _infoPressureDailySummary + "\n"
                  + " Found:\n" + _existingPressureDailySummary);
        }
        // temperature_record: the temperature column is REAL and required.
        final HashMap<String, TableInfo.Column> _columnsTemperatureRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsTemperatureRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("temperature", new TableInfo.Column("temperature", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemperatureRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemperatureRecord = new HashSet<TableInfo.Index>(2);
        _indicesTemperatureRecord.add(new TableInfo.Index("index_temperature_record_userId_deviceId_timestamp", false, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesTemperatureRecord.add(new TableInfo.Index("index_temperature_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoTemperatureRecord = new TableInfo("temperature_record", _columnsTemperatureRecord, _foreignKeysTemperatureRecord, _indicesTemperatureRecord);
        final TableInfo _existingTemperatureRecord = TableInfo.read(db, "temperature_record");
        if (!_infoTemperatureRecord.equals(_existingTemperatureRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "temperature_record(com.oblafen.ring.data.local.entity.TemperatureEntity).\n"
                  + " Expected:\n" + _infoTemperatureRecord + "\n"
                  + " Found:\n" + _existingTemperatureRecord);
        }
        // temperature_daily_summary: REAL statistics, a required count and one unique day index.
        final HashMap<String, TableInfo.Column> _columnsTemperatureDailySummary = new HashMap<String, TableInfo.Column>(11);
        _columnsTemperatureDailySummary.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("dateKey", new TableInfo.Column("dateKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("avgTemperature", new TableInfo.Column("avgTemperature", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("maxTemperature", new TableInfo.Column("maxTemperature", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("minTemperature", new TableInfo.Column("minTemperature", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTemperatureDailySummary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemperatureDailySummary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemperatureDailySummary = new HashSet<TableInfo.Index>(1);
        _indicesTemperatureDailySummary.add(new TableInfo.Index("index_temperature_daily_summary_userId_deviceId_dateKey", true, Arrays.asList("userId", "deviceId", "dateKey"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoTemperatureDailySummary = new TableInfo("temperature_daily_summary", _columnsTemperatureDailySummary, _foreignKeysTemperatureDailySummary, _indicesTemperatureDailySummary);
        final TableInfo _existingTemperatureDailySummary = TableInfo.read(db, "temperature_daily_summary");
        if (!_infoTemperatureDailySummary.equals(_existingTemperatureDailySummary)) {
          return new RoomOpenHelper.ValidationResult(false, "temperature_daily_summary(com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity).\n"
                  + " Expected:\n" + _infoTemperatureDailySummary + "\n"
                  + " Found:\n" + _existingTemperatureDailySummary);
        }
        // sport_session: capacity 54 rounds to 64 slots with threshold 48, so the 49th of the 54
        // puts doubles the table to 128 slots. Each column the CREATE statement leaves without NOT
        // NULL appears here with notNull false, and the two must change together.
        final HashMap<String, TableInfo.Column> _columnsSportSession = new HashMap<String, TableInfo.Column>(54);
        _columnsSportSession.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("sportType", new TableInfo.Column("sportType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("sdkSportType", new TableInfo.Column("sdkSportType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("endTime", new TableInfo.Column("endTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("distanceMeters", new TableInfo.Column("distanceMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("caloriesKcal", new TableInfo.Column("caloriesKcal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("avgHeartRate", new TableInfo.Column("avgHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("minHeartRate", new TableInfo.Column("minHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("maxHeartRate", new TableInfo.Column("maxHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("dataSource", new TableInfo.Column("dataSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startCommandResult", new TableInfo.Column("startCommandResult", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopCommandResult", new TableInfo.Column("stopCommandResult", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startErrorMessage", new TableInfo.Column("startErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopErrorMessage", new TableInfo.Column("stopErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("dailySummaryMergedAt", new TableInfo.Column("dailySummaryMergedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("controlState", new TableInfo.Column("controlState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stateVersion", new TableInfo.Column("stateVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("pauseDesired", new TableInfo.Column("pauseDesired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("pauseConfirmed", new TableInfo.Column("pauseConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startRequestedAt", new TableInfo.Column("startRequestedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("lastStartAttemptAt", new TableInfo.Column("lastStartAttemptAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startRetryCount", new TableInfo.Column("startRetryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startLastError", new TableInfo.Column("startLastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startSucceededAt", new TableInfo.Column("startSucceededAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopRequestedAt", new TableInfo.Column("stopRequestedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("lastStopAttemptAt", new TableInfo.Column("lastStopAttemptAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("nextStopRetryAt", new TableInfo.Column("nextStopRetryAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopRetryCount", new TableInfo.Column("stopRetryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopLastError", new TableInfo.Column("stopLastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopSucceededAt", new TableInfo.Column("stopSucceededAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("lastMonitoringModeAt", new TableInfo.Column("lastMonitoringModeAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("monitoringQuietConfirmedAt", new TableInfo.Column("monitoringQuietConfirmedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("sportRealtimeReleasedAt", new TableInfo.Column("sportRealtimeReleasedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stoppedAt", new TableInfo.Column("stoppedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("commandGeneration", new TableInfo.Column("commandGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightCommandType", new TableInfo.Column("inFlightCommandType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightAttemptId", new TableInfo.Column("inFlightAttemptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightCommandClaimedAt", new TableInfo.Column("inFlightCommandClaimedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightCommandSentAt", new TableInfo.Column("inFlightCommandSentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightCommandOutcome", new TableInfo.Column("inFlightCommandOutcome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("inFlightCommandCompletedAt", new TableInfo.Column("inFlightCommandCompletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("startOutcomeUnknownAt", new TableInfo.Column("startOutcomeUnknownAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopRound", new TableInfo.Column("stopRound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopAttemptInRound", new TableInfo.Column("stopAttemptInRound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportSession.put("stopRoundExhaustedAt", new TableInfo.Column("stopRoundExhaustedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSportSession = new HashSet<TableInfo.ForeignKey>(0);
        // Five expected indexes. The cloud_pending entry lists its columns as userId, deviceId,
        // uploadStatus, status, startTime, and reordering them on either side breaks the match.
        final HashSet<TableInfo.Index> _indicesSportSession = new HashSet<TableInfo.Index>(5);
        _indicesSportSession.add(new TableInfo.Index("index_sport_session_userId_deviceId_startTime", false, Arrays.asList("userId", "deviceId", "startTime"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesSportSession.add(new TableInfo.Index("index_sport_session_deviceId_startTime", false, Arrays.asList("deviceId", "startTime"), Arrays.asList("ASC", "ASC")));
        _indicesSportSession.add(new TableInfo.Index("index_sport_session_sportType_startTime", false, Arrays.asList("sportType", "startTime"), Arrays.asList("ASC", "ASC")));
        _indicesSportSession.add(new TableInfo.Index("index_sport_session_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesSportSession.add(new TableInfo.Index("index_sport_session_cloud_pending", false, Arrays.asList("userId", "deviceId", "uploadStatus", "status", "startTime"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoSportSession = new TableInfo("sport_session", _columnsSportSession, _foreignKeysSportSession, _indicesSportSession);
        final TableInfo _existingSportSession = TableInfo.read(db, "sport_session");
        if (!_infoSportSession.equals(_existingSportSession)) {
          return new RoomOpenHelper.ValidationResult(false, "sport_session(com.oblafen.ring.data.local.entity.SportSessionEntity).\n"
                  + " Expected:\n" + _infoSportSession + "\n"
                  + " Found:\n" + _existingSportSession);
        }
        // sport_realtime_sample: capacity 33 rounds to 64 slots. tempAvg is the only REAL column;
        // all other measurements are INTEGER.
        final HashMap<String, TableInfo.Column> _columnsSportRealtimeSample = new HashMap<String, TableInfo.Column>(33);
        _columnsSportRealtimeSample.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("sportType", new TableInfo.Column("sportType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("sdkSportType", new TableInfo.Column("sdkSportType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("bucketStartTime", new TableInfo.Column("bucketStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("bucketEndTime", new TableInfo.Column("bucketEndTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("sampleCount", new TableInfo.Column("sampleCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("heartRateAvg", new TableInfo.Column("heartRateAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("heartRateMin", new TableInfo.Column("heartRateMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("heartRateMax", new TableInfo.Column("heartRateMax", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("stepDelta", new TableInfo.Column("stepDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("calorieDelta", new TableInfo.Column("calorieDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("distanceDelta", new TableInfo.Column("distanceDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawStepStart", new TableInfo.Column("rawStepStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawStepEnd", new TableInfo.Column("rawStepEnd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawCalorieStart", new TableInfo.Column("rawCalorieStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawCalorieEnd", new TableInfo.Column("rawCalorieEnd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawDistanceStart", new TableInfo.Column("rawDistanceStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("rawDistanceEnd", new TableInfo.Column("rawDistanceEnd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("recordTimeStart", new TableInfo.Column("recordTimeStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("recordTimeEnd", new TableInfo.Column("recordTimeEnd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("bloodOxygenAvg", new TableInfo.Column("bloodOxygenAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("sbpAvg", new TableInfo.Column("sbpAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("dbpAvg", new TableInfo.Column("dbpAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("respirationRateAvg", new TableInfo.Column("respirationRateAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("tempAvg", new TableInfo.Column("tempAvg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("ppiAvg", new TableInfo.Column("ppiAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("vo2maxAvg", new TableInfo.Column("vo2maxAvg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSportRealtimeSample.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSportRealtimeSample = new HashSet<TableInfo.ForeignKey>(0);
        // Four expected indexes, of which only the (sessionId, bucketStartTime) one is unique.
        final HashSet<TableInfo.Index> _indicesSportRealtimeSample = new HashSet<TableInfo.Index>(4);
        _indicesSportRealtimeSample.add(new TableInfo.Index("index_sport_realtime_sample_sessionId_bucketStartTime", true, Arrays.asList("sessionId", "bucketStartTime"), Arrays.asList("ASC", "ASC")));
        _indicesSportRealtimeSample.add(new TableInfo.Index("index_sport_realtime_sample_deviceId_bucketStartTime", false, Arrays.asList("deviceId", "bucketStartTime"), Arrays.asList("ASC", "ASC")));
        _indicesSportRealtimeSample.add(new TableInfo.Index("index_sport_realtime_sample_sportType_bucketStartTime", false, Arrays.asList("sportType", "bucketStartTime"), Arrays.asList("ASC", "ASC")));
        _indicesSportRealtimeSample.add(new TableInfo.Index("index_sport_realtime_cloud_pending", false, Arrays.asList("userId", "deviceId", "uploadStatus", "sessionId", "bucketStartTime"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoSportRealtimeSample = new TableInfo("sport_realtime_sample", _columnsSportRealtimeSample, _foreignKeysSportRealtimeSample, _indicesSportRealtimeSample);
        final TableInfo _existingSportRealtimeSample = TableInfo.read(db, "sport_realtime_sample");
        if (!_infoSportRealtimeSample.equals(_existingSportRealtimeSample)) {
          return new RoomOpenHelper.ValidationResult(false, "sport_realtime_sample(com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity).\n"
                  + " Expected:\n" + _infoSportRealtimeSample + "\n"
                  + " Found:\n" + _existingSportRealtimeSample);
        }
        // sync_task: recordType is the TEXT primary key at position 1; nextRetryAt and lastError
        // may be NULL.
        final HashMap<String, TableInfo.Column> _columnsSyncTask = new HashMap<String, TableInfo.Column>(9);
        _columnsSyncTask.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("latestRecordLocalId", new TableInfo.Column("latestRecordLocalId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("maxRetries", new TableInfo.Column("maxRetries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("nextRetryAt", new TableInfo.Column("nextRetryAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncTask.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncTask = new HashSet<TableInfo.Index>(1);
        _indicesSyncTask.add(new TableInfo.Index("index_sync_task_status_nextRetryAt", false, Arrays.asList("status", "nextRetryAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSyncTask = new TableInfo("sync_task", _columnsSyncTask, _foreignKeysSyncTask, _indicesSyncTask);
        final TableInfo _existingSyncTask = TableInfo.read(db, "sync_task");
        if (!_infoSyncTask.equals(_existingSyncTask)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_task(com.oblafen.ring.data.local.entity.SyncTaskEntity).\n"
                  + " Expected:\n" + _infoSyncTask + "\n"
                  + " Found:\n" + _existingSyncTask);
        }
        // device_capability: state is required TEXT, while detectedAt, sdkType and errorMessage
        // are optional.
        final HashMap<String, TableInfo.Column> _columnsDeviceCapability = new HashMap<String, TableInfo.Column>(9);
        _columnsDeviceCapability.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("functionKey", new TableInfo.Column("functionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("detectedAt", new TableInfo.Column("detectedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("sdkType", new TableInfo.Column("sdkType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceCapability.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceCapability = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceCapability = new HashSet<TableInfo.Index>(1);
        _indicesDeviceCapability.add(new TableInfo.Index("index_device_capability_deviceId_functionKey", true, Arrays.asList("deviceId", "functionKey"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDeviceCapability = new TableInfo("device_capability", _columnsDeviceCapability, _foreignKeysDeviceCapability, _indicesDeviceCapability);
        final TableInfo _existingDeviceCapability = TableInfo.read(db, "device_capability");
        if (!_infoDeviceCapability.equals(_existingDeviceCapability)) {
          return new RoomOpenHelper.ValidationResult(false, "device_capability(com.oblafen.ring.data.local.entity.DeviceCapabilityEntity).\n"
                  + " Expected:\n" + _infoDeviceCapability + "\n"
                  + " Found:\n" + _existingDeviceCapability);
        }
        // device_authorization: capacity 7 gives an 8-slot table with threshold 6, so the seventh
        // put grows it to 16.
        final HashMap<String, TableInfo.Column> _columnsDeviceAuthorization = new HashMap<String, TableInfo.Column>(7);
        _columnsDeviceAuthorization.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("brandId", new TableInfo.Column("brandId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("brandName", new TableInfo.Column("brandName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("storeId", new TableInfo.Column("storeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceAuthorization.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceAuthorization = new HashSet<TableInfo.ForeignKey>(0);
        // No indexes are expected, matching the CREATE statement; an index added to the live table
        // some other way would make the sets differ.
        final HashSet<TableInfo.Index> _indicesDeviceAuthorization = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceAuthorization = new TableInfo("device_authorization", _columnsDeviceAuthorization, _foreignKeysDeviceAuthorization, _indicesDeviceAuthorization);
        final TableInfo _existingDeviceAuthorization = TableInfo.read(db, "device_authorization");
        if (!_infoDeviceAuthorization.equals(_existingDeviceAuthorization)) {
          return new RoomOpenHelper.ValidationResult(false, "device_authorization(com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity).\n"
                  + " Expected:\n" + _infoDeviceAuthorization + "\n"
                  + " Found:\n" + _existingDeviceAuthorization);
        }
        // data_sync_record: thirteen columns and one unique (deviceId, dataType) index.
        final HashMap<String, TableInfo.Column> _columnsDataSyncRecord = new HashMap<String, TableInfo.Column>(13);
        _columnsDataSyncRecord.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("dataType", new TableInfo.Column("dataType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastAttemptAt", new TableInfo.Column("lastAttemptAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastFinishedAt", new TableInfo.Column("lastFinishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastSuccessAt", new TableInfo.Column("lastSuccessAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastDeviceRecordAt", new TableInfo.Column("lastDeviceRecordAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastRecordCount", new TableInfo.Column("lastRecordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("totalAttempts", new TableInfo.Column("totalAttempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("totalSuccess", new TableInfo.Column("totalSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataSyncRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDataSyncRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDataSyncRecord = new HashSet<TableInfo.Index>(1);
        _indicesDataSyncRecord.add(new TableInfo.Index("index_data_sync_record_deviceId_dataType", true, Arrays.asList("deviceId", "dataType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDataSyncRecord = new TableInfo("data_sync_record", _columnsDataSyncRecord, _foreignKeysDataSyncRecord, _indicesDataSyncRecord);
        final TableInfo _existingDataSyncRecord = TableInfo.read(db, "data_sync_record");
        if (!_infoDataSyncRecord.equals(_existingDataSyncRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "data_sync_record(com.oblafen.ring.data.local.entity.DataSyncRecordEntity).\n"
                  + " Expected:\n" + _infoDataSyncRecord + "\n"
                  + " Found:\n" + _existingDataSyncRecord);
        }
        // cloud_sync_batch: nextRetryAt is expected NOT NULL, while lastHttpStatus, lastErrorCode
        // and lastErrorMessage are optional.
        final HashMap<String, TableInfo.Column> _columnsCloudSyncBatch = new HashMap<String, TableInfo.Column>(13);
        _columnsCloudSyncBatch.put("batchId", new TableInfo.Column("batchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("localDeviceId", new TableInfo.Column("localDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("serverDeviceId", new TableInfo.Column("serverDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("recordIdsJson", new TableInfo.Column("recordIdsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("nextRetryAt", new TableInfo.Column("nextRetryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("lastHttpStatus", new TableInfo.Column("lastHttpStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("lastErrorMessage", new TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudSyncBatch.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudSyncBatch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudSyncBatch = new HashSet<TableInfo.Index>(2);
        _indicesCloudSyncBatch.add(new TableInfo.Index("index_cloud_sync_batch_recordType_state", false, Arrays.asList("recordType", "state"), Arrays.asList("ASC", "ASC")));
        _indicesCloudSyncBatch.add(new TableInfo.Index("index_cloud_sync_batch_nextRetryAt", false, Arrays.asList("nextRetryAt"), Arrays.asList("ASC")));
        final TableInfo _infoCloudSyncBatch = new TableInfo("cloud_sync_batch", _columnsCloudSyncBatch, _foreignKeysCloudSyncBatch, _indicesCloudSyncBatch);
        final TableInfo _existingCloudSyncBatch = TableInfo.read(db, "cloud_sync_batch");
        if (!_infoCloudSyncBatch.equals(_existingCloudSyncBatch)) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_sync_batch(com.oblafen.ring.data.local.entity.CloudSyncBatchEntity).\n"
                  + " Expected:\n" + _infoCloudSyncBatch + "\n"
                  + " Found:\n" + _existingCloudSyncBatch);
        }
        // cloud_outbox: aggregateId, lastErrorCode and payloadJson are the optional columns.
        final HashMap<String, TableInfo.Column> _columnsCloudOutbox = new HashMap<String, TableInfo.Column>(11);
        _columnsCloudOutbox.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("aggregateId", new TableInfo.Column("aggregateId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("sourceUpdatedAt", new TableInfo.Column("sourceUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("nextRetryAt", new TableInfo.Column("nextRetryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudOutbox.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudOutbox = new HashSet<TableInfo.Index>(2);
        _indicesCloudOutbox.add(new TableInfo.Index("index_cloud_outbox_eventType_aggregateId", false, Arrays.asList("eventType", "aggregateId"), Arrays.asList("ASC", "ASC")));
        _indicesCloudOutbox.add(new TableInfo.Index("index_cloud_outbox_state_nextRetryAt", false, Arrays.asList("state", "nextRetryAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCloudOutbox = new TableInfo("cloud_outbox", _columnsCloudOutbox, _foreignKeysCloudOutbox, _indicesCloudOutbox);
        final TableInfo _existingCloudOutbox = TableInfo.read(db, "cloud_outbox");
        if (!_infoCloudOutbox.equals(_existingCloudOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_outbox(com.oblafen.ring.data.local.entity.CloudOutboxEntity).\n"
                  + " Expected:\n" + _infoCloudOutbox + "\n"
                  + " Found:\n" + _existingCloudOutbox);
        }
        // ecg_record: capacity 38 rounds to 64 slots with threshold 48, so the 38 puts fit. Most
        // diagnosis values are optional, and the REAL indices must keep REAL affinity.
        final HashMap<String, TableInfo.Column> _columnsEcgRecord = new HashMap<String, TableInfo.Column>(38);
        _columnsEcgRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("clientRecordId", new TableInfo.Column("clientRecordId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("stoppedAt", new TableInfo.Column("stoppedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("heartRate", new TableInfo.Column("heartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("systolic", new TableInfo.Column("systolic", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("diastolic", new TableInfo.Column("diastolic", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("hrv", new TableInfo.Column("hrv", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("aiHeartRate", new TableInfo.Column("aiHeartRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("aiHrv", new TableInfo.Column("aiHrv", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("diagnoseType", new TableInfo.Column("diagnoseType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("isAfib", new TableInfo.Column("isAfib", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("diagnosisTitle", new TableInfo.Column("diagnosisTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("diagnosisDetail", new TableInfo.Column("diagnosisDetail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("heavyLoad", new TableInfo.Column("heavyLoad", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("pressureIndex", new TableInfo.Column("pressureIndex", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("hrvNorm", new TableInfo.Column("hrvNorm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("bodyIndex", new TableInfo.Column("bodyIndex", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("sympatheticParasympathetic", new TableInfo.Column("sympatheticParasympathetic", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("respiratoryRate", new TableInfo.Column("respiratoryRate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("healthNormFlag", new TableInfo.Column("healthNormFlag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("filteredSampleCount", new TableInfo.Column("filteredSampleCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("displaySampleCount", new TableInfo.Column("displaySampleCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("waveformJsonPath", new TableInfo.Column("waveformJsonPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("chartImagePath", new TableInfo.Column("chartImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("aiStatus", new TableInfo.Column("aiStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("imageUploadStatus", new TableInfo.Column("imageUploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("serverRecordId", new TableInfo.Column("serverRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("serverAiReportId", new TableInfo.Column("serverAiReportId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("aiUpdatedAt", new TableInfo.Column("aiUpdatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEcgRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEcgRecord = new HashSet<TableInfo.ForeignKey>(0);
        // Four expected indexes, of which only index_ecg_record_clientRecordId is unique.
        final HashSet<TableInfo.Index> _indicesEcgRecord = new HashSet<TableInfo.Index>(4);
        _indicesEcgRecord.add(new TableInfo.Index("index_ecg_record_userId_deviceId_startedAt", false, Arrays.asList("userId", "deviceId", "startedAt"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesEcgRecord.add(new TableInfo.Index("index_ecg_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        _indicesEcgRecord.add(new TableInfo.Index("index_ecg_record_aiStatus", false, Arrays.asList("aiStatus"), Arrays.asList("ASC")));
        _indicesEcgRecord.add(new TableInfo.Index("index_ecg_record_clientRecordId", true, Arrays.asList("clientRecordId"), Arrays.asList("ASC")));
        final TableInfo _infoEcgRecord = new TableInfo("ecg_record", _columnsEcgRecord, _foreignKeysEcgRecord, _indicesEcgRecord);
        final TableInfo _existingEcgRecord = TableInfo.read(db, "ecg_record");
        if (!_infoEcgRecord.equals(_existingEcgRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "ecg_record(com.oblafen.ring.data.local.entity.EcgRecordEntity).\n"
                  + " Expected:\n" + _infoEcgRecord + "\n"
                  + " Found:\n" + _existingEcgRecord);
        }
        // health_rule_config: id is the INTEGER primary key at position 1. AUTOINCREMENT is not
        // part of the column description, so validation does not check it.
        final HashMap<String, TableInfo.Column> _columnsHealthRuleConfig = new HashMap<String, TableInfo.Column>(10);
        _columnsHealthRuleConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("ruleKey", new TableInfo.Column("ruleKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("metricType", new TableInfo.Column("metricType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("ruleName", new TableInfo.Column("ruleName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("conditionJson", new TableInfo.Column("conditionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("adviceJson", new TableInfo.Column("adviceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthRuleConfig.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHealthRuleConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHealthRuleConfig = new HashSet<TableInfo.Index>(3);
        _indicesHealthRuleConfig.add(new TableInfo.Index("index_health_rule_config_metricType", false, Arrays.asList("metricType"), Arrays.asList("ASC")));
        _indicesHealthRuleConfig.add(new TableInfo.Index("index_health_rule_config_ruleKey", true, Arrays.asList("ruleKey"), Arrays.asList("ASC")));
        _indicesHealthRuleConfig.add(new TableInfo.Index("index_health_rule_config_enabled", false, Arrays.asList("enabled"), Arrays.asList("ASC")));
        final TableInfo _infoHealthRuleConfig = new TableInfo("health_rule_config", _columnsHealthRuleConfig, _foreignKeysHealthRuleConfig, _indicesHealthRuleConfig);
        final TableInfo _existingHealthRuleConfig = TableInfo.read(db, "health_rule_config");
        if (!_infoHealthRuleConfig.equals(_existingHealthRuleConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "health_rule_config(com.oblafen.ring.data.local.entity.HealthRuleConfigEntity).\n"
                  + " Expected:\n" + _infoHealthRuleConfig + "\n"
                  + " Found:\n" + _existingHealthRuleConfig);
        }
        // daily_health_analysis: userId is expected as required TEXT, while deviceId, createdAt
        // and updatedAt are optional.
        final HashMap<String, TableInfo.Column> _columnsDailyHealthAnalysis = new HashMap<String, TableInfo.Column>(11);
        _columnsDailyHealthAnalysis.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("metricType", new TableInfo.Column("metricType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("analysisDate", new TableInfo.Column("analysisDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("score", new TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("resultJson", new TableInfo.Column("resultJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyHealthAnalysis.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDailyHealthAnalysis = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDailyHealthAnalysis = new HashSet<TableInfo.Index>(2);
        _indicesDailyHealthAnalysis.add(new TableInfo.Index("index_daily_health_analysis_userId_metricType_analysisDate", true, Arrays.asList("userId", "metricType", "analysisDate"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesDailyHealthAnalysis.add(new TableInfo.Index("index_daily_health_analysis_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoDailyHealthAnalysis = new TableInfo("daily_health_analysis", _columnsDailyHealthAnalysis, _foreignKeysDailyHealthAnalysis, _indicesDailyHealthAnalysis);
        final TableInfo _existingDailyHealthAnalysis = TableInfo.read(db, "daily_health_analysis");
        if (!_infoDailyHealthAnalysis.equals(_existingDailyHealthAnalysis)) {
          return new RoomOpenHelper.ValidationResult(false, "daily_health_analysis(com.oblafen.ring.data.local.entity.DailyAnalysisEntity).\n"
                  + " Expected:\n" + _infoDailyHealthAnalysis + "\n"
                  + " Found:\n" + _existingDailyHealthAnalysis);
        }
        // health_alert_record: notifyCount is required and lastNotifyTime optional, with one
        // unique (userId, ruleKey) index.
        final HashMap<String, TableInfo.Column> _columnsHealthAlertRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsHealthAlertRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("ruleKey", new TableInfo.Column("ruleKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("metricType", new TableInfo.Column("metricType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("lastNotifyTime", new TableInfo.Column("lastNotifyTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("notifyCount", new TableInfo.Column("notifyCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHealthAlertRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHealthAlertRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHealthAlertRecord = new HashSet<TableInfo.Index>(2);
        _indicesHealthAlertRecord.add(new TableInfo.Index("index_health_alert_record_userId_ruleKey", true, Arrays.asList("userId", "ruleKey"), Arrays.asList("ASC", "ASC")));
        _indicesHealthAlertRecord.add(new TableInfo.Index("index_health_alert_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoHealthAlertRecord = new TableInfo("health_alert_record", _columnsHealthAlertRecord, _foreignKeysHealthAlertRecord, _indicesHealthAlertRecord);
        final TableInfo _existingHealthAlertRecord = TableInfo.read(db, "health_alert_record");
        if (!_infoHealthAlertRecord.equals(_existingHealthAlertRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "health_alert_record(com.oblafen.ring.data.local.entity.AlertRecordEntity).\n"
                  + " Expected:\n" + _infoHealthAlertRecord + "\n"
                  + " Found:\n" + _existingHealthAlertRecord);
        }
        // user_profile has sixteen columns, so the 16-slot table grows on the thirteenth put. Two
        // unique indexes are expected, one on localUserId and one on serverUserId.
        final HashMap<String, TableInfo.Column> _columnsUserProfile = new HashMap<String, TableInfo.Column>(16);
        _columnsUserProfile.put("profileSlot", new TableInfo.Column("profileSlot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("localUserId", new TableInfo.Column("localUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("serverUserId", new TableInfo.Column("serverUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("accountType", new TableInfo.Column("accountType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("heightCm", new TableInfo.Column("heightCm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("weightKg", new TableInfo.Column("weightKg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("sex", new TableInfo.Column("sex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("age", new TableInfo.Column("age", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("skinColor", new TableInfo.Column("skinColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("pendingDeviceSync", new TableInfo.Column("pendingDeviceSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfile.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserProfile = new HashSet<TableInfo.Index>(2);
        _indicesUserProfile.add(new TableInfo.Index("index_user_profile_localUserId", true, Arrays.asList("localUserId"), Arrays.asList("ASC")));
        _indicesUserProfile.add(new TableInfo.Index("index_user_profile_serverUserId", true, Arrays.asList("serverUserId"), Arrays.asList("ASC")));
        final TableInfo _infoUserProfile = new TableInfo("user_profile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile);
        final TableInfo _existingUserProfile = TableInfo.read(db, "user_profile");
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "user_profile(com.oblafen.ring.data.local.entity.UserProfileEntity).\n"
                  + " Expected:\n" + _infoUserProfile + "\n"
                  + " Found:\n" + _existingUserProfile);
        }
        // app_state: capacity 6 gives an 8-slot table whose threshold of 6 holds the six puts
        // without growing.
        final HashMap<String, TableInfo.Column> _columnsAppState = new HashMap<String, TableInfo.Column>(6);
        _columnsAppState.put("stateSlot", new TableInfo.Column("stateSlot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("onboardingCompleted", new TableInfo.Column("onboardingCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("userInfoSetupCompleted", new TableInfo.Column("userInfoSetupCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("deviceBindingCompleted", new TableInfo.Column("deviceBindingCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppState = new HashSet<TableInfo.ForeignKey>(0);
        // Empty index set: app_state relies only on its primary key.
        final HashSet<TableInfo.Index> _indicesAppState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppState = new TableInfo("app_state", _columnsAppState, _foreignKeysAppState, _indicesAppState);
        final TableInfo _existingAppState = TableInfo.read(db, "app_state");
        if (!_infoAppState.equals(_existingAppState)) {
          return new RoomOpenHelper.ValidationResult(false, "app_state(com.oblafen.ring.data.local.entity.AppStateEntity).\n"
                  + " Expected:\n" + _infoAppState + "\n"
                  + " Found:\n" + _existingAppState);
        }
        // blood_lipid_record: totalCholesterolMmol is expected as required REAL.
        final HashMap<String, TableInfo.Column> _columnsBloodLipidRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsBloodLipidRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("totalCholesterolMmol", new TableInfo.Column("totalCholesterolMmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBloodLipidRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBloodLipidRecord = new HashSet<TableInfo.ForeignKey>(0);
        // The (userId, deviceId, timestamp) index is expected unique here, with true as the second
        // argument, unlike the same column triple on the other sample tables.
        final HashSet<TableInfo.Index> _indicesBloodLipidRecord = new HashSet<TableInfo.Index>(2);
        _indicesBloodLipidRecord.add(new TableInfo.Index("index_blood_lipid_record_userId_deviceId_timestamp", true, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesBloodLipidRecord.add(new TableInfo.Index("index_blood_lipid_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoBloodLipidRecord = new TableInfo("blood_lipid_record", _columnsBloodLipidRecord, _foreignKeysBloodLipidRecord, _indicesBloodLipidRecord);
        final TableInfo _existingBloodLipidRecord = TableInfo.read(db, "blood_lipid_record");
        if (!_infoBloodLipidRecord.equals(_existingBloodLipidRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "blood_lipid_record(com.oblafen.ring.data.local.entity.BloodLipidEntity).\n"
                  + " Expected:\n" + _infoBloodLipidRecord + "\n"
                  + " Found:\n" + _existingBloodLipidRecord);
        }
        // uric_acid_record is the last of the 38 checks, laid out like blood_lipid_record.
        final HashMap<String, TableInfo.Column> _columnsUricAcidRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsUricAcidRecord.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("sdkRecordId", new TableInfo.Column("sdkRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("uricAcidUmol", new TableInfo.Column("uricAcidUmol", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("measureMode", new TableInfo.Column("measureMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("uploadStatus", new TableInfo.Column("uploadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUricAcidRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUricAcidRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUricAcidRecord = new HashSet<TableInfo.Index>(2);
        _indicesUricAcidRecord.add(new TableInfo.Index("index_uric_acid_record_userId_deviceId_timestamp", true, Arrays.asList("userId", "deviceId", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesUricAcidRecord.add(new TableInfo.Index("index_uric_acid_record_uploadStatus", false, Arrays.asList("uploadStatus"), Arrays.asList("ASC")));
        final TableInfo _infoUricAcidRecord = new TableInfo("uric_acid_record", _columnsUricAcidRecord, _foreignKeysUricAcidRecord, _indicesUricAcidRecord);
        final TableInfo _existingUricAcidRecord = TableInfo.read(db, "uric_acid_record");
        // A mismatch here is reached only after every earlier table has matched.
        if (!_infoUricAcidRecord.equals(_existingUricAcidRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "uric_acid_record(com.oblafen.ring.data.local.entity.UricAcidEntity).\n"
                  + " Expected:\n" + _infoUricAcidRecord + "\n"
                  + " Found:\n" + _existingUricAcidRecord);
        }
        // Reached only when every table matched, so there is no message to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9e89324b85fd9b005515c27e6a200bb3", "564ff290500a1d193f8e6cc36f75b381");
    // Wraps the RoomOpenHelper callback in a helper configuration using the builder's context and
    // file name; a null config.name makes SupportSQLiteOpenHelper use an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database builder, so the schema code above does not depend on
    // which SQLite implementation runs underneath. The helper is returned without opening the
    // file; the first request for a database opens it.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Creates the tracker that records changes to the listed tables so observers can be notified. A
  // table missing from the list is not tracked, so writes to it reach no observer.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty shadow-table map: no FTS table is declared, so no virtual table needs mapping to a
    // content table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty view map: the schema declares no views, so no view name has to be expanded into the
    // tables it reads.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The 38 names follow the order of createAllTables. room_master_table is not listed, so writes
    // to it are not reported.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device", "device_connection_history", "heart_rate_record",
        "heart_rate_daily_summary", "blood_oxygen_record", "blood_oxygen_daily_summary",
        "blood_pressure_record", "blood_pressure_daily_summary", "activity_record", "activity_daily_summary",
        "sleep_session", "sleep_stage", "sleep_daily_summary", "hrv_record", "hrv_daily_summary",
        "blood_sugar_record", "blood_sugar_daily_summary", "blood_sugar_rule_config", "pressure_record",
        "pressure_daily_summary", "temperature_record", "temperature_daily_summary", "sport_session",
        "sport_realtime_sample", "sync_task", "device_capability", "device_authorization", "data_sync_record",
        "cloud_sync_batch", "cloud_outbox", "ecg_record", "health_rule_config", "daily_health_analysis",
        "health_alert_record", "user_profile", "app_state", "blood_lipid_record", "uric_acid_record");
  }

  // Deletes every row of every entity table in one transaction, then checkpoints and compacts the
  // file. Tables, indexes and cached DAOs remain, and room_master_table keeps its hash, so the
  // database stays usable at the same schema.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries, since
    // the deletes plus VACUUM can take long on a large file.
    super.assertNotMainThread();
    // Opens the writable connection, or reuses it; the deletes must run on a writable connection.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses the RoomDatabase's transaction methods rather than _db's own, so Room's transaction
      // bookkeeping, including the invalidation tracker, treats the whole clear as one change.
      super.beginTransaction();
      // DELETE without WHERE empties the table. With no foreign keys declared, the order of these
      // statements does not affect the outcome.
      _db.execSQL("DELETE FROM `device`");
      _db.execSQL("DELETE FROM `device_connection_history`");
      _db.execSQL("DELETE FROM `heart_rate_record`");
      _db.execSQL("DELETE FROM `heart_rate_daily_summary`");
      _db.execSQL("DELETE FROM `blood_oxygen_record`");
      _db.execSQL("DELETE FROM `blood_oxygen_daily_summary`");
      _db.execSQL("DELETE FROM `blood_pressure_record`");
      _db.execSQL("DELETE FROM `blood_pressure_daily_summary`");
      _db.execSQL("DELETE FROM `activity_record`");
      _db.execSQL("DELETE FROM `activity_daily_summary`");
      _db.execSQL("DELETE FROM `sleep_session`");
      _db.execSQL("DELETE FROM `sleep_stage`");
      _db.execSQL("DELETE FROM `sleep_daily_summary`");
      _db.execSQL("DELETE FROM `hrv_record`");
      _db.execSQL("DELETE FROM `hrv_daily_summary`");
      _db.execSQL("DELETE FROM `blood_sugar_record`");
      _db.execSQL("DELETE FROM `blood_sugar_daily_summary`");
      // Rule configuration rows are removed along with the measurements; nothing in this method
      // inserts any back.
      _db.execSQL("DELETE FROM `blood_sugar_rule_config`");
      _db.execSQL("DELETE FROM `pressure_record`");
      _db.execSQL("DELETE FROM `pressure_daily_summary`");
      _db.execSQL("DELETE FROM `temperature_record`");
      _db.execSQL("DELETE FROM `temperature_daily_summary`");
      _db.execSQL("DELETE FROM `sport_session`");
      _db.execSQL("DELETE FROM `sport_realtime_sample`");
      _db.execSQL("DELETE FROM `sync_task`");
      _db.execSQL("DELETE FROM `device_capability`");
      _db.execSQL("DELETE FROM `device_authorization`");
      _db.execSQL("DELETE FROM `data_sync_record`");
      _db.execSQL("DELETE FROM `cloud_sync_batch`");
      _db.execSQL("DELETE FROM `cloud_outbox`");
      _db.execSQL("DELETE FROM `ecg_record`");
      // AUTOINCREMENT counters in sqlite_sequence survive this DELETE, so health_rule_config,
      // daily_health_analysis and health_alert_record continue numbering after their previous
      // highest ids.
      _db.execSQL("DELETE FROM `health_rule_config`");
      _db.execSQL("DELETE FROM `daily_health_analysis`");
      _db.execSQL("DELETE FROM `health_alert_record`");
      _db.execSQL("DELETE FROM `user_profile`");
      _db.execSQL("DELETE FROM `app_state`");
      _db.execSQL("DELETE FROM `blood_lipid_record`");
      _db.execSQL("DELETE FROM `uric_acid_record`");
      // Success is marked only after all 38 deletes. If any statement throws, endTransaction in
      // the finally block rolls every delete back and the exception propagates.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not it succeeded. If the caller was already inside a
      // transaction, only this nested level ends, and the outer transaction decides the outcome.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an enclosing transaction is
      // still open; the space freed by the deletes then stays in the file.
      if (!_db.inTransaction()) {
        // Rebuilds the file without the freed pages, shrinking it after the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type-converter classes its implementation says it needs, so the
  // RoomDatabase base class can check at initialisation that each required converter is available.
  // Each list comes from the implementation class's static getRequiredConverters.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // A new map is built on each call, with the default capacity: 16 slots, grown to 32 at the
    // thirteenth put and to 64 at the twenty-fifth of the 38 puts.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keys are the interfaces the getters below return, and the values are read from the matching
    // _Impl classes.
    _typeConvertersMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceConnectionHistoryDao.class, DeviceConnectionHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HeartRateDao.class, HeartRateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HeartRateDailySummaryDao.class, HeartRateDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodOxygenDao.class, BloodOxygenDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodOxygenDailySummaryDao.class, BloodOxygenDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodPressureDao.class, BloodPressureDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodPressureDailySummaryDao.class, BloodPressureDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActivityRecordDao.class, ActivityRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActivityDailySummaryDao.class, ActivityDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SleepSessionDao.class, SleepSessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SleepStageDao.class, SleepStageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SleepDailySummaryDao.class, SleepDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HrvDao.class, HrvDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HrvDailySummaryDao.class, HrvDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodSugarDao.class, BloodSugarDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodSugarDailySummaryDao.class, BloodSugarDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodSugarRuleConfigDao.class, BloodSugarRuleConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PressureDao.class, PressureDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PressureDailySummaryDao.class, PressureDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TemperatureDao.class, TemperatureDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TemperatureDailySummaryDao.class, TemperatureDailySummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SportSessionDao.class, SportSessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SportRealtimeSampleDao.class, SportRealtimeSampleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncTaskDao.class, SyncTaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceCapabilityDao.class, DeviceCapabilityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceAuthorizationDao.class, DeviceAuthorizationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DataSyncRecordDao.class, DataSyncRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CloudSyncBatchDao.class, CloudSyncBatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CloudOutboxDao.class, CloudOutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EcgRecordDao.class, EcgRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HealthRuleConfigDao.class, HealthRuleConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DailyAnalysisDao.class, DailyAnalysisDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlertRecordDao.class, AlertRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserProfileDao.class, UserProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppStateDao.class, AppStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BloodLipidDao.class, BloodLipidDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UricAcidDao.class, UricAcidDao_Impl.getRequiredConverters());
    // Callers receive the HashMap itself; this class keeps no reference to it, so each call
    // returns an independent map.
    return _typeConvertersMap;
  }

  // Returns a new, empty set: no auto-migration spec classes are required, so the builder need not
  // supply any.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations exist for this schema. The map of spec instances is ignored and an empty
  // list is returned, leaving each version step to migrations added on the builder or to whatever
  // fallback it configures.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  // Double-checked lazy creation. The unsynchronized null test lets every call after the first
  // return the cached DAO without locking. Callers that see null lock the database object itself,
  // and the second test stops two threads that both passed the first check from each building a
  // DeviceDao_Impl. Because the monitor is this instance, creation also waits on any other code
  // synchronized on the database.
  @Override
  public DeviceDao deviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  // Same pattern for DeviceConnectionHistoryDao_Impl. Suppose threads A and B both read null: A
  // takes the lock, builds and stores the DAO; B then enters, sees non-null at the recheck, and
  // returns A's instance.
  @Override
  public DeviceConnectionHistoryDao deviceConnectionHistoryDao() {
    if (_deviceConnectionHistoryDao != null) {
      return _deviceConnectionHistoryDao;
    } else {
      synchronized(this) {
        if(_deviceConnectionHistoryDao == null) {
          _deviceConnectionHistoryDao = new DeviceConnectionHistoryDao_Impl(this);
        }
        return _deviceConnectionHistoryDao;
      }
    }
  }

  // Returns the single HeartRateDao_Impl for this database. The object is built with this database
  // as its constructor argument and kept in the volatile field.
  @Override
  public HeartRateDao heartRateDao() {
    if (_heartRateDao != null) {
      return _heartRateDao;
    } else {
      synchronized(this) {
        if(_heartRateDao == null) {
          _heartRateDao = new HeartRateDao_Impl(this);
        }
        return _heartRateDao;
      }
    }
  }

  // Lazily builds HeartRateDailySummaryDao_Impl. Once the field is set, the synchronized block is
  // never entered again for this DAO.
  @Override
  public HeartRateDailySummaryDao heartRateDailySummaryDao() {
    if (_heartRateDailySummaryDao != null) {
      return _heartRateDailySummaryDao;
    } else {
      synchronized(this) {
        if(_heartRateDailySummaryDao == null) {
          _heartRateDailySummaryDao = new HeartRateDailySummaryDao_Impl(this);
        }
        return _heartRateDailySummaryDao;
      }
    }
  }

  // Same double-checked creation for BloodOxygenDao_Impl. The return inside the lock reads the
  // field again, so it hands back whichever instance was stored first.
  @Override
  public BloodOxygenDao bloodOxygenDao() {
    if (_bloodOxygenDao != null) {
      return _bloodOxygenDao;
    } else {
      synchronized(this) {
        if(_bloodOxygenDao == null) {
          _bloodOxygenDao = new BloodOxygenDao_Impl(this);
        }
        return _bloodOxygenDao;
      }
    }
  }

  // Lazily builds BloodOxygenDailySummaryDao_Impl, constructed with this database.
  @Override
  public BloodOxygenDailySummaryDao bloodOxygenDailySummaryDao() {
    if (_bloodOxygenDailySummaryDao != null) {
      return _bloodOxygenDailySummaryDao;
    } else {
      synchronized(this) {
        if(_bloodOxygenDailySummaryDao == null) {
          _bloodOxygenDailySummaryDao = new BloodOxygenDailySummaryDao_Impl(this);
        }
        return _bloodOxygenDailySummaryDao;
      }
    }
  }

  // Returns the cached BloodPressureDao_Impl, creating it under the database monitor on the first
  // call.
  @Override
  public BloodPressureDao bloodPressureDao() {
    if (_bloodPressureDao != null) {
      return _bloodPressureDao;
    } else {
      synchronized(this) {
        if(_bloodPressureDao == null) {
          _bloodPressureDao = new BloodPressureDao_Impl(this);
        }
        return _bloodPressureDao;
      }
    }
  }

  // The @NonNull annotation holds because both paths return a non-null field: the fast path checks
  // it, and the locked path assigns it before returning.
  @NonNull
  @Override
  public BloodPressureDailySummaryDao bloodPressureDailySummaryDao() {
    if (_bloodPressureDailySummaryDao != null) {
      return _bloodPressureDailySummaryDao;
    } else {
      synchronized(this) {
        if(_bloodPressureDailySummaryDao == null) {
          _bloodPressureDailySummaryDao = new BloodPressureDailySummaryDao_Impl(this);
        }
        return _bloodPressureDailySummaryDao;
      }
    }
  }

  // Same lazy creation for ActivityRecordDao_Impl. A failure in its constructor leaves the field
  // null, so the next call tries again.
  @NonNull
  @Override
  public ActivityRecordDao activityRecordDao() {
    if (_activityRecordDao != null) {
      return _activityRecordDao;
    } else {
      synchronized(this) {
        if(_activityRecordDao == null) {
          _activityRecordDao = new ActivityRecordDao_Impl(this);
        }
        return _activityRecordDao;
      }
    }
  }

  // Builds ActivityDailySummaryDao_Impl once per database object and returns it on every call.
  @NonNull
  @Override
  public ActivityDailySummaryDao activityDailySummaryDao() {
    if (_activityDailySummaryDao != null) {
      return _activityDailySummaryDao;
    } else {
      synchronized(this) {
        if(_activityDailySummaryDao == null) {
          _activityDailySummaryDao = new ActivityDailySummaryDao_Impl(this);
        }
        return _activityDailySummaryDao;
      }
    }
  }

  // Lazily creates SleepSessionDao_Impl; racing first callers all receive the instance stored
  // first.
  @NonNull
  @Override
  public SleepSessionDao sleepSessionDao() {
    if (_sleepSessionDao != null) {
      return _sleepSessionDao;
    } else {
      synchronized(this) {
        if(_sleepSessionDao == null) {
          _sleepSessionDao = new SleepSessionDao_Impl(this);
        }
        return _sleepSessionDao;
      }
    }
  }

  // Same pattern for SleepStageDao_Impl. The lock is held only while the field is null, so
  // steady-state calls never block.
  @NonNull
  @Override
  public SleepStageDao sleepStageDao() {
    if (_sleepStageDao != null) {
      return _sleepStageDao;
    } else {
      synchronized(this) {
        if(_sleepStageDao == null) {
          _sleepStageDao = new SleepStageDao_Impl(this);
        }
        return _sleepStageDao;
      }
    }
  }

  // Returns the single SleepDailySummaryDao_Impl, building it on first use.
  @NonNull
  @Override
  public SleepDailySummaryDao sleepDailySummaryDao() {
    if (_sleepDailySummaryDao != null) {
      return _sleepDailySummaryDao;
    } else {
      synchronized(this) {
        if(_sleepDailySummaryDao == null) {
          _sleepDailySummaryDao = new SleepDailySummaryDao_Impl(this);
        }
        return _sleepDailySummaryDao;
      }
    }
  }

  // Lazily creates HrvDao_Impl with this database and caches it in the volatile field.
  @NonNull
  @Override
  public HrvDao hrvDao() {
    if (_hrvDao != null) {
      return _hrvDao;
    } else {
      synchronized(this) {
        if(_hrvDao == null) {
          _hrvDao = new HrvDao_Impl(this);
        }
        return _hrvDao;
      }
    }
  }

  // Same double-checked creation for HrvDailySummaryDao_Impl.
  @NonNull
  @Override
  public HrvDailySummaryDao hrvDailySummaryDao() {
    if (_hrvDailySummaryDao != null) {
      return _hrvDailySummaryDao;
    } else {
      synchronized(this) {
        if(_hrvDailySummaryDao == null) {
          _hrvDailySummaryDao = new HrvDailySummaryDao_Impl(this);
        }
        return _hrvDailySummaryDao;
      }
    }
  }

  // Returns the cached BloodSugarDao_Impl, creating it once under the database monitor.
  @NonNull
  @Override
  public BloodSugarDao bloodSugarDao() {
    if (_bloodSugarDao != null) {
      return _bloodSugarDao;
    } else {
      synchronized(this) {
        if(_bloodSugarDao == null) {
          _bloodSugarDao = new BloodSugarDao_Impl(this);
        }
        return _bloodSugarDao;
      }
    }
  }

  // Lazily builds BloodSugarDailySummaryDao_Impl. After clearAllTables the same instance keeps
  // being returned, since only rows are removed.
  @NonNull
  @Override
  public BloodSugarDailySummaryDao bloodSugarDailySummaryDao() {
    if (_bloodSugarDailySummaryDao != null) {
      return _bloodSugarDailySummaryDao;
    } else {
      synchronized(this) {
        if(_bloodSugarDailySummaryDao == null) {
          _bloodSugarDailySummaryDao = new BloodSugarDailySummaryDao_Impl(this);
        }
        return _bloodSugarDailySummaryDao;
      }
    }
  }

  // Same pattern for BloodSugarRuleConfigDao_Impl.
  @NonNull
  @Override
  public BloodSugarRuleConfigDao bloodSugarRuleConfigDao() {
    if (_bloodSugarRuleConfigDao != null) {
      return _bloodSugarRuleConfigDao;
    } else {
      synchronized(this) {
        if(_bloodSugarRuleConfigDao == null) {
          _bloodSugarRuleConfigDao = new BloodSugarRuleConfigDao_Impl(this);
        }
        return _bloodSugarRuleConfigDao;
      }
    }
  }

  // Lazily creates PressureDao_Impl; the recheck inside the lock prevents a second instance when
  // two first calls race.
  @NonNull
  @Override
  public PressureDao pressureDao() {
    if (_pressureDao != null) {
      return _pressureDao;
    } else {
      synchronized(this) {
        if(_pressureDao == null) {
          _pressureDao = new PressureDao_Impl(this);
        }
        return _pressureDao;
      }
    }
  }

  // Returns the single PressureDailySummaryDao_Impl for this database object.
  @NonNull
  @Override
  public PressureDailySummaryDao pressureDailySummaryDao() {
    if (_pressureDailySummaryDao != null) {
      return _pressureDailySummaryDao;
    } else {
      synchronized(this) {
        if(_pressureDailySummaryDao == null) {
          _pressureDailySummaryDao = new PressureDailySummaryDao_Impl(this);
        }
        return _pressureDailySummaryDao;
      }
    }
  }

  // Same lazy creation for TemperatureDao_Impl.
  @NonNull
  @Override
  public TemperatureDao temperatureDao() {
    if (_temperatureDao != null) {
      return _temperatureDao;
    } else {
      synchronized(this) {
        if(_temperatureDao == null) {
          _temperatureDao = new TemperatureDao_Impl(this);
        }
        return _temperatureDao;
      }
    }
  }

  // Builds TemperatureDailySummaryDao_Impl on the first call and caches it.
  @NonNull
  @Override
  public TemperatureDailySummaryDao temperatureDailySummaryDao() {
    if (_temperatureDailySummaryDao != null) {
      return _temperatureDailySummaryDao;
    } else {
      synchronized(this) {
        if(_temperatureDailySummaryDao == null) {
          _temperatureDailySummaryDao = new TemperatureDailySummaryDao_Impl(this);
        }
        return _temperatureDailySummaryDao;
      }
    }
  }

  // Lazily creates SportSessionDao_Impl. The lock is the database itself, shared with every other
  // DAO getter here, so first calls to different DAOs also serialize on it.
  @NonNull
  @Override
  public SportSessionDao sportSessionDao() {
    if (_sportSessionDao != null) {
      return _sportSessionDao;
    } else {
      synchronized(this) {
        if(_sportSessionDao == null) {
          _sportSessionDao = new SportSessionDao_Impl(this);
        }
        return _sportSessionDao;
      }
    }
  }

  // Same pattern for SportRealtimeSampleDao_Impl.
  @NonNull
  @Override
  public SportRealtimeSampleDao sportRealtimeSampleDao() {
    if (_sportRealtimeSampleDao != null) {
      return _sportRealtimeSampleDao;
    } else {
      synchronized(this) {
        if(_sportRealtimeSampleDao == null) {
          _sportRealtimeSampleDao = new SportRealtimeSampleDao_Impl(this);
        }
        return _sportRealtimeSampleDao;
      }
    }
  }

  // Returns the cached SyncTaskDao_Impl, built with this database on first use.
  @NonNull
  @Override
  public SyncTaskDao syncTaskDao() {
    if (_syncTaskDao != null) {
      return _syncTaskDao;
    } else {
      synchronized(this) {
        if(_syncTaskDao == null) {
          _syncTaskDao = new SyncTaskDao_Impl(this);
        }
        return _syncTaskDao;
      }
    }
  }

  // Lazily creates DeviceCapabilityDao_Impl under the database monitor.
  @NonNull
  @Override
  public DeviceCapabilityDao deviceCapabilityDao() {
    if (_deviceCapabilityDao != null) {
      return _deviceCapabilityDao;
    } else {
      synchronized(this) {
        if(_deviceCapabilityDao == null) {
          _deviceCapabilityDao = new DeviceCapabilityDao_Impl(this);
        }
        return _deviceCapabilityDao;
      }
    }
  }

  // Same double-checked creation for DeviceAuthorizationDao_Impl.
  @NonNull
  @Override
  public DeviceAuthorizationDao deviceAuthorizationDao() {
    if (_deviceAuthorizationDao != null) {
      return _deviceAuthorizationDao;
    } else {
      synchronized(this) {
        if(_deviceAuthorizationDao == null) {
          _deviceAuthorizationDao = new DeviceAuthorizationDao_Impl(this);
        }
        return _deviceAuthorizationDao;
      }
    }
  }

  // Returns the single DataSyncRecordDao_Impl, creating it once.
  @NonNull
  @Override
  public DataSyncRecordDao dataSyncRecordDao() {
    if (_dataSyncRecordDao != null) {
      return _dataSyncRecordDao;
    } else {
      synchronized(this) {
        if(_dataSyncRecordDao == null) {
          _dataSyncRecordDao = new DataSyncRecordDao_Impl(this);
        }
        return _dataSyncRecordDao;
      }
    }
  }

  // Lazily builds CloudSyncBatchDao_Impl and keeps it for later calls.
  @NonNull
  @Override
  public CloudSyncBatchDao cloudSyncBatchDao() {
    if (_cloudSyncBatchDao != null) {
      return _cloudSyncBatchDao;
    } else {
      synchronized(this) {
        if(_cloudSyncBatchDao == null) {
          _cloudSyncBatchDao = new CloudSyncBatchDao_Impl(this);
        }
        return _cloudSyncBatchDao;
      }
    }
  }

  // Same pattern for CloudOutboxDao_Impl; the fast path returns without locking once the field is
  // set.
  @NonNull
  @Override
  public CloudOutboxDao cloudOutboxDao() {
    if (_cloudOutboxDao != null) {
      return _cloudOutboxDao;
    } else {
      synchronized(this) {
        if(_cloudOutboxDao == null) {
          _cloudOutboxDao = new CloudOutboxDao_Impl(this);
        }
        return _cloudOutboxDao;
      }
    }
  }

  // Lazily creates EcgRecordDao_Impl with this database.
  @NonNull
  @Override
  public EcgRecordDao ecgRecordDao() {
    if (_ecgRecordDao != null) {
      return _ecgRecordDao;
    } else {
      synchronized(this) {
        if(_ecgRecordDao == null) {
          _ecgRecordDao = new EcgRecordDao_Impl(this);
        }
        return _ecgRecordDao;
      }
    }
  }

  // Returns the cached HealthRuleConfigDao_Impl, building it on the first call.
  @NonNull
  @Override
  public HealthRuleConfigDao healthRuleConfigDao() {
    if (_healthRuleConfigDao != null) {
      return _healthRuleConfigDao;
    } else {
      synchronized(this) {
        if(_healthRuleConfigDao == null) {
          _healthRuleConfigDao = new HealthRuleConfigDao_Impl(this);
        }
        return _healthRuleConfigDao;
      }
    }
  }

  // Same lazy creation for DailyAnalysisDao_Impl.
  @NonNull
  @Override
  public DailyAnalysisDao dailyAnalysisDao() {
    if (_dailyAnalysisDao != null) {
      return _dailyAnalysisDao;
    } else {
      synchronized(this) {
        if(_dailyAnalysisDao == null) {
          _dailyAnalysisDao = new DailyAnalysisDao_Impl(this);
        }
        return _dailyAnalysisDao;
      }
    }
  }

  // Lazily builds AlertRecordDao_Impl; this is the getter whose cache is _alertRecordDao.
  @NonNull
  @Override
  public AlertRecordDao alertRecordDao() {
    if (_alertRecordDao != null) {
      return _alertRecordDao;
    } else {
      synchronized(this) {
        if(_alertRecordDao == null) {
          _alertRecordDao = new AlertRecordDao_Impl(this);
        }
        return _alertRecordDao;
      }
    }
  }

  // Returns the single UserProfileDao_Impl, created under the database monitor on first use.
  @NonNull
  @Override
  public UserProfileDao userProfileDao() {
    if (_userProfileDao != null) {
      return _userProfileDao;
    } else {
      synchronized(this) {
        if(_userProfileDao == null) {
          _userProfileDao = new UserProfileDao_Impl(this);
        }
        return _userProfileDao;
      }
    }
  }

  // Same pattern for AppStateDao_Impl.
  @NonNull
  @Override
  public AppStateDao appStateDao() {
    if (_appStateDao != null) {
      return _appStateDao;
    } else {
      synchronized(this) {
        if(_appStateDao == null) {
          _appStateDao = new AppStateDao_Impl(this);
        }
        return _appStateDao;
      }
    }
  }

  // Lazily creates BloodLipidDao_Impl and caches it.
  @NonNull
  @Override
  public BloodLipidDao bloodLipidDao() {
    if (_bloodLipidDao != null) {
      return _bloodLipidDao;
    } else {
      synchronized(this) {
        if(_bloodLipidDao == null) {
          _bloodLipidDao = new BloodLipidDao_Impl(this);
        }
        return _bloodLipidDao;
      }
    }
  }

  // The last DAO getter, for UricAcidDao_Impl; it follows the same double-checked creation as
  // every getter above.
  @NonNull
  @Override
  public UricAcidDao uricAcidDao() {
    if (_uricAcidDao != null) {
      return _uricAcidDao;
    } else {
      synchronized(this) {
        if(_uricAcidDao == null) {
          _uricAcidDao = new UricAcidDao_Impl(this);
        }
        return _uricAcidDao;
      }
    }
  }
}
