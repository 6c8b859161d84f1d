package com.oblafen.ring.data.local;

import androidx.annotation.NonNull;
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
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao;
import com.oblafen.ring.data.local.dao.BloodPressureDailySummaryDao_Impl;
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
import com.oblafen.ring.data.local.dao.EcgRecordDao;
import com.oblafen.ring.data.local.dao.EcgRecordDao_Impl;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao;
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao_Impl;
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

/**
 * Holds at most one instance of each DAO per database object. Each one is created lazily on first
 * request, built with this database, and then returned on every later call. Every getter below
 * follows the same locking pattern, so a change to one should be copied to all of them.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Every cache field is volatile because the getters read it without holding the lock. Without
   * volatile, another thread could see a non-null reference before the DAO's constructor writes
   * are visible to it. That thread would then use a partly built object.
   */
  private volatile ActivityDailySummaryDao _activityDailySummaryDao;

  private volatile ActivityRecordDao _activityRecordDao;

  private volatile AlertRecordDao _alertRecordDao;

  private volatile AppStateDao _appStateDao;

  private volatile BloodLipidDao _bloodLipidDao;

  private volatile BloodPressureDailySummaryDao _bloodPressureDailySummaryDao;

  private volatile BloodSugarDailySummaryDao _bloodSugarDailySummaryDao;

  private volatile BloodSugarDao _bloodSugarDao;

  private volatile BloodSugarRuleConfigDao _bloodSugarRuleConfigDao;

  private volatile CloudOutboxDao _cloudOutboxDao;

  private volatile CloudSyncBatchDao _cloudSyncBatchDao;

  private volatile DailyAnalysisDao _dailyAnalysisDao;

  private volatile DataSyncRecordDao _dataSyncRecordDao;

  private volatile DeviceAuthorizationDao _deviceAuthorizationDao;

  private volatile DeviceCapabilityDao _deviceCapabilityDao;

  private volatile EcgRecordDao _ecgRecordDao;

  private volatile HealthRuleConfigDao _healthRuleConfigDao;

  private volatile HrvDailySummaryDao _hrvDailySummaryDao;

  private volatile HrvDao _hrvDao;

  private volatile PressureDailySummaryDao _pressureDailySummaryDao;

  private volatile PressureDao _pressureDao;

  private volatile SleepDailySummaryDao _sleepDailySummaryDao;

  private volatile SleepSessionDao _sleepSessionDao;

  private volatile SleepStageDao _sleepStageDao;

  private volatile SportRealtimeSampleDao _sportRealtimeSampleDao;

  private volatile SportSessionDao _sportSessionDao;

  private volatile SyncTaskDao _syncTaskDao;

  private volatile TemperatureDailySummaryDao _temperatureDailySummaryDao;

  private volatile TemperatureDao _temperatureDao;

  private volatile UricAcidDao _uricAcidDao;

  private volatile UserProfileDao _userProfileDao;

  @NonNull
  @Override
  public BloodPressureDailySummaryDao bloodPressureDailySummaryDao() {
    // Fast path. Nothing here ever resets a field to null or replaces it, so a non-null read can
    // be returned without taking the lock. After the first call, each getter is a single volatile
    // read.
    if (_bloodPressureDailySummaryDao != null) {
      return _bloodPressureDailySummaryDao;
    } else {
      // All getters lock the same monitor, this database object. First calls to different DAOs
      // therefore wait on each other briefly. Any other code that synchronizes on this database
      // also competes for the same lock. The lock is only reached while a field is still null.
      synchronized(this) {
        // The field must be checked again under the lock. Another thread may have created the DAO
        // between the unlocked check and getting the lock. Without this check, a second instance
        // would overwrite the first, and callers could hold two different DAO objects for the same
        // table group.
        if(_bloodPressureDailySummaryDao == null) {
          // The DAO is handed this database. It is therefore tied to this instance and is never
          // shared with another database object.
          _bloodPressureDailySummaryDao = new BloodPressureDailySummaryDao_Impl(this);
        }
        // The field is read again inside the lock rather than reusing a local variable. At this
        // point it is never null, because it was either just assigned or seen as non-null under
        // the lock. This is what makes the @NonNull return hold on every path.
        return _bloodPressureDailySummaryDao;
      }
    }
  }

  /**
   * Same lazy, create-once pattern as bloodPressureDailySummaryDao(). A caller that gets the DAO
   * from two threads gets the same object both times.
   */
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

  /**
   * Same create-once pattern. The HRV sample DAO and its daily summary DAO are cached separately,
   * so getting one never creates the other.
   */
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

  /**
   * Same create-once pattern. The blood sugar sample, daily summary and rule config DAOs each have
   * their own field and are created independently.
   */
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

  /**
   * Same create-once pattern. The sync task, data sync record, cloud batch and outbox DAOs are
   * separate objects even though they all serve syncing.
   */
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

  /**
   * Same create-once pattern. The first call may run on any thread. The lock makes sure only one
   * outbox DAO ever exists for this database.
   */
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

  /**
   * Same create-once pattern for the user profile DAO. Repeated calls are cheap after the first
   * one, so callers need not keep their own reference.
   */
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

  /**
   * Same create-once pattern for the app state DAO. Its field is volatile like the others, so the
   * unlocked read on the fast path is covered.
   */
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

  /**
   * Same create-once pattern. The order of the getters in this class has no effect. Each field
   * depends only on its own null check and the shared lock.
   */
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
