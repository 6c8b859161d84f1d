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

/**
 * Concrete subclass of AppDatabase that holds one reference per DAO type. Each field starts as
 * null, the Java default for an unassigned reference, so code reading these fields must treat null
 * as "not yet created".
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * These fields are volatile, so a DAO reference written by one thread is seen by reads on any
   * other thread without locking. Volatile alone does not make a check-for-null-then-assign
   * sequence atomic. Two threads could both see null and both assign, so such a sequence needs its
   * own lock to keep a single instance per field. The same rule applies to every field below.
   */
  private volatile DeviceDao _deviceDao;

  private volatile DeviceCapabilityDao _deviceCapabilityDao;

  private volatile DeviceConnectionHistoryDao _deviceConnectionHistoryDao;

  private volatile DeviceAuthorizationDao _deviceAuthorizationDao;

  private volatile AppStateDao _appStateDao;

  private volatile UserProfileDao _userProfileDao;

  private volatile HeartRateDao _heartRateDao;

  private volatile TemperatureDao _temperatureDao;

  private volatile BloodOxygenDao _bloodOxygenDao;

  private volatile BloodPressureDao _bloodPressureDao;

  private volatile BloodSugarDao _bloodSugarDao;

  private volatile BloodLipidDao _bloodLipidDao;

  private volatile UricAcidDao _uricAcidDao;

  private volatile HrvDao _hrvDao;

  private volatile PressureDao _pressureDao;

  private volatile SleepSessionDao _sleepSessionDao;

  private volatile SleepStageDao _sleepStageDao;

  private volatile SleepDailySummaryDao _sleepDailySummaryDao;

  private volatile ActivityRecordDao _activityRecordDao;

  private volatile ActivityDailySummaryDao _activityDailySummaryDao;

  private volatile SportSessionDao _sportSessionDao;

  private volatile SportRealtimeSampleDao _sportRealtimeSampleDao;

  private volatile EcgRecordDao _ecgRecordDao;

  private volatile AlertRecordDao _alertRecordDao;

  private volatile HeartRateDailySummaryDao _heartRateDailySummaryDao;

  private volatile HrvDailySummaryDao _hrvDailySummaryDao;

  private volatile BloodOxygenDailySummaryDao _bloodOxygenDailySummaryDao;

  private volatile BloodPressureDailySummaryDao _bloodPressureDailySummaryDao;

  private volatile BloodSugarDailySummaryDao _bloodSugarDailySummaryDao;

  private volatile BloodSugarRuleConfigDao _bloodSugarRuleConfigDao;

  private volatile TemperatureDailySummaryDao _temperatureDailySummaryDao;

  private volatile PressureDailySummaryDao _pressureDailySummaryDao;

  private volatile HealthRuleConfigDao _healthRuleConfigDao;

  private volatile DailyAnalysisDao _dailyAnalysisDao;

  private volatile CloudOutboxDao _cloudOutboxDao;

  private volatile CloudSyncBatchDao _cloudSyncBatchDao;

  private volatile SyncTaskDao _syncTaskDao;

  private volatile DataSyncRecordDao _dataSyncRecordDao;
}
