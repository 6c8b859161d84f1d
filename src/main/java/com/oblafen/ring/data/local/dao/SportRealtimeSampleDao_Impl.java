/*
 * Stores and reads rows of the sport_realtime_sample table through Room, giving each DAO method a
 * coroutine body that takes a Continuation and hands a Callable to CoroutinesRoom, plus one query
 * exposed as a Flow. Writes go through an OR REPLACE insertion adapter, a shared DELETE statement,
 * or UPDATE and DELETE text built per call for a variable-length IN list. Each write runs between
 * beginTransaction, setTransactionSuccessful and endTransaction. Reads bind their arguments into a
 * pooled RoomSQLiteQuery, open a cursor, map each row into a SportRealtimeSampleEntity, then close
 * the cursor and release the query. The two upload queries join every sample to its sport_session
 * row, and the status updates move samples between the uploadStatus values those queries filter
 * on.
 */
package com.oblafen.ring.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements SportRealtimeSampleDao against one RoomDatabase. The three fields are set once in the
 * constructor and reused by every call on this instance. The suppressed warnings cover unchecked
 * generic use and deprecated Room APIs that appear in the method bodies.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SportRealtimeSampleDao_Impl implements SportRealtimeSampleDao {
  // Database behind every method here. It supplies transactions, compiled statements and cursors,
  // and it is the object CoroutinesRoom dispatches work against.
  private final RoomDatabase __db;

  // Turns one entity into an execution of the INSERT OR REPLACE text below. It binds the entity's
  // values in the same column order that the text lists them.
  private final EntityInsertionAdapter<SportRealtimeSampleEntity> __insertionAdapterOfSportRealtimeSampleEntity;

  // Holds the compiled DELETE that every deleteAll call shares. A caller must acquire it before
  // use and release it afterwards, or later calls cannot reuse the compiled form.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Wires the insertion adapter and the shared delete statement to the given database. Building
  // these objects runs no query; the SQL they hold only executes when upsert or deleteAll calls
  // them.
  public SportRealtimeSampleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSportRealtimeSampleEntity = new EntityInsertionAdapter<SportRealtimeSampleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists 33 columns and 33 placeholders, which bind fills one for one. OR REPLACE means
        // that a new row clashing with an existing row on a primary key or unique constraint
        // replaces that row instead of raising an error. This is what lets upsert both create a
        // row and overwrite one.
        return "INSERT OR REPLACE INTO `sport_realtime_sample` (`localId`,`userId`,`deviceId`,`sessionId`,`sportType`,`sdkSportType`,`bucketStartTime`,`bucketEndTime`,`sampleCount`,`heartRateAvg`,`heartRateMin`,`heartRateMax`,`stepDelta`,`calorieDelta`,`distanceDelta`,`rawStepStart`,`rawStepEnd`,`rawCalorieStart`,`rawCalorieEnd`,`rawDistanceStart`,`rawDistanceEnd`,`recordTimeStart`,`recordTimeEnd`,`bloodOxygenAvg`,`sbpAvg`,`dbpAvg`,`respirationRateAvg`,`tempAvg`,`ppiAvg`,`vo2maxAvg`,`createdAt`,`updatedAt`,`uploadStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 33 in the column order that createQuery lists. Moving a column in
      // one place but not the other would store values under the wrong column without any error.
      // Nullable fields become SQL NULL through bindNull, and primitive getters bind their value
      // directly.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SportRealtimeSampleEntity entity) {
        // localId is bound as text, or as NULL when the entity has none. Each object-typed field
        // below repeats this same null check before binding.
        if (entity.getLocalId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getLocalId());
        }
        // userId comes from a primitive getter, so slot 2 always receives a number and never NULL.
        statement.bindLong(2, entity.getUserId());
        // deviceId, sessionId and sportType fill slots 3 to 5 as text, each falling back to NULL
        // when absent.
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeviceId());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSessionId());
        }
        if (entity.getSportType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSportType());
        }
        // Slots 6 to 9 take sdkSportType, the two bucket bounds and sampleCount. All four come
        // from primitive getters and are bound unconditionally.
        statement.bindLong(6, entity.getSdkSportType());
        statement.bindLong(7, entity.getBucketStartTime());
        statement.bindLong(8, entity.getBucketEndTime());
        statement.bindLong(9, entity.getSampleCount());
        // The heart rate average, minimum and maximum may be missing. In that case slots 10 to 12
        // hold NULL rather than zero, so a reader can tell an absent reading apart from a reading
        // of 0.
        if (entity.getHeartRateAvg() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getHeartRateAvg());
        }
        if (entity.getHeartRateMin() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getHeartRateMin());
        }
        if (entity.getHeartRateMax() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getHeartRateMax());
        }
        // The step, calorie and distance deltas are primitives. A bucket with no change stores 0
        // in slots 13 to 15, not NULL.
        statement.bindLong(13, entity.getStepDelta());
        statement.bindLong(14, entity.getCalorieDelta());
        statement.bindLong(15, entity.getDistanceDelta());
        // The raw start and end counters for steps, calories and distance fill slots 16 to 21.
        // Each one keeps NULL when the entity has no value for it.
        if (entity.getRawStepStart() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRawStepStart());
        }
        if (entity.getRawStepEnd() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getRawStepEnd());
        }
        if (entity.getRawCalorieStart() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getRawCalorieStart());
        }
        if (entity.getRawCalorieEnd() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getRawCalorieEnd());
        }
        if (entity.getRawDistanceStart() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getRawDistanceStart());
        }
        if (entity.getRawDistanceEnd() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getRawDistanceEnd());
        }
        // The record time bounds fill slots 22 and 23, or NULL when absent, and are bound as
        // integers.
        if (entity.getRecordTimeStart() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getRecordTimeStart());
        }
        if (entity.getRecordTimeEnd() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getRecordTimeEnd());
        }
        // The blood oxygen, systolic, diastolic and respiration averages fill slots 24 to 27, each
        // with the same NULL fallback.
        if (entity.getBloodOxygenAvg() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getBloodOxygenAvg());
        }
        if (entity.getSbpAvg() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getSbpAvg());
        }
        if (entity.getDbpAvg() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getDbpAvg());
        }
        if (entity.getRespirationRateAvg() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, entity.getRespirationRateAvg());
        }
        if (entity.getTempAvg() == null) {
          statement.bindNull(28);
        } else {
          // tempAvg is the only fractional column, and it is bound with bindDouble. Every read
          // below brings it back through getFloat.
          statement.bindDouble(28, entity.getTempAvg());
        }
        // The ppi and vo2max averages fill slots 29 and 30 as integers, or NULL when missing.
        if (entity.getPpiAvg() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getPpiAvg());
        }
        if (entity.getVo2maxAvg() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getVo2maxAvg());
        }
        // Slots 31 to 33 take both timestamps and uploadStatus, all from primitives. uploadStatus
        // is the column that findPending, countPending and both status updates test.
        statement.bindLong(31, entity.getCreatedAt());
        statement.bindLong(32, entity.getUpdatedAt());
        statement.bindLong(33, entity.getUploadStatus());
      }
    };
    // A single compiled DELETE that deleteAll borrows and returns on each call, instead of
    // compiling the text every time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The statement has no WHERE clause, so it removes every sample row for every user, device
        // and session.
        final String _query = "DELETE FROM sport_realtime_sample";
        return _query;
      }
    };
  }

  // Writes one sample inside its own transaction and completes with Unit. Because the adapter uses
  // OR REPLACE, writing a sample that clashes with an existing row on a key leaves a single row
  // that holds the later values.
  @Override
  public Object upsert(final SportRealtimeSampleEntity sample,
      final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom that the callable runs a write transaction. The calling
    // coroutine resumes once the callable returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only when insert returns normally. If insert throws,
        // endTransaction in finally rolls the insert back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSportRealtimeSampleEntity.insert(sample);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties the table in one transaction and completes with Unit. The shared statement is borrowed
  // for the duration of the call.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrows the shared DELETE, reusing its compiled form when no other call is holding it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports how many rows it removed, but this method drops that
            // count and completes with Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, so the statement goes back to the shared slot
          // after a commit, a rollback or an exception.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up the row for one session and an exact bucket start, or completes with null when there
  // is none. A null sessionId is bound as NULL, and since sessionId = NULL is never true in SQL,
  // that call also yields null.
  @Override
  public Object getBucket(final String sessionId, final long bucketStartTime,
      final Continuation<? super SportRealtimeSampleEntity> $completion) {
    // LIMIT 1 means that if several rows share the session and start time, only the one SQLite
    // returns first is mapped.
    final String _sql = "\n"
            + "        SELECT * FROM sport_realtime_sample\n"
            + "        WHERE sessionId = ? AND bucketStartTime = ?\n"
            + "        LIMIT 1\n"
            + "    ";
    // Acquires a pooled query with two argument slots. The finally block returns it to the pool
    // once the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Slot 1 takes sessionId as text or NULL, and slot 2 takes bucketStartTime as a long.
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, bucketStartTime);
    // Created for this call and handed to CoroutinesRoom.execute, which links it to the calling
    // coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks a plain read that needs no write transaction. The callable's result, an
    // entity or null, becomes the coroutine's result.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SportRealtimeSampleEntity>() {
      @Override
      @Nullable
      public SportRealtimeSampleEntity call() throws Exception {
        // Passing false asks DBUtil not to copy the cursor, so rows are read straight from the
        // open cursor until the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up by name and throws if the result lacks that column. A
          // renamed or dropped column therefore fails here rather than silently reading the wrong
          // field.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sportType");
          final int _cursorIndexOfSdkSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkSportType");
          final int _cursorIndexOfBucketStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketStartTime");
          final int _cursorIndexOfBucketEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketEndTime");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfHeartRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateAvg");
          final int _cursorIndexOfHeartRateMin = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMin");
          final int _cursorIndexOfHeartRateMax = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMax");
          final int _cursorIndexOfStepDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDelta");
          final int _cursorIndexOfCalorieDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "calorieDelta");
          final int _cursorIndexOfDistanceDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceDelta");
          final int _cursorIndexOfRawStepStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepStart");
          final int _cursorIndexOfRawStepEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepEnd");
          final int _cursorIndexOfRawCalorieStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieStart");
          final int _cursorIndexOfRawCalorieEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieEnd");
          final int _cursorIndexOfRawDistanceStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceStart");
          final int _cursorIndexOfRawDistanceEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceEnd");
          final int _cursorIndexOfRecordTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeStart");
          final int _cursorIndexOfRecordTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeEnd");
          final int _cursorIndexOfBloodOxygenAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodOxygenAvg");
          final int _cursorIndexOfSbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "sbpAvg");
          final int _cursorIndexOfDbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "dbpAvg");
          final int _cursorIndexOfRespirationRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "respirationRateAvg");
          final int _cursorIndexOfTempAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "tempAvg");
          final int _cursorIndexOfPpiAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "ppiAvg");
          final int _cursorIndexOfVo2maxAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "vo2maxAvg");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final SportRealtimeSampleEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null result further
          // down.
          if (_cursor.moveToFirst()) {
            final String _tmpLocalId;
            // Object-typed fields check isNull first so that SQL NULL becomes a Java null.
            // Primitive fields such as userId are read directly, so a NULL stored in one of them
            // would come back as 0.
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSportType;
            if (_cursor.isNull(_cursorIndexOfSportType)) {
              _tmpSportType = null;
            } else {
              _tmpSportType = _cursor.getString(_cursorIndexOfSportType);
            }
            final int _tmpSdkSportType;
            // sdkSportType and sampleCount are read as int, and both bucket bounds are read as
            // long, matching the primitive types passed to the constructor below.
            _tmpSdkSportType = _cursor.getInt(_cursorIndexOfSdkSportType);
            final long _tmpBucketStartTime;
            _tmpBucketStartTime = _cursor.getLong(_cursorIndexOfBucketStartTime);
            final long _tmpBucketEndTime;
            _tmpBucketEndTime = _cursor.getLong(_cursorIndexOfBucketEndTime);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            // Each nullable integer column is boxed into an Integer only when a value is present;
            // otherwise the local stays null.
            final Integer _tmpHeartRateAvg;
            if (_cursor.isNull(_cursorIndexOfHeartRateAvg)) {
              _tmpHeartRateAvg = null;
            } else {
              _tmpHeartRateAvg = _cursor.getInt(_cursorIndexOfHeartRateAvg);
            }
            final Integer _tmpHeartRateMin;
            if (_cursor.isNull(_cursorIndexOfHeartRateMin)) {
              _tmpHeartRateMin = null;
            } else {
              _tmpHeartRateMin = _cursor.getInt(_cursorIndexOfHeartRateMin);
            }
            final Integer _tmpHeartRateMax;
            if (_cursor.isNull(_cursorIndexOfHeartRateMax)) {
              _tmpHeartRateMax = null;
            } else {
              _tmpHeartRateMax = _cursor.getInt(_cursorIndexOfHeartRateMax);
            }
            final int _tmpStepDelta;
            _tmpStepDelta = _cursor.getInt(_cursorIndexOfStepDelta);
            final int _tmpCalorieDelta;
            _tmpCalorieDelta = _cursor.getInt(_cursorIndexOfCalorieDelta);
            final int _tmpDistanceDelta;
            _tmpDistanceDelta = _cursor.getInt(_cursorIndexOfDistanceDelta);
            final Integer _tmpRawStepStart;
            if (_cursor.isNull(_cursorIndexOfRawStepStart)) {
              _tmpRawStepStart = null;
            } else {
              _tmpRawStepStart = _cursor.getInt(_cursorIndexOfRawStepStart);
            }
            final Integer _tmpRawStepEnd;
            if (_cursor.isNull(_cursorIndexOfRawStepEnd)) {
              _tmpRawStepEnd = null;
            } else {
              _tmpRawStepEnd = _cursor.getInt(_cursorIndexOfRawStepEnd);
            }
            final Integer _tmpRawCalorieStart;
            if (_cursor.isNull(_cursorIndexOfRawCalorieStart)) {
              _tmpRawCalorieStart = null;
            } else {
              _tmpRawCalorieStart = _cursor.getInt(_cursorIndexOfRawCalorieStart);
            }
            final Integer _tmpRawCalorieEnd;
            if (_cursor.isNull(_cursorIndexOfRawCalorieEnd)) {
              _tmpRawCalorieEnd = null;
            } else {
              _tmpRawCalorieEnd = _cursor.getInt(_cursorIndexOfRawCalorieEnd);
            }
            final Integer _tmpRawDistanceStart;
            if (_cursor.isNull(_cursorIndexOfRawDistanceStart)) {
              _tmpRawDistanceStart = null;
            } else {
              _tmpRawDistanceStart = _cursor.getInt(_cursorIndexOfRawDistanceStart);
            }
            final Integer _tmpRawDistanceEnd;
            if (_cursor.isNull(_cursorIndexOfRawDistanceEnd)) {
              _tmpRawDistanceEnd = null;
            } else {
              _tmpRawDistanceEnd = _cursor.getInt(_cursorIndexOfRawDistanceEnd);
            }
            final Integer _tmpRecordTimeStart;
            if (_cursor.isNull(_cursorIndexOfRecordTimeStart)) {
              _tmpRecordTimeStart = null;
            } else {
              _tmpRecordTimeStart = _cursor.getInt(_cursorIndexOfRecordTimeStart);
            }
            final Integer _tmpRecordTimeEnd;
            if (_cursor.isNull(_cursorIndexOfRecordTimeEnd)) {
              _tmpRecordTimeEnd = null;
            } else {
              _tmpRecordTimeEnd = _cursor.getInt(_cursorIndexOfRecordTimeEnd);
            }
            final Integer _tmpBloodOxygenAvg;
            if (_cursor.isNull(_cursorIndexOfBloodOxygenAvg)) {
              _tmpBloodOxygenAvg = null;
            } else {
              _tmpBloodOxygenAvg = _cursor.getInt(_cursorIndexOfBloodOxygenAvg);
            }
            final Integer _tmpSbpAvg;
            if (_cursor.isNull(_cursorIndexOfSbpAvg)) {
              _tmpSbpAvg = null;
            } else {
              _tmpSbpAvg = _cursor.getInt(_cursorIndexOfSbpAvg);
            }
            final Integer _tmpDbpAvg;
            if (_cursor.isNull(_cursorIndexOfDbpAvg)) {
              _tmpDbpAvg = null;
            } else {
              _tmpDbpAvg = _cursor.getInt(_cursorIndexOfDbpAvg);
            }
            final Integer _tmpRespirationRateAvg;
            if (_cursor.isNull(_cursorIndexOfRespirationRateAvg)) {
              _tmpRespirationRateAvg = null;
            } else {
              _tmpRespirationRateAvg = _cursor.getInt(_cursorIndexOfRespirationRateAvg);
            }
            // tempAvg is read with getFloat into a Float, even though the insert binds it with
            // bindDouble.
            final Float _tmpTempAvg;
            if (_cursor.isNull(_cursorIndexOfTempAvg)) {
              _tmpTempAvg = null;
            } else {
              _tmpTempAvg = _cursor.getFloat(_cursorIndexOfTempAvg);
            }
            final Integer _tmpPpiAvg;
            if (_cursor.isNull(_cursorIndexOfPpiAvg)) {
              _tmpPpiAvg = null;
            } else {
              _tmpPpiAvg = _cursor.getInt(_cursorIndexOfPpiAvg);
            }
            final Integer _tmpVo2maxAvg;
            if (_cursor.isNull(_cursorIndexOfVo2maxAvg)) {
              _tmpVo2maxAvg = null;
            } else {
              _tmpVo2maxAvg = _cursor.getInt(_cursorIndexOfVo2maxAvg);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            // The 33 values are passed by position in the same order that bind uses. Their order
            // here must match the entity constructor's parameter order, or values would land in
            // the wrong fields.
            _result = new SportRealtimeSampleEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpSessionId,_tmpSportType,_tmpSdkSportType,_tmpBucketStartTime,_tmpBucketEndTime,_tmpSampleCount,_tmpHeartRateAvg,_tmpHeartRateMin,_tmpHeartRateMax,_tmpStepDelta,_tmpCalorieDelta,_tmpDistanceDelta,_tmpRawStepStart,_tmpRawStepEnd,_tmpRawCalorieStart,_tmpRawCalorieEnd,_tmpRawDistanceStart,_tmpRawDistanceEnd,_tmpRecordTimeStart,_tmpRecordTimeEnd,_tmpBloodOxygenAvg,_tmpSbpAvg,_tmpDbpAvg,_tmpRespirationRateAvg,_tmpTempAvg,_tmpPpiAvg,_tmpVo2maxAvg,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes before the query is released, and this happens on success and on
          // exception alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the newest row of a session whose bucket starts strictly before the given time. For
  // example, with rows at 1000, 2000 and 3000 and an argument of 3000, the strict comparison drops
  // 3000, DESC puts 2000 first, and LIMIT 1 returns it. With an argument of 1000, no row qualifies
  // and the result is null.
  @Override
  public Object getLatestBeforeBucket(final String sessionId, final long bucketStartTime,
      final Continuation<? super SportRealtimeSampleEntity> $completion) {
    // The strict less-than excludes the bucket that was passed in, so a row starting exactly at
    // bucketStartTime is never returned by this query.
    final String _sql = "\n"
            + "        SELECT * FROM sport_realtime_sample\n"
            + "        WHERE sessionId = ? AND bucketStartTime < ?\n"
            + "        ORDER BY bucketStartTime DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null sessionId binds NULL and matches no row, so the call completes with null.
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, bucketStartTime);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A read dispatched without a transaction. The signal created above goes along with it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SportRealtimeSampleEntity>() {
      @Override
      @Nullable
      public SportRealtimeSampleEntity call() throws Exception {
        // Opens the result without copying it. At most one row comes back because of LIMIT 1.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved once, before any row is read, and used for the single row
          // mapped below.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sportType");
          final int _cursorIndexOfSdkSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkSportType");
          final int _cursorIndexOfBucketStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketStartTime");
          final int _cursorIndexOfBucketEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketEndTime");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfHeartRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateAvg");
          final int _cursorIndexOfHeartRateMin = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMin");
          final int _cursorIndexOfHeartRateMax = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMax");
          final int _cursorIndexOfStepDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDelta");
          final int _cursorIndexOfCalorieDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "calorieDelta");
          final int _cursorIndexOfDistanceDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceDelta");
          final int _cursorIndexOfRawStepStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepStart");
          final int _cursorIndexOfRawStepEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepEnd");
          final int _cursorIndexOfRawCalorieStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieStart");
          final int _cursorIndexOfRawCalorieEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieEnd");
          final int _cursorIndexOfRawDistanceStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceStart");
          final int _cursorIndexOfRawDistanceEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceEnd");
          final int _cursorIndexOfRecordTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeStart");
          final int _cursorIndexOfRecordTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeEnd");
          final int _cursorIndexOfBloodOxygenAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodOxygenAvg");
          final int _cursorIndexOfSbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "sbpAvg");
          final int _cursorIndexOfDbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "dbpAvg");
          final int _cursorIndexOfRespirationRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "respirationRateAvg");
          final int _cursorIndexOfTempAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "tempAvg");
          final int _cursorIndexOfPpiAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "ppiAvg");
          final int _cursorIndexOfVo2maxAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "vo2maxAvg");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final SportRealtimeSampleEntity _result;
          // Only the first row is mapped. Because of the descending order, it is the latest bucket
          // before the argument.
          if (_cursor.moveToFirst()) {
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            // userId, sdkSportType, the bucket bounds, sampleCount, the deltas, the timestamps and
            // uploadStatus are primitives in the entity and are read without a null check.
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSportType;
            if (_cursor.isNull(_cursorIndexOfSportType)) {
              _tmpSportType = null;
            } else {
              _tmpSportType = _cursor.getString(_cursorIndexOfSportType);
            }
            final int _tmpSdkSportType;
            _tmpSdkSportType = _cursor.getInt(_cursorIndexOfSdkSportType);
            final long _tmpBucketStartTime;
            _tmpBucketStartTime = _cursor.getLong(_cursorIndexOfBucketStartTime);
            final long _tmpBucketEndTime;
            _tmpBucketEndTime = _cursor.getLong(_cursorIndexOfBucketEndTime);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            // The heart rate values and the later optional measures go through isNull, which keeps
            // an absent value as null in the entity.
            final Integer _tmpHeartRateAvg;
            if (_cursor.isNull(_cursorIndexOfHeartRateAvg)) {
              _tmpHeartRateAvg = null;
            } else {
              _tmpHeartRateAvg = _cursor.getInt(_cursorIndexOfHeartRateAvg);
            }
            final Integer _tmpHeartRateMin;
            if (_cursor.isNull(_cursorIndexOfHeartRateMin)) {
              _tmpHeartRateMin = null;
            } else {
              _tmpHeartRateMin = _cursor.getInt(_cursorIndexOfHeartRateMin);
            }
            final Integer _tmpHeartRateMax;
            if (_cursor.isNull(_cursorIndexOfHeartRateMax)) {
              _tmpHeartRateMax = null;
            } else {
              _tmpHeartRateMax = _cursor.getInt(_cursorIndexOfHeartRateMax);
            }
            final int _tmpStepDelta;
            _tmpStepDelta = _cursor.getInt(_cursorIndexOfStepDelta);
            final int _tmpCalorieDelta;
            _tmpCalorieDelta = _cursor.getInt(_cursorIndexOfCalorieDelta);
            final int _tmpDistanceDelta;
            _tmpDistanceDelta = _cursor.getInt(_cursorIndexOfDistanceDelta);
            final Integer _tmpRawStepStart;
            if (_cursor.isNull(_cursorIndexOfRawStepStart)) {
              _tmpRawStepStart = null;
            } else {
              _tmpRawStepStart = _cursor.getInt(_cursorIndexOfRawStepStart);
            }
            final Integer _tmpRawStepEnd;
            if (_cursor.isNull(_cursorIndexOfRawStepEnd)) {
              _tmpRawStepEnd = null;
            } else {
              _tmpRawStepEnd = _cursor.getInt(_cursorIndexOfRawStepEnd);
            }
            final Integer _tmpRawCalorieStart;
            if (_cursor.isNull(_cursorIndexOfRawCalorieStart)) {
              _tmpRawCalorieStart = null;
            } else {
              _tmpRawCalorieStart = _cursor.getInt(_cursorIndexOfRawCalorieStart);
            }
            final Integer _tmpRawCalorieEnd;
            if (_cursor.isNull(_cursorIndexOfRawCalorieEnd)) {
              _tmpRawCalorieEnd = null;
            } else {
              _tmpRawCalorieEnd = _cursor.getInt(_cursorIndexOfRawCalorieEnd);
            }
            final Integer _tmpRawDistanceStart;
            if (_cursor.isNull(_cursorIndexOfRawDistanceStart)) {
              _tmpRawDistanceStart = null;
            } else {
              _tmpRawDistanceStart = _cursor.getInt(_cursorIndexOfRawDistanceStart);
            }
            final Integer _tmpRawDistanceEnd;
            if (_cursor.isNull(_cursorIndexOfRawDistanceEnd)) {
              _tmpRawDistanceEnd = null;
            } else {
              _tmpRawDistanceEnd = _cursor.getInt(_cursorIndexOfRawDistanceEnd);
            }
            final Integer _tmpRecordTimeStart;
            if (_cursor.isNull(_cursorIndexOfRecordTimeStart)) {
              _tmpRecordTimeStart = null;
            } else {
              _tmpRecordTimeStart = _cursor.getInt(_cursorIndexOfRecordTimeStart);
            }
            final Integer _tmpRecordTimeEnd;
            if (_cursor.isNull(_cursorIndexOfRecordTimeEnd)) {
              _tmpRecordTimeEnd = null;
            } else {
              _tmpRecordTimeEnd = _cursor.getInt(_cursorIndexOfRecordTimeEnd);
            }
            final Integer _tmpBloodOxygenAvg;
            if (_cursor.isNull(_cursorIndexOfBloodOxygenAvg)) {
              _tmpBloodOxygenAvg = null;
            } else {
              _tmpBloodOxygenAvg = _cursor.getInt(_cursorIndexOfBloodOxygenAvg);
            }
            final Integer _tmpSbpAvg;
            if (_cursor.isNull(_cursorIndexOfSbpAvg)) {
              _tmpSbpAvg = null;
            } else {
              _tmpSbpAvg = _cursor.getInt(_cursorIndexOfSbpAvg);
            }
            final Integer _tmpDbpAvg;
            if (_cursor.isNull(_cursorIndexOfDbpAvg)) {
              _tmpDbpAvg = null;
            } else {
              _tmpDbpAvg = _cursor.getInt(_cursorIndexOfDbpAvg);
            }
            final Integer _tmpRespirationRateAvg;
            if (_cursor.isNull(_cursorIndexOfRespirationRateAvg)) {
              _tmpRespirationRateAvg = null;
            } else {
              _tmpRespirationRateAvg = _cursor.getInt(_cursorIndexOfRespirationRateAvg);
            }
            // tempAvg is the one Float field; all the other optional measures are Integer.
            final Float _tmpTempAvg;
            if (_cursor.isNull(_cursorIndexOfTempAvg)) {
              _tmpTempAvg = null;
            } else {
              _tmpTempAvg = _cursor.getFloat(_cursorIndexOfTempAvg);
            }
            final Integer _tmpPpiAvg;
            if (_cursor.isNull(_cursorIndexOfPpiAvg)) {
              _tmpPpiAvg = null;
            } else {
              _tmpPpiAvg = _cursor.getInt(_cursorIndexOfPpiAvg);
            }
            final Integer _tmpVo2maxAvg;
            if (_cursor.isNull(_cursorIndexOfVo2maxAvg)) {
              _tmpVo2maxAvg = null;
            } else {
              _tmpVo2maxAvg = _cursor.getInt(_cursorIndexOfVo2maxAvg);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            // The entity is built from the same positional list that getBucket uses.
            _result = new SportRealtimeSampleEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpSessionId,_tmpSportType,_tmpSdkSportType,_tmpBucketStartTime,_tmpBucketEndTime,_tmpSampleCount,_tmpHeartRateAvg,_tmpHeartRateMin,_tmpHeartRateMax,_tmpStepDelta,_tmpCalorieDelta,_tmpDistanceDelta,_tmpRawStepStart,_tmpRawStepEnd,_tmpRawCalorieStart,_tmpRawCalorieEnd,_tmpRawDistanceStart,_tmpRawDistanceEnd,_tmpRecordTimeStart,_tmpRecordTimeEnd,_tmpBloodOxygenAvg,_tmpSbpAvg,_tmpDbpAvg,_tmpRespirationRateAvg,_tmpTempAvg,_tmpPpiAvg,_tmpVo2maxAvg,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadStatus);
          } else {
            // When no earlier bucket exists in the session, the call completes with null.
            _result = null;
          }
          return _result;
        } finally {
          // Closing and releasing happen in finally, so a mapping failure still returns the query
          // to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads every row of one session, oldest bucket first. An unknown or null session gives an empty
  // list rather than null.
  @Override
  public Object getBySession(final String sessionId,
      final Continuation<? super List<SportRealtimeSampleEntity>> $completion) {
    // Ordering is by bucketStartTime ascending only, so rows that share a start time have no
    // defined order between them.
    final String _sql = "\n"
            + "        SELECT * FROM sport_realtime_sample\n"
            + "        WHERE sessionId = ?\n"
            + "        ORDER BY bucketStartTime ASC\n"
            + "    ";
    // One argument slot, filled with the session id or NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    // Created per call and linked to cancellation by CoroutinesRoom.execute.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The callable returns a non-null list, so callers never have to handle a null result here.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SportRealtimeSampleEntity>>() {
      @Override
      @NonNull
      public List<SportRealtimeSampleEntity> call() throws Exception {
        // Opens the result without copying it; the loop below reads rows straight from the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once and reused for every row the loop reads.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sportType");
          final int _cursorIndexOfSdkSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkSportType");
          final int _cursorIndexOfBucketStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketStartTime");
          final int _cursorIndexOfBucketEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketEndTime");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfHeartRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateAvg");
          final int _cursorIndexOfHeartRateMin = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMin");
          final int _cursorIndexOfHeartRateMax = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMax");
          final int _cursorIndexOfStepDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDelta");
          final int _cursorIndexOfCalorieDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "calorieDelta");
          final int _cursorIndexOfDistanceDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceDelta");
          final int _cursorIndexOfRawStepStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepStart");
          final int _cursorIndexOfRawStepEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepEnd");
          final int _cursorIndexOfRawCalorieStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieStart");
          final int _cursorIndexOfRawCalorieEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieEnd");
          final int _cursorIndexOfRawDistanceStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceStart");
          final int _cursorIndexOfRawDistanceEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceEnd");
          final int _cursorIndexOfRecordTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeStart");
          final int _cursorIndexOfRecordTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeEnd");
          final int _cursorIndexOfBloodOxygenAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodOxygenAvg");
          final int _cursorIndexOfSbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "sbpAvg");
          final int _cursorIndexOfDbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "dbpAvg");
          final int _cursorIndexOfRespirationRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "respirationRateAvg");
          final int _cursorIndexOfTempAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "tempAvg");
          final int _cursorIndexOfPpiAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "ppiAvg");
          final int _cursorIndexOfVo2maxAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "vo2maxAvg");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          // getCount sizes the list up front to the number of result rows.
          final List<SportRealtimeSampleEntity> _result = new ArrayList<SportRealtimeSampleEntity>(_cursor.getCount());
          // A cursor starts before its first row, so this loop visits each row once and ends at
          // once on an empty result.
          while (_cursor.moveToNext()) {
            final SportRealtimeSampleEntity _item;
            // localId, deviceId, sessionId and sportType are read as strings and can be null.
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSportType;
            if (_cursor.isNull(_cursorIndexOfSportType)) {
              _tmpSportType = null;
            } else {
              _tmpSportType = _cursor.getString(_cursorIndexOfSportType);
            }
            final int _tmpSdkSportType;
            _tmpSdkSportType = _cursor.getInt(_cursorIndexOfSdkSportType);
            final long _tmpBucketStartTime;
            _tmpBucketStartTime = _cursor.getLong(_cursorIndexOfBucketStartTime);
            final long _tmpBucketEndTime;
            _tmpBucketEndTime = _cursor.getLong(_cursorIndexOfBucketEndTime);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            // Nullable measures keep null when the column is NULL. This preserves the difference
            // that the insert made between missing and zero.
            final Integer _tmpHeartRateAvg;
            if (_cursor.isNull(_cursorIndexOfHeartRateAvg)) {
              _tmpHeartRateAvg = null;
            } else {
              _tmpHeartRateAvg = _cursor.getInt(_cursorIndexOfHeartRateAvg);
            }
            final Integer _tmpHeartRateMin;
            if (_cursor.isNull(_cursorIndexOfHeartRateMin)) {
              _tmpHeartRateMin = null;
            } else {
              _tmpHeartRateMin = _cursor.getInt(_cursorIndexOfHeartRateMin);
            }
            final Integer _tmpHeartRateMax;
            if (_cursor.isNull(_cursorIndexOfHeartRateMax)) {
              _tmpHeartRateMax = null;
            } else {
              _tmpHeartRateMax = _cursor.getInt(_cursorIndexOfHeartRateMax);
            }
            final int _tmpStepDelta;
            _tmpStepDelta = _cursor.getInt(_cursorIndexOfStepDelta);
            final int _tmpCalorieDelta;
            _tmpCalorieDelta = _cursor.getInt(_cursorIndexOfCalorieDelta);
            final int _tmpDistanceDelta;
            _tmpDistanceDelta = _cursor.getInt(_cursorIndexOfDistanceDelta);
            final Integer _tmpRawStepStart;
            if (_cursor.isNull(_cursorIndexOfRawStepStart)) {
              _tmpRawStepStart = null;
            } else {
              _tmpRawStepStart = _cursor.getInt(_cursorIndexOfRawStepStart);
            }
            final Integer _tmpRawStepEnd;
            if (_cursor.isNull(_cursorIndexOfRawStepEnd)) {
              _tmpRawStepEnd = null;
            } else {
              _tmpRawStepEnd = _cursor.getInt(_cursorIndexOfRawStepEnd);
            }
            final Integer _tmpRawCalorieStart;
            if (_cursor.isNull(_cursorIndexOfRawCalorieStart)) {
              _tmpRawCalorieStart = null;
            } else {
              _tmpRawCalorieStart = _cursor.getInt(_cursorIndexOfRawCalorieStart);
            }
            final Integer _tmpRawCalorieEnd;
            if (_cursor.isNull(_cursorIndexOfRawCalorieEnd)) {
              _tmpRawCalorieEnd = null;
            } else {
              _tmpRawCalorieEnd = _cursor.getInt(_cursorIndexOfRawCalorieEnd);
            }
            final Integer _tmpRawDistanceStart;
            if (_cursor.isNull(_cursorIndexOfRawDistanceStart)) {
              _tmpRawDistanceStart = null;
            } else {
              _tmpRawDistanceStart = _cursor.getInt(_cursorIndexOfRawDistanceStart);
            }
            final Integer _tmpRawDistanceEnd;
            if (_cursor.isNull(_cursorIndexOfRawDistanceEnd)) {
              _tmpRawDistanceEnd = null;
            } else {
              _tmpRawDistanceEnd = _cursor.getInt(_cursorIndexOfRawDistanceEnd);
            }
            final Integer _tmpRecordTimeStart;
            if (_cursor.isNull(_cursorIndexOfRecordTimeStart)) {
              _tmpRecordTimeStart = null;
            } else {
              _tmpRecordTimeStart = _cursor.getInt(_cursorIndexOfRecordTimeStart);
            }
            final Integer _tmpRecordTimeEnd;
            if (_cursor.isNull(_cursorIndexOfRecordTimeEnd)) {
              _tmpRecordTimeEnd = null;
            } else {
              _tmpRecordTimeEnd = _cursor.getInt(_cursorIndexOfRecordTimeEnd);
            }
            final Integer _tmpBloodOxygenAvg;
            if (_cursor.isNull(_cursorIndexOfBloodOxygenAvg)) {
              _tmpBloodOxygenAvg = null;
            } else {
              _tmpBloodOxygenAvg = _cursor.getInt(_cursorIndexOfBloodOxygenAvg);
            }
            final Integer _tmpSbpAvg;
            if (_cursor.isNull(_cursorIndexOfSbpAvg)) {
              _tmpSbpAvg = null;
            } else {
              _tmpSbpAvg = _cursor.getInt(_cursorIndexOfSbpAvg);
            }
            final Integer _tmpDbpAvg;
            if (_cursor.isNull(_cursorIndexOfDbpAvg)) {
              _tmpDbpAvg = null;
            } else {
              _tmpDbpAvg = _cursor.getInt(_cursorIndexOfDbpAvg);
            }
            final Integer _tmpRespirationRateAvg;
            if (_cursor.isNull(_cursorIndexOfRespirationRateAvg)) {
              _tmpRespirationRateAvg = null;
            } else {
              _tmpRespirationRateAvg = _cursor.getInt(_cursorIndexOfRespirationRateAvg);
            }
            final Float _tmpTempAvg;
            if (_cursor.isNull(_cursorIndexOfTempAvg)) {
              _tmpTempAvg = null;
            } else {
              _tmpTempAvg = _cursor.getFloat(_cursorIndexOfTempAvg);
            }
            final Integer _tmpPpiAvg;
            if (_cursor.isNull(_cursorIndexOfPpiAvg)) {
              _tmpPpiAvg = null;
            } else {
              _tmpPpiAvg = _cursor.getInt(_cursorIndexOfPpiAvg);
            }
            final Integer _tmpVo2maxAvg;
            if (_cursor.isNull(_cursorIndexOfVo2maxAvg)) {
              _tmpVo2maxAvg = null;
            } else {
              _tmpVo2maxAvg = _cursor.getInt(_cursorIndexOfVo2maxAvg);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            // Each row becomes a new entity appended in cursor order, which keeps the ascending
            // bucket order of the query.
            _item = new SportRealtimeSampleEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpSessionId,_tmpSportType,_tmpSdkSportType,_tmpBucketStartTime,_tmpBucketEndTime,_tmpSampleCount,_tmpHeartRateAvg,_tmpHeartRateMin,_tmpHeartRateMax,_tmpStepDelta,_tmpCalorieDelta,_tmpDistanceDelta,_tmpRawStepStart,_tmpRawStepEnd,_tmpRawCalorieStart,_tmpRawCalorieEnd,_tmpRawDistanceStart,_tmpRawDistanceEnd,_tmpRecordTimeStart,_tmpRecordTimeEnd,_tmpBloodOxygenAvg,_tmpSbpAvg,_tmpDbpAvg,_tmpRespirationRateAvg,_tmpTempAvg,_tmpPpiAvg,_tmpVo2maxAvg,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadStatus);
            _result.add(_item);
          }
          // The returned list can be empty but never null.
          return _result;
        } finally {
          // Closing the cursor and releasing the query happen whether the mapping succeeds or
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one page of samples still at uploadStatus 0 for a user and device. Only samples whose
  // parent session has uploadStatus 1 and a status in the listed set are included. For the first
  // page, pass a null cursorBucketStartTime. After that, pass the bucketStartTime and localId of
  // the last row received to get the rows that follow it, up to limit rows per page.
  @Override
  public Object findPending(final long userId, final String deviceId,
      final Long cursorBucketStartTime, final String cursorLocalId, final int limit,
      final Continuation<? super List<SportRealtimeSampleEntity>> $completion) {
    // The join matches the session on localId, userId and deviceId together, so a sample whose
    // sessionId points at another user's or device's session is excluded. Selecting only sample.*
    // keeps the session's columns out of the cursor, so names such as localId and uploadStatus
    // resolve to the sample's own columns.
    final String _sql = "\n"
            + "        SELECT sample.* FROM sport_realtime_sample AS sample\n"
            + "        INNER JOIN sport_session AS session\n"
            + "          ON session.localId = sample.sessionId\n"
            + "          AND session.userId = sample.userId\n"
            + "          AND session.deviceId = sample.deviceId\n"
            + "        WHERE sample.userId = ? AND sample.deviceId = ?\n"
            + "          AND sample.uploadStatus = 0\n"
            + "          AND session.uploadStatus = 1\n"
            + "          AND session.status IN ('completed', 'interrupted', 'failed', 'invalid', 'abandoned')\n"
            + "          AND (\n"
            + "            ? IS NULL\n"
            + "            OR sample.bucketStartTime > ?\n"
            + "            OR (\n"
            + "              sample.bucketStartTime = ?\n"
            + "              AND sample.localId > COALESCE(?, '')\n"
            + "            )\n"
            + "          )\n"
            + "        ORDER BY sample.bucketStartTime ASC, sample.localId ASC\n"
            + "        LIMIT ?\n"
            + "    ";
    // Seven slots in text order: userId; deviceId; cursorBucketStartTime three times, for the IS
    // NULL test, the greater-than test and the equality test; cursorLocalId; and then limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    // A null deviceId binds NULL. Since sample.deviceId = NULL never holds, the page comes back
    // empty.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 3;
    // The start time is bound into three separate slots because each question mark is its own
    // parameter. When it is null, the IS NULL test is true and the whole cursor condition passes,
    // which gives the first page.
    if (cursorBucketStartTime == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cursorBucketStartTime);
    }
    _argIndex = 4;
    if (cursorBucketStartTime == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cursorBucketStartTime);
    }
    _argIndex = 5;
    if (cursorBucketStartTime == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cursorBucketStartTime);
    }
    _argIndex = 6;
    // cursorLocalId passes through COALESCE with an empty string. With cursor (2000, 'b') and rows
    // (2000,'a'), (2000,'c') and (3000,'a'), the page holds (2000,'c') and then (3000,'a'),
    // skipping 'a' at 2000, which sorts before the cursor.
    if (cursorLocalId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cursorLocalId);
    }
    _argIndex = 7;
    // limit caps the page. The ORDER BY on bucketStartTime and then localId matches the cursor
    // comparison, so the next page starts right after the last row returned. In SQLite, a limit of
    // 0 returns no rows and a negative limit removes the cap.
    _statement.bindLong(_argIndex, limit);
    // Created per call and handed to CoroutinesRoom.execute together with the callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SportRealtimeSampleEntity>>() {
      @Override
      @NonNull
      public List<SportRealtimeSampleEntity> call() throws Exception {
        // Reads the joined result without copying it. Only sample columns are present, because of
        // the projection.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each name is resolved against the sample.* projection, so the session's columns cannot
          // be picked up by mistake.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sportType");
          final int _cursorIndexOfSdkSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkSportType");
          final int _cursorIndexOfBucketStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketStartTime");
          final int _cursorIndexOfBucketEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketEndTime");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfHeartRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateAvg");
          final int _cursorIndexOfHeartRateMin = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMin");
          final int _cursorIndexOfHeartRateMax = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMax");
          final int _cursorIndexOfStepDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDelta");
          final int _cursorIndexOfCalorieDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "calorieDelta");
          final int _cursorIndexOfDistanceDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceDelta");
          final int _cursorIndexOfRawStepStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepStart");
          final int _cursorIndexOfRawStepEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepEnd");
          final int _cursorIndexOfRawCalorieStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieStart");
          final int _cursorIndexOfRawCalorieEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieEnd");
          final int _cursorIndexOfRawDistanceStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceStart");
          final int _cursorIndexOfRawDistanceEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceEnd");
          final int _cursorIndexOfRecordTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeStart");
          final int _cursorIndexOfRecordTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeEnd");
          final int _cursorIndexOfBloodOxygenAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodOxygenAvg");
          final int _cursorIndexOfSbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "sbpAvg");
          final int _cursorIndexOfDbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "dbpAvg");
          final int _cursorIndexOfRespirationRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "respirationRateAvg");
          final int _cursorIndexOfTempAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "tempAvg");
          final int _cursorIndexOfPpiAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "ppiAvg");
          final int _cursorIndexOfVo2maxAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "vo2maxAvg");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          // The list is sized to the page's row count, which is never more than limit when limit
          // is non-negative.
          final List<SportRealtimeSampleEntity> _result = new ArrayList<SportRealtimeSampleEntity>(_cursor.getCount());
          // Each row of the page is visited once, in bucketStartTime and then localId order.
          while (_cursor.moveToNext()) {
            final SportRealtimeSampleEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSportType;
            if (_cursor.isNull(_cursorIndexOfSportType)) {
              _tmpSportType = null;
            } else {
              _tmpSportType = _cursor.getString(_cursorIndexOfSportType);
            }
            final int _tmpSdkSportType;
            _tmpSdkSportType = _cursor.getInt(_cursorIndexOfSdkSportType);
            final long _tmpBucketStartTime;
            _tmpBucketStartTime = _cursor.getLong(_cursorIndexOfBucketStartTime);
            final long _tmpBucketEndTime;
            _tmpBucketEndTime = _cursor.getLong(_cursorIndexOfBucketEndTime);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final Integer _tmpHeartRateAvg;
            if (_cursor.isNull(_cursorIndexOfHeartRateAvg)) {
              _tmpHeartRateAvg = null;
            } else {
              _tmpHeartRateAvg = _cursor.getInt(_cursorIndexOfHeartRateAvg);
            }
            final Integer _tmpHeartRateMin;
            if (_cursor.isNull(_cursorIndexOfHeartRateMin)) {
              _tmpHeartRateMin = null;
            } else {
              _tmpHeartRateMin = _cursor.getInt(_cursorIndexOfHeartRateMin);
            }
            final Integer _tmpHeartRateMax;
            if (_cursor.isNull(_cursorIndexOfHeartRateMax)) {
              _tmpHeartRateMax = null;
            } else {
              _tmpHeartRateMax = _cursor.getInt(_cursorIndexOfHeartRateMax);
            }
            final int _tmpStepDelta;
            _tmpStepDelta = _cursor.getInt(_cursorIndexOfStepDelta);
            final int _tmpCalorieDelta;
            _tmpCalorieDelta = _cursor.getInt(_cursorIndexOfCalorieDelta);
            final int _tmpDistanceDelta;
            _tmpDistanceDelta = _cursor.getInt(_cursorIndexOfDistanceDelta);
            final Integer _tmpRawStepStart;
            if (_cursor.isNull(_cursorIndexOfRawStepStart)) {
              _tmpRawStepStart = null;
            } else {
              _tmpRawStepStart = _cursor.getInt(_cursorIndexOfRawStepStart);
            }
            final Integer _tmpRawStepEnd;
            if (_cursor.isNull(_cursorIndexOfRawStepEnd)) {
              _tmpRawStepEnd = null;
            } else {
              _tmpRawStepEnd = _cursor.getInt(_cursorIndexOfRawStepEnd);
            }
            final Integer _tmpRawCalorieStart;
            if (_cursor.isNull(_cursorIndexOfRawCalorieStart)) {
              _tmpRawCalorieStart = null;
            } else {
              _tmpRawCalorieStart = _cursor.getInt(_cursorIndexOfRawCalorieStart);
            }
            final Integer _tmpRawCalorieEnd;
            if (_cursor.isNull(_cursorIndexOfRawCalorieEnd)) {
              _tmpRawCalorieEnd = null;
            } else {
              _tmpRawCalorieEnd = _cursor.getInt(_cursorIndexOfRawCalorieEnd);
            }
            final Integer _tmpRawDistanceStart;
            if (_cursor.isNull(_cursorIndexOfRawDistanceStart)) {
              _tmpRawDistanceStart = null;
            } else {
              _tmpRawDistanceStart = _cursor.getInt(_cursorIndexOfRawDistanceStart);
            }
            final Integer _tmpRawDistanceEnd;
            if (_cursor.isNull(_cursorIndexOfRawDistanceEnd)) {
              _tmpRawDistanceEnd = null;
            } else {
              _tmpRawDistanceEnd = _cursor.getInt(_cursorIndexOfRawDistanceEnd);
            }
            final Integer _tmpRecordTimeStart;
            if (_cursor.isNull(_cursorIndexOfRecordTimeStart)) {
              _tmpRecordTimeStart = null;
            } else {
              _tmpRecordTimeStart = _cursor.getInt(_cursorIndexOfRecordTimeStart);
            }
            final Integer _tmpRecordTimeEnd;
            if (_cursor.isNull(_cursorIndexOfRecordTimeEnd)) {
              _tmpRecordTimeEnd = null;
            } else {
              _tmpRecordTimeEnd = _cursor.getInt(_cursorIndexOfRecordTimeEnd);
            }
            final Integer _tmpBloodOxygenAvg;
            if (_cursor.isNull(_cursorIndexOfBloodOxygenAvg)) {
              _tmpBloodOxygenAvg = null;
            } else {
              _tmpBloodOxygenAvg = _cursor.getInt(_cursorIndexOfBloodOxygenAvg);
            }
            final Integer _tmpSbpAvg;
            if (_cursor.isNull(_cursorIndexOfSbpAvg)) {
              _tmpSbpAvg = null;
            } else {
              _tmpSbpAvg = _cursor.getInt(_cursorIndexOfSbpAvg);
            }
            final Integer _tmpDbpAvg;
            if (_cursor.isNull(_cursorIndexOfDbpAvg)) {
              _tmpDbpAvg = null;
            } else {
              _tmpDbpAvg = _cursor.getInt(_cursorIndexOfDbpAvg);
            }
            final Integer _tmpRespirationRateAvg;
            if (_cursor.isNull(_cursorIndexOfRespirationRateAvg)) {
              _tmpRespirationRateAvg = null;
            } else {
              _tmpRespirationRateAvg = _cursor.getInt(_cursorIndexOfRespirationRateAvg);
            }
            final Float _tmpTempAvg;
            if (_cursor.isNull(_cursorIndexOfTempAvg)) {
              _tmpTempAvg = null;
            } else {
              _tmpTempAvg = _cursor.getFloat(_cursorIndexOfTempAvg);
            }
            final Integer _tmpPpiAvg;
            if (_cursor.isNull(_cursorIndexOfPpiAvg)) {
              _tmpPpiAvg = null;
            } else {
              _tmpPpiAvg = _cursor.getInt(_cursorIndexOfPpiAvg);
            }
            final Integer _tmpVo2maxAvg;
            if (_cursor.isNull(_cursorIndexOfVo2maxAvg)) {
              _tmpVo2maxAvg = null;
            } else {
              _tmpVo2maxAvg = _cursor.getInt(_cursorIndexOfVo2maxAvg);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            // Rows are mapped with the same positional constructor call used by the other reads.
            _item = new SportRealtimeSampleEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpSessionId,_tmpSportType,_tmpSdkSportType,_tmpBucketStartTime,_tmpBucketEndTime,_tmpSampleCount,_tmpHeartRateAvg,_tmpHeartRateMin,_tmpHeartRateMax,_tmpStepDelta,_tmpCalorieDelta,_tmpDistanceDelta,_tmpRawStepStart,_tmpRawStepEnd,_tmpRawCalorieStart,_tmpRawCalorieEnd,_tmpRawDistanceStart,_tmpRawDistanceEnd,_tmpRecordTimeStart,_tmpRecordTimeEnd,_tmpBloodOxygenAvg,_tmpSbpAvg,_tmpDbpAvg,_tmpRespirationRateAvg,_tmpTempAvg,_tmpPpiAvg,_tmpVo2maxAvg,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadStatus);
            _result.add(_item);
          }
          // The last element's bucketStartTime and localId are the values to pass as the cursor
          // for the next page.
          return _result;
        } finally {
          // The cursor and query are released even when mapping fails partway through the page.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows that findPending would return across all of its pages. It uses the same join
  // and filters, without the cursor condition or the limit.
  @Override
  public Object countPending(final long userId, final String deviceId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) over the join yields one row even when nothing matches, so a call with no pending
    // samples completes with 0.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM sport_realtime_sample AS sample\n"
            + "        INNER JOIN sport_session AS session\n"
            + "          ON session.localId = sample.sessionId\n"
            + "          AND session.userId = sample.userId\n"
            + "          AND session.deviceId = sample.deviceId\n"
            + "        WHERE sample.userId = ? AND sample.deviceId = ?\n"
            + "          AND sample.uploadStatus = 0\n"
            + "          AND session.uploadStatus = 1\n"
            + "          AND session.status IN ('completed', 'interrupted', 'failed', 'invalid', 'abandoned')\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Slot 1 takes userId, and slot 2 takes deviceId or NULL.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    // A null deviceId matches nothing, so the count becomes 0.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A read without a transaction that completes with an Integer.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count is read from column 0, the only column the query produces.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing and releasing run in finally, as in the other one-shot reads.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the same query as getBySession and emits a new list each time Room
  // sees a write to sport_realtime_sample. Writes to other tables do not trigger a re-run. The
  // Flow is cold, so the query first runs when a collector starts.
  @Override
  public Flow<List<SportRealtimeSampleEntity>> observeBySession(final String sessionId) {
    final String _sql = "\n"
            + "        SELECT * FROM sport_realtime_sample\n"
            + "        WHERE sessionId = ?\n"
            + "        ORDER BY bucketStartTime ASC\n"
            + "    ";
    // The query is bound once here and reused for every emission. This is why the call body below
    // does not release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    // The table array names what Room watches for invalidation. The false flag marks each re-run
    // as a read outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sport_realtime_sample"}, new Callable<List<SportRealtimeSampleEntity>>() {
      @Override
      @NonNull
      public List<SportRealtimeSampleEntity> call() throws Exception {
        // A new cursor is opened for every emission over the same bound query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sportType");
          final int _cursorIndexOfSdkSportType = CursorUtil.getColumnIndexOrThrow(_cursor, "sdkSportType");
          final int _cursorIndexOfBucketStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketStartTime");
          final int _cursorIndexOfBucketEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketEndTime");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfHeartRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateAvg");
          final int _cursorIndexOfHeartRateMin = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMin");
          final int _cursorIndexOfHeartRateMax = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRateMax");
          final int _cursorIndexOfStepDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDelta");
          final int _cursorIndexOfCalorieDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "calorieDelta");
          final int _cursorIndexOfDistanceDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceDelta");
          final int _cursorIndexOfRawStepStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepStart");
          final int _cursorIndexOfRawStepEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawStepEnd");
          final int _cursorIndexOfRawCalorieStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieStart");
          final int _cursorIndexOfRawCalorieEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalorieEnd");
          final int _cursorIndexOfRawDistanceStart = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceStart");
          final int _cursorIndexOfRawDistanceEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDistanceEnd");
          final int _cursorIndexOfRecordTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeStart");
          final int _cursorIndexOfRecordTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTimeEnd");
          final int _cursorIndexOfBloodOxygenAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodOxygenAvg");
          final int _cursorIndexOfSbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "sbpAvg");
          final int _cursorIndexOfDbpAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "dbpAvg");
          final int _cursorIndexOfRespirationRateAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "respirationRateAvg");
          final int _cursorIndexOfTempAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "tempAvg");
          final int _cursorIndexOfPpiAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "ppiAvg");
          final int _cursorIndexOfVo2maxAvg = CursorUtil.getColumnIndexOrThrow(_cursor, "vo2maxAvg");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          // Each emission builds a new list sized to the current row count.
          final List<SportRealtimeSampleEntity> _result = new ArrayList<SportRealtimeSampleEntity>(_cursor.getCount());
          // Every row present at this run is mapped. A session with no rows emits an empty list.
          while (_cursor.moveToNext()) {
            final SportRealtimeSampleEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSportType;
            if (_cursor.isNull(_cursorIndexOfSportType)) {
              _tmpSportType = null;
            } else {
              _tmpSportType = _cursor.getString(_cursorIndexOfSportType);
            }
            final int _tmpSdkSportType;
            _tmpSdkSportType = _cursor.getInt(_cursorIndexOfSdkSportType);
            final long _tmpBucketStartTime;
            _tmpBucketStartTime = _cursor.getLong(_cursorIndexOfBucketStartTime);
            final long _tmpBucketEndTime;
            _tmpBucketEndTime = _cursor.getLong(_cursorIndexOfBucketEndTime);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final Integer _tmpHeartRateAvg;
            if (_cursor.isNull(_cursorIndexOfHeartRateAvg)) {
              _tmpHeartRateAvg = null;
            } else {
              _tmpHeartRateAvg = _cursor.getInt(_cursorIndexOfHeartRateAvg);
            }
            final Integer _tmpHeartRateMin;
            if (_cursor.isNull(_cursorIndexOfHeartRateMin)) {
              _tmpHeartRateMin = null;
            } else {
              _tmpHeartRateMin = _cursor.getInt(_cursorIndexOfHeartRateMin);
            }
            final Integer _tmpHeartRateMax;
            if (_cursor.isNull(_cursorIndexOfHeartRateMax)) {
              _tmpHeartRateMax = null;
            } else {
              _tmpHeartRateMax = _cursor.getInt(_cursorIndexOfHeartRateMax);
            }
            final int _tmpStepDelta;
            _tmpStepDelta = _cursor.getInt(_cursorIndexOfStepDelta);
            final int _tmpCalorieDelta;
            _tmpCalorieDelta = _cursor.getInt(_cursorIndexOfCalorieDelta);
            final int _tmpDistanceDelta;
            _tmpDistanceDelta = _cursor.getInt(_cursorIndexOfDistanceDelta);
            final Integer _tmpRawStepStart;
            if (_cursor.isNull(_cursorIndexOfRawStepStart)) {
              _tmpRawStepStart = null;
            } else {
              _tmpRawStepStart = _cursor.getInt(_cursorIndexOfRawStepStart);
            }
            final Integer _tmpRawStepEnd;
            if (_cursor.isNull(_cursorIndexOfRawStepEnd)) {
              _tmpRawStepEnd = null;
            } else {
              _tmpRawStepEnd = _cursor.getInt(_cursorIndexOfRawStepEnd);
            }
            final Integer _tmpRawCalorieStart;
            if (_cursor.isNull(_cursorIndexOfRawCalorieStart)) {
              _tmpRawCalorieStart = null;
            } else {
              _tmpRawCalorieStart = _cursor.getInt(_cursorIndexOfRawCalorieStart);
            }
            final Integer _tmpRawCalorieEnd;
            if (_cursor.isNull(_cursorIndexOfRawCalorieEnd)) {
              _tmpRawCalorieEnd = null;
            } else {
              _tmpRawCalorieEnd = _cursor.getInt(_cursorIndexOfRawCalorieEnd);
            }
            final Integer _tmpRawDistanceStart;
            if (_cursor.isNull(_cursorIndexOfRawDistanceStart)) {
              _tmpRawDistanceStart = null;
            } else {
              _tmpRawDistanceStart = _cursor.getInt(_cursorIndexOfRawDistanceStart);
            }
            final Integer _tmpRawDistanceEnd;
            if (_cursor.isNull(_cursorIndexOfRawDistanceEnd)) {
              _tmpRawDistanceEnd = null;
            } else {
              _tmpRawDistanceEnd = _cursor.getInt(_cursorIndexOfRawDistanceEnd);
            }
            final Integer _tmpRecordTimeStart;
            if (_cursor.isNull(_cursorIndexOfRecordTimeStart)) {
              _tmpRecordTimeStart = null;
            } else {
              _tmpRecordTimeStart = _cursor.getInt(_cursorIndexOfRecordTimeStart);
            }
            final Integer _tmpRecordTimeEnd;
            if (_cursor.isNull(_cursorIndexOfRecordTimeEnd)) {
              _tmpRecordTimeEnd = null;
            } else {
              _tmpRecordTimeEnd = _cursor.getInt(_cursorIndexOfRecordTimeEnd);
            }
            final Integer _tmpBloodOxygenAvg;
            if (_cursor.isNull(_cursorIndexOfBloodOxygenAvg)) {
              _tmpBloodOxygenAvg = null;
            } else {
              _tmpBloodOxygenAvg = _cursor.getInt(_cursorIndexOfBloodOxygenAvg);
            }
            final Integer _tmpSbpAvg;
            if (_cursor.isNull(_cursorIndexOfSbpAvg)) {
              _tmpSbpAvg = null;
            } else {
              _tmpSbpAvg = _cursor.getInt(_cursorIndexOfSbpAvg);
            }
            final Integer _tmpDbpAvg;
            if (_cursor.isNull(_cursorIndexOfDbpAvg)) {
              _tmpDbpAvg = null;
            } else {
              _tmpDbpAvg = _cursor.getInt(_cursorIndexOfDbpAvg);
            }
            final Integer _tmpRespirationRateAvg;
            if (_cursor.isNull(_cursorIndexOfRespirationRateAvg)) {
              _tmpRespirationRateAvg = null;
            } else {
              _tmpRespirationRateAvg = _cursor.getInt(_cursorIndexOfRespirationRateAvg);
            }
            final Float _tmpTempAvg;
            if (_cursor.isNull(_cursorIndexOfTempAvg)) {
              _tmpTempAvg = null;
            } else {
              _tmpTempAvg = _cursor.getFloat(_cursorIndexOfTempAvg);
            }
            final Integer _tmpPpiAvg;
            if (_cursor.isNull(_cursorIndexOfPpiAvg)) {
              _tmpPpiAvg = null;
            } else {
              _tmpPpiAvg = _cursor.getInt(_cursorIndexOfPpiAvg);
            }
            final Integer _tmpVo2maxAvg;
            if (_cursor.isNull(_cursorIndexOfVo2maxAvg)) {
              _tmpVo2maxAvg = null;
            } else {
              _tmpVo2maxAvg = _cursor.getInt(_cursorIndexOfVo2maxAvg);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            // Items are appended in ascending bucket order, the same order that getBySession
            // returns.
            _item = new SportRealtimeSampleEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpSessionId,_tmpSportType,_tmpSdkSportType,_tmpBucketStartTime,_tmpBucketEndTime,_tmpSampleCount,_tmpHeartRateAvg,_tmpHeartRateMin,_tmpHeartRateMax,_tmpStepDelta,_tmpCalorieDelta,_tmpDistanceDelta,_tmpRawStepStart,_tmpRawStepEnd,_tmpRawCalorieStart,_tmpRawCalorieEnd,_tmpRawDistanceStart,_tmpRawDistanceEnd,_tmpRecordTimeStart,_tmpRecordTimeEnd,_tmpBloodOxygenAvg,_tmpSbpAvg,_tmpDbpAvg,_tmpRespirationRateAvg,_tmpTempAvg,_tmpPpiAvg,_tmpVo2maxAvg,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each emission; the query stays bound for the next run.
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is finalized, because every re-run of
      // the Flow reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Sets uploadStatus to status on each row whose localId is in the list, and completes with the
  // number of rows changed. Ids that match no row are ignored, and an id listed twice still
  // changes its row only once.
  @Override
  public Object markUploadStatuses(final List<String> localIds, final int status,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The SQL is built on every call because the IN list needs one placeholder per id.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE sport_realtime_sample SET uploadStatus = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE localId IN (");
        final int _inputSize = localIds.size();
        // For example, two ids give WHERE localId IN (?,?). The statement then has three slots:
        // status first, then the ids.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled directly on the database rather than through a shared statement, because the
        // text changes with the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Slot 1 carries the new status. The ids start at slot 2.
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        // Ids bind in list order. A null id binds NULL, which matches no row.
        for (String _item : localIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // Compiling and binding finish before the transaction begins, so only the UPDATE itself
        // runs inside it.
        __db.beginTransaction();
        try {
          // The number of changed rows is boxed into the Integer result.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // If the update throws, endTransaction in finally ends the transaction without marking
          // it successful, so the change does not commit.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Moves each sample of the listed sessions from uploadStatus 0 to 2, and completes with how many
  // rows changed. Rows at any other status are left alone.
  @Override
  public Object markBlockedByParentSessionIds(final List<String> sessionIds,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("\n");
        // The new status is a literal in the text, so no slot is used for it.
        _stringBuilder.append("        UPDATE sport_realtime_sample SET uploadStatus = 2");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE sessionId IN (");
        final int _inputSize = sessionIds.size();
        // Three session ids give IN (?,?,?). An id that matches no sample adds nothing to the
        // count.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The added uploadStatus = 0 test means a repeated call changes nothing. Rows already
        // moved to 2 no longer match, and the call completes with 0.
        _stringBuilder.append(") AND uploadStatus = 0");
        _stringBuilder.append("\n");
        _stringBuilder.append("    ");
        final String _sql = _stringBuilder.toString();
        // Compiled per call because the placeholder count depends on the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Session ids bind from slot 1 in list order. A null id binds NULL and matches no sample.
        for (String _item : sessionIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The UPDATE runs in its own transaction, so either all matching rows change or none do.
        __db.beginTransaction();
        try {
          // executeUpdateDelete reports the number of rows moved to 2.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Without setTransactionSuccessful, endTransaction discards the update.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the rows whose localId is in the list in one transaction, and completes with the
  // number deleted. Ids that match no row are skipped without error.
  @Override
  public Object deleteByLocalIds(final List<String> localIds,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The IN list is the only filter, so only the rows named by id are removed.
        _stringBuilder.append("DELETE FROM sport_realtime_sample WHERE localId IN (");
        final int _inputSize = localIds.size();
        // One placeholder is added for each list element; for example, three ids give IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled per call, since the statement text depends on the list length.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Ids bind from slot 1 in list order. A null id deletes nothing.
        for (String _item : localIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The delete is wrapped in a transaction, so all of the listed rows go together or none
        // do.
        __db.beginTransaction();
        try {
          // The Integer result is the number of rows actually removed, which can be smaller than
          // the list size.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // The transaction ends here on success and on failure alike.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reports that this DAO depends on no type converters. The result is an empty, immutable list.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
