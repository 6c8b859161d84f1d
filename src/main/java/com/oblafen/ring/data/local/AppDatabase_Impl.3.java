package com.oblafen.ring.data.local;

import androidx.room.InvalidationTracker;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.oblafen.ring.data.local.dao.ActivityDailySummaryDao;
import com.oblafen.ring.data.local.dao.ActivityDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.ActivityRecordDao;
import com.oblafen.ring.data.local.dao.ActivityRecordDao_Impl;
import com.oblafen.ring.data.local.dao.AlertRecordDao;
import com.oblafen.ring.data.local.dao.AlertRecordDao_Impl;
import com.oblafen.ring.data.local.dao.AppStateDao;
import com.oblafen.ring.data.local.dao.AppStateDao_Impl;
import com.oblafen.ring.data.local.dao.BloodLipidDao;
import com.oblafen.ring.data.local.dao.BloodLipidDao_Impl;
import com.oblafen.ring.data.local.dao.BloodOxygenDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodOxygenDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodOxygenDao;
import com.oblafen.ring.data.local.dao.BloodOxygenDao_Impl;
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodPressureDao;
import com.oblafen.ring.data.local.dao.BloodPressureDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodSugarDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarDao;
import com.oblafen.ring.data.local.dao.BloodSugarDao_Impl;
import com.oblafen.ring.data.local.dao.BloodSugarRuleConfigDao;
import com.oblafen.ring.data.local.dao.BloodSugarRuleConfigDao_Impl;
import com.oblafen.ring.data.local.dao.CloudOutboxDao;
import com.oblafen.ring.data.local.dao.CloudOutboxDao_Impl;
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao;
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao_Impl;
import com.oblafen.ring.data.local.dao.DailyAnalysisDao;
import com.oblafen.ring.data.local.dao.DailyAnalysisDao_Impl;
import com.oblafen.ring.data.local.dao.DataSyncRecordDao;
import com.oblafen.ring.data.local.dao.DataSyncRecordDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao;
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao;
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceConnectionHistoryDao;
import com.oblafen.ring.data.local.dao.DeviceConnectionHistoryDao_Impl;
import com.oblafen.ring.data.local.dao.DeviceDao;
import com.oblafen.ring.data.local.dao.DeviceDao_Impl;
import com.oblafen.ring.data.local.dao.EcgRecordDao;
import com.oblafen.ring.data.local.dao.EcgRecordDao_Impl;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao_Impl;
import com.oblafen.ring.data.local.dao.HeartRateDailySummaryDao;
import com.oblafen.ring.data.local.dao.HeartRateDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.HeartRateDao;
import com.oblafen.ring.data.local.dao.HeartRateDao_Impl;
import com.oblafen.ring.data.local.dao.HrvDailySummaryDao;
import com.oblafen.ring.data.local.dao.HrvDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.HrvDao;
import com.oblafen.ring.data.local.dao.HrvDao_Impl;
import com.oblafen.ring.data.local.dao.PressureDailySummaryDao;
import com.oblafen.ring.data.local.dao.PressureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.PressureDao;
import com.oblafen.ring.data.local.dao.PressureDao_Impl;
import com.oblafen.ring.data.local.dao.SleepDailySummaryDao;
import com.oblafen.ring.data.local.dao.SleepDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.SleepSessionDao;
import com.oblafen.ring.data.local.dao.SleepSessionDao_Impl;
import com.oblafen.ring.data.local.dao.SleepStageDao;
import com.oblafen.ring.data.local.dao.SleepStageDao_Impl;
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao;
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao_Impl;
import com.oblafen.ring.data.local.dao.SportSessionDao;
import com.oblafen.ring.data.local.dao.SportSessionDao_Impl;
import com.oblafen.ring.data.local.dao.SyncTaskDao;
import com.oblafen.ring.data.local.dao.SyncTaskDao_Impl;
import com.oblafen.ring.data.local.dao.TemperatureDailySummaryDao;
import com.oblafen.ring.data.local.dao.TemperatureDailySummaryDao_Impl;
import com.oblafen.ring.data.local.dao.TemperatureDao;
import com.oblafen.ring.data.local.dao.TemperatureDao_Impl;
import com.oblafen.ring.data.local.dao.UricAcidDao;
import com.oblafen.ring.data.local.dao.UricAcidDao_Impl;
import com.oblafen.ring.data.local.dao.UserProfileDao;
import com.oblafen.ring.data.local.dao.UserProfileDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO is built on first use and then cached. volatile lets a thread reading outside the
  // lock see a fully constructed instance, not a partly initialised one.
  private volatile BloodOxygenDailySummaryDao _bloodOxygenDailySummaryDao;

  private volatile BloodOxygenDao _bloodOxygenDao;

  private volatile BloodPressureDao _bloodPressureDao;

  private volatile DeviceConnectionHistoryDao _deviceConnectionHistoryDao;

  private volatile DeviceDao _deviceDao;

  private volatile HeartRateDailySummaryDao _heartRateDailySummaryDao;

  private volatile HeartRateDao _heartRateDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty with capacity 0, because the schema has no shadow tables for full-text
    // search and no views that map onto base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These are the tables the tracker watches. A query observing a table is refreshed only if
    // that table's name is listed here, so this list must match the entity tables and the DELETE
    // list in clearAllTables.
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

  @Override
  public void clearAllTables() {
    // This call throws on the main thread, because the deletes, the checkpoint and VACUUM all
    // block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // This uses the database's own beginTransaction rather than _db's. That keeps the
      // invalidation tracker's triggers in sync, and its endTransaction then tells observers the
      // tables changed.
      super.beginTransaction();
      // Every table named in createInvalidationTracker needs a DELETE here. A table left out keeps
      // its rows after a clear.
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
      _db.execSQL("DELETE FROM `health_rule_config`");
      _db.execSQL("DELETE FROM `daily_health_analysis`");
      _db.execSQL("DELETE FROM `health_alert_record`");
      _db.execSQL("DELETE FROM `user_profile`");
      _db.execSQL("DELETE FROM `app_state`");
      _db.execSQL("DELETE FROM `blood_lipid_record`");
      _db.execSQL("DELETE FROM `uric_acid_record`");
      super.setTransactionSuccessful();
    } finally {
      // This runs in finally, so a failing DELETE rolls the whole clear back.
      // setTransactionSuccessful is reached only after every DELETE succeeds, so the tables are
      // emptied all together or not at all.
      super.endTransaction();
      // A full WAL checkpoint runs after the transaction ends. It copies the write-ahead log back
      // into the main file, so the VACUUM below can reclaim the pages freed by the deletes. The
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses to VACUUM inside a transaction. If a caller had already opened an outer
      // transaction, endTransaction above only closes the nested one and this stays true, so
      // VACUUM is skipped rather than failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // This maps each DAO interface to the converter classes its implementation needs. The base
    // class checks it against the converters supplied when the database is built, so a new DAO
    // must be added here too.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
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
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty because no auto-migration spec classes have to be supplied.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // A new empty list comes back on every call, so schema upgrades get no automatic migration
    // steps from here.
    return new ArrayList<Migration>();
  }

  @Override
  public DeviceDao deviceDao() {
    // This is double-checked locking. The unlocked read serves every call after the first, and the
    // second check under the lock stops two racing threads from each building an instance. The
    // accessors below follow the same pattern.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        // The return sits inside the lock, so the caller gets the one instance that this thread
        // either built or found already set.
        return _deviceDao;
      }
    }
  }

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

}
