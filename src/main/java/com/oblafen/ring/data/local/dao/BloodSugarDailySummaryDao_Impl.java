/*
 * Stores and reads per-day blood sugar summary rows in the SQLite table blood_sugar_daily_summary
 * through Room, implementing the BloodSugarDailySummaryDao contract. Writes (upsert, upsertAll,
 * deleteAll, deleteRange) run as suspending calls, each inside its own transaction, and share the
 * same RoomDatabase. Reads either run once as suspending calls (getByKey, getRange, countPending)
 * or return a Flow (getByUser, observeRange) that runs its query again whenever Room reports a
 * change to the table. Every read turns each cursor row into a BloodSugarDailySummaryEntity
 * through the same 41-column mapping that the insert statement uses, so the column list, bind
 * positions and constructor order must stay in step.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The class keeps no state besides the database handle and three reusable write statements built
 * once in the constructor. Any number of coroutines may call its methods, and Room serialises the
 * writes through its transactions. The suppressed warnings cover the raw generic and deprecated
 * Room calls used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BloodSugarDailySummaryDao_Impl implements BloodSugarDailySummaryDao {
  // Shared by every method: the adapter and the shared statements compile against it, and each
  // query, transaction and flow runs on it. It must be the same database that owns the
  // blood_sugar_daily_summary table, or the queries fail at run time when the table is missing.
  private final RoomDatabase __db;

  // Holds the compiled INSERT OR REPLACE statement and knows how to copy one entity into its 41
  // placeholders. upsert and upsertAll both go through it, so a change to the column set must be
  // made in createQuery and bind together.
  private final EntityInsertionAdapter<BloodSugarDailySummaryEntity> __insertionAdapterOfBloodSugarDailySummaryEntity;

  // Reusable compiled statement for deleteAll. A SharedSQLiteStatement is handed out by acquire
  // and must come back through release, because a second caller waits for or recompiles the
  // statement while it is checked out.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable compiled statement for deleteRange. Its four placeholders are rebound on each call,
  // so the statement carries no values from one call into the next.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRange;

  // Builds the insert adapter and the two delete statements once. None of them touches the
  // database here, since compiling happens lazily the first time each statement is acquired or
  // used.
  public BloodSugarDailySummaryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass supplies the SQL text and the field-to-placeholder binding; the
    // adapter's insert methods compile the statement, call bind for each entity and execute it.
    this.__insertionAdapterOfBloodSugarDailySummaryEntity = new EntityInsertionAdapter<BloodSugarDailySummaryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE means that when the new row clashes with a uniqueness constraint of
        // the table, SQLite deletes the clashing row and inserts the new one. So the whole stored
        // row is overwritten by the entity, createdAt included, and a caller that wants to keep an
        // earlier createdAt must copy it into the entity first. There are 41 columns and 41
        // placeholders, matched by position.
        return "INSERT OR REPLACE INTO `blood_sugar_daily_summary` (`localId`,`userId`,`deviceId`,`dateKey`,`avgMmol`,`maxMmol`,`minMmol`,`count`,`totalCount`,`validCount`,`normalCount`,`highCount`,`lowCount`,`normalRatio`,`highRatio`,`lowRatio`,`expectedCount`,`dataCompleteness`,`validCoverageMinutes`,`maxGapMinutes`,`gapCount`,`maxContinuousHighCount`,`maxContinuousLowCount`,`maxContinuousNormalCount`,`nightLowCount`,`morningHighCount`,`afternoonHighCount`,`eveningHighCount`,`bloodSugarLevel`,`trendType`,`fluctuationLevel`,`primaryReasonCode`,`reasonCodes`,`suggestionCode`,`isFinal`,`algorithmVersion`,`sourceUpdatedAt`,`calculatedAt`,`uploadStatus`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers are 1-based and follow the column list above exactly: position 1 is
      // localId and position 41 is updatedAt. Moving a column in the SQL without moving its bind
      // call stores values in the wrong columns with no error, because SQLite does not check the
      // types.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BloodSugarDailySummaryEntity entity) {
        // Each reference-typed field is checked first because SupportSQLiteStatement.bindString
        // does not accept null; a null field is stored as SQL NULL instead, and the read methods
        // map NULL back to null.
        if (entity.getLocalId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getLocalId());
        }
        // userId is a primitive long, so it is bound directly with no null branch and is always
        // present in the stored row.
        statement.bindLong(2, entity.getUserId());
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeviceId());
        }
        if (entity.getDateKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDateKey());
        }
        // The three glucose values are floats on the entity and are widened to double for
        // bindDouble. The readers narrow them back with getFloat, so a value passes through
        // unchanged, e.g. 5.6f is stored as the double nearest 5.6f and read back as 5.6f.
        statement.bindDouble(5, entity.getAvgMmol());
        statement.bindDouble(6, entity.getMaxMmol());
        statement.bindDouble(7, entity.getMinMmol());
        // The counters through maxContinuousNormalCount and the time-of-day counters are ints
        // widened to long for bindLong; no range check is applied, so a negative count is stored
        // as given.
        statement.bindLong(8, entity.getCount());
        statement.bindLong(9, entity.getTotalCount());
        statement.bindLong(10, entity.getValidCount());
        statement.bindLong(11, entity.getNormalCount());
        statement.bindLong(12, entity.getHighCount());
        statement.bindLong(13, entity.getLowCount());
        // Ratios and dataCompleteness are stored as given. The binding does not recompute or clamp
        // them, so a ratio that disagrees with the counters, such as normalCount 3 of validCount 4
        // but normalRatio 0.5, is kept exactly as the entity holds it.
        statement.bindDouble(14, entity.getNormalRatio());
        statement.bindDouble(15, entity.getHighRatio());
        statement.bindDouble(16, entity.getLowRatio());
        statement.bindLong(17, entity.getExpectedCount());
        statement.bindDouble(18, entity.getDataCompleteness());
        statement.bindLong(19, entity.getValidCoverageMinutes());
        statement.bindLong(20, entity.getMaxGapMinutes());
        statement.bindLong(21, entity.getGapCount());
        statement.bindLong(22, entity.getMaxContinuousHighCount());
        statement.bindLong(23, entity.getMaxContinuousLowCount());
        statement.bindLong(24, entity.getMaxContinuousNormalCount());
        statement.bindLong(25, entity.getNightLowCount());
        statement.bindLong(26, entity.getMorningHighCount());
        statement.bindLong(27, entity.getAfternoonHighCount());
        statement.bindLong(28, entity.getEveningHighCount());
        if (entity.getBloodSugarLevel() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getBloodSugarLevel());
        }
        if (entity.getTrendType() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getTrendType());
        }
        if (entity.getFluctuationLevel() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getFluctuationLevel());
        }
        if (entity.getPrimaryReasonCode() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getPrimaryReasonCode());
        }
        if (entity.getReasonCodes() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getReasonCodes());
        }
        if (entity.getSuggestionCode() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getSuggestionCode());
        }
        // SQLite has no boolean type, so isFinal is stored as integer 1 for true and 0 for false.
        // The readers treat any non-zero value as true.
        final int _tmp = entity.isFinal() ? 1 : 0;
        statement.bindLong(35, _tmp);
        if (entity.getAlgorithmVersion() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getAlgorithmVersion());
        }
        // sourceUpdatedAt is the only nullable numeric field: a null Long becomes SQL NULL, while
        // a present value is unboxed and bound as a long.
        if (entity.getSourceUpdatedAt() == null) {
          statement.bindNull(37);
        } else {
          statement.bindLong(37, entity.getSourceUpdatedAt());
        }
        // The last four columns are primitives and are bound directly; uploadStatus is the column
        // countPending filters on, where the value 0 is the one counted.
        statement.bindLong(38, entity.getCalculatedAt());
        statement.bindLong(39, entity.getUploadStatus());
        statement.bindLong(40, entity.getCreatedAt());
        statement.bindLong(41, entity.getUpdatedAt());
      }
    };
    // Deletes every row in the table with no filter, for all users and devices.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM blood_sugar_daily_summary";
        return _query;
      }
    };
    // The range is half-open: rows with dateKey equal to the start are removed and rows equal to
    // the end are kept. With bounds "a" and "c", keys "a" and "b" are deleted and "c" stays. The
    // keys are compared with SQLite's ordering of the stored values; for text that is character by
    // character, so "10" sorts before "9", and keys only order as intended when they share one
    // fixed width.
    this.__preparedStmtOfDeleteRange = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The leading newline and indentation are only whitespace and do not change how SQLite
        // parses the statement.
        final String _query = "\n"
                + "        DELETE FROM blood_sugar_daily_summary\n"
                + "        WHERE userId = ? AND deviceId = ?\n"
                + "          AND dateKey >= ? AND dateKey < ?\n"
                + "    ";
        return _query;
      }
    };
  }

  // Inserts or replaces one summary row. The Continuation parameter and Object return are how a
  // Kotlin suspend function appears in Java: a Kotlin caller just suspends until the write
  // finishes and gets Unit.
  @Override
  public Object upsert(final BloodSugarDailySummaryEntity summary,
      final Continuation<? super Unit> $completion) {
    // The true flag tells Room the block is run as a transaction, so Room dispatches it off the
    // caller's thread and resumes the coroutine when call returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, mark successful, then end in finally: if insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back, so a failed upsert leaves the table as it was
        // and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBloodSugarDailySummaryEntity.insert(summary);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes a whole list of summaries as one unit. Since all inserts share a single transaction, a
  // failure on any element rolls back the ones already written, and other readers never see a
  // half-written batch.
  @Override
  public Object upsertAll(final List<BloodSugarDailySummaryEntity> summaries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter runs the compiled insert once per element in list order. When two elements
          // clash on a unique key, the later one replaces the earlier one. An empty list executes
          // nothing and commits an empty transaction.
          __insertionAdapterOfBloodSugarDailySummaryEntity.insert(summaries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes all rows. The suspend call completes with Unit; the number of deleted rows is not
  // returned.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released only in the outer
        // finally, so it is returned even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed, which this method discards;
            // deleteRange keeps it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement lets the next deleteAll call reuse the compiled SQL instead of
          // compiling it again.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the rows of one user and device whose dateKey falls in the half-open range and
  // completes with how many rows were removed, e.g. 3 when three days matched and 0 when none did.
  @Override
  public Object deleteRange(final long userId, @Nullable final String deviceId,
      @Nullable final String startDate, @Nullable final String endDate,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Binding happens after acquire and before the transaction starts; placeholder 1 is
        // userId, 2 is deviceId, 3 is the start and 4 is the end, in the order of the WHERE
        // clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRange.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        _argIndex = 2;
        // A null deviceId is bound as SQL NULL. In SQL, a comparison with NULL is never true, so
        // with a null deviceId, startDate or endDate the statement matches no row, deletes nothing
        // and reports 0.
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, deviceId);
        }
        _argIndex = 3;
        if (startDate == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, startDate);
        }
        _argIndex = 4;
        if (endDate == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, endDate);
        }
        try {
          __db.beginTransaction();
          try {
            // The count is boxed into the Integer result; the transaction commits before the value
            // is returned to the coroutine.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally, after endTransaction, so the statement goes back to its
          // pool whether the delete succeeded or not.
          __preparedStmtOfDeleteRange.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up the single row for a user, device and dateKey and completes with it, or with null
  // when no row matches. A null deviceId or dateKey also yields null, since the equality with NULL
  // matches nothing.
  @Override
  public Object getByKey(final long userId, @Nullable final String deviceId,
      @Nullable final String dateKey,
      final Continuation<? super BloodSugarDailySummaryEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM blood_sugar_daily_summary\n"
            + "        WHERE userId = ? AND deviceId = ? AND dateKey = ?\n"
            + "    ";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for three arguments. It must be
    // released exactly once, which the finally block inside call does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 3;
    if (dateKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dateKey);
    }
    // CoroutinesRoom.execute receives this signal and cancels it if the calling coroutine is
    // cancelled while the read is in progress.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read outside a transaction; Room moves the work off the caller's
    // thread and resumes the coroutine with the entity or null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BloodSugarDailySummaryEntity>() {
      @Override
      @Nullable
      public BloodSugarDailySummaryEntity call() throws Exception {
        // The null argument passes no cancellation signal to the query itself; the cursor must be
        // closed in finally to free its window memory.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than once per row.
          // getColumnIndexOrThrow throws if a column is absent, so a schema that lost a column
          // fails here rather than reading the wrong field.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dateKey");
          final int _cursorIndexOfAvgMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "avgMmol");
          final int _cursorIndexOfMaxMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "maxMmol");
          final int _cursorIndexOfMinMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "minMmol");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
          final int _cursorIndexOfValidCount = CursorUtil.getColumnIndexOrThrow(_cursor, "validCount");
          final int _cursorIndexOfNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "normalCount");
          final int _cursorIndexOfHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "highCount");
          final int _cursorIndexOfLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lowCount");
          final int _cursorIndexOfNormalRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "normalRatio");
          final int _cursorIndexOfHighRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "highRatio");
          final int _cursorIndexOfLowRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "lowRatio");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfDataCompleteness = CursorUtil.getColumnIndexOrThrow(_cursor, "dataCompleteness");
          final int _cursorIndexOfValidCoverageMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "validCoverageMinutes");
          final int _cursorIndexOfMaxGapMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxGapMinutes");
          final int _cursorIndexOfGapCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gapCount");
          final int _cursorIndexOfMaxContinuousHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousHighCount");
          final int _cursorIndexOfMaxContinuousLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousLowCount");
          final int _cursorIndexOfMaxContinuousNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousNormalCount");
          final int _cursorIndexOfNightLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "nightLowCount");
          final int _cursorIndexOfMorningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "morningHighCount");
          final int _cursorIndexOfAfternoonHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "afternoonHighCount");
          final int _cursorIndexOfEveningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eveningHighCount");
          final int _cursorIndexOfBloodSugarLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugarLevel");
          final int _cursorIndexOfTrendType = CursorUtil.getColumnIndexOrThrow(_cursor, "trendType");
          final int _cursorIndexOfFluctuationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "fluctuationLevel");
          final int _cursorIndexOfPrimaryReasonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryReasonCode");
          final int _cursorIndexOfReasonCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonCodes");
          final int _cursorIndexOfSuggestionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestionCode");
          final int _cursorIndexOfIsFinal = CursorUtil.getColumnIndexOrThrow(_cursor, "isFinal");
          final int _cursorIndexOfAlgorithmVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithmVersion");
          final int _cursorIndexOfSourceUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAt");
          final int _cursorIndexOfCalculatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "calculatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final BloodSugarDailySummaryEntity _result;
          // moveToFirst returns false on an empty result. If several rows matched, only the first
          // is mapped and the rest are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpLocalId;
            // Text columns are tested with isNull first so that SQL NULL becomes Java null instead
            // of whatever getString returns; localId, deviceId, dateKey and the six code columns
            // all follow this pattern.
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
            final String _tmpDateKey;
            if (_cursor.isNull(_cursorIndexOfDateKey)) {
              _tmpDateKey = null;
            } else {
              _tmpDateKey = _cursor.getString(_cursorIndexOfDateKey);
            }
            // Float and int columns are read with no null test, matching the primitive entity
            // fields they feed; getFloat narrows the stored double back to float.
            final float _tmpAvgMmol;
            _tmpAvgMmol = _cursor.getFloat(_cursorIndexOfAvgMmol);
            final float _tmpMaxMmol;
            _tmpMaxMmol = _cursor.getFloat(_cursorIndexOfMaxMmol);
            final float _tmpMinMmol;
            _tmpMinMmol = _cursor.getFloat(_cursorIndexOfMinMmol);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpTotalCount;
            _tmpTotalCount = _cursor.getInt(_cursorIndexOfTotalCount);
            final int _tmpValidCount;
            _tmpValidCount = _cursor.getInt(_cursorIndexOfValidCount);
            final int _tmpNormalCount;
            _tmpNormalCount = _cursor.getInt(_cursorIndexOfNormalCount);
            final int _tmpHighCount;
            _tmpHighCount = _cursor.getInt(_cursorIndexOfHighCount);
            final int _tmpLowCount;
            _tmpLowCount = _cursor.getInt(_cursorIndexOfLowCount);
            final float _tmpNormalRatio;
            _tmpNormalRatio = _cursor.getFloat(_cursorIndexOfNormalRatio);
            final float _tmpHighRatio;
            _tmpHighRatio = _cursor.getFloat(_cursorIndexOfHighRatio);
            final float _tmpLowRatio;
            _tmpLowRatio = _cursor.getFloat(_cursorIndexOfLowRatio);
            final int _tmpExpectedCount;
            _tmpExpectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            final float _tmpDataCompleteness;
            _tmpDataCompleteness = _cursor.getFloat(_cursorIndexOfDataCompleteness);
            final int _tmpValidCoverageMinutes;
            _tmpValidCoverageMinutes = _cursor.getInt(_cursorIndexOfValidCoverageMinutes);
            final int _tmpMaxGapMinutes;
            _tmpMaxGapMinutes = _cursor.getInt(_cursorIndexOfMaxGapMinutes);
            final int _tmpGapCount;
            _tmpGapCount = _cursor.getInt(_cursorIndexOfGapCount);
            final int _tmpMaxContinuousHighCount;
            _tmpMaxContinuousHighCount = _cursor.getInt(_cursorIndexOfMaxContinuousHighCount);
            final int _tmpMaxContinuousLowCount;
            _tmpMaxContinuousLowCount = _cursor.getInt(_cursorIndexOfMaxContinuousLowCount);
            final int _tmpMaxContinuousNormalCount;
            _tmpMaxContinuousNormalCount = _cursor.getInt(_cursorIndexOfMaxContinuousNormalCount);
            final int _tmpNightLowCount;
            _tmpNightLowCount = _cursor.getInt(_cursorIndexOfNightLowCount);
            final int _tmpMorningHighCount;
            _tmpMorningHighCount = _cursor.getInt(_cursorIndexOfMorningHighCount);
            final int _tmpAfternoonHighCount;
            _tmpAfternoonHighCount = _cursor.getInt(_cursorIndexOfAfternoonHighCount);
            final int _tmpEveningHighCount;
            _tmpEveningHighCount = _cursor.getInt(_cursorIndexOfEveningHighCount);
            final String _tmpBloodSugarLevel;
            if (_cursor.isNull(_cursorIndexOfBloodSugarLevel)) {
              _tmpBloodSugarLevel = null;
            } else {
              _tmpBloodSugarLevel = _cursor.getString(_cursorIndexOfBloodSugarLevel);
            }
            final String _tmpTrendType;
            if (_cursor.isNull(_cursorIndexOfTrendType)) {
              _tmpTrendType = null;
            } else {
              _tmpTrendType = _cursor.getString(_cursorIndexOfTrendType);
            }
            final String _tmpFluctuationLevel;
            if (_cursor.isNull(_cursorIndexOfFluctuationLevel)) {
              _tmpFluctuationLevel = null;
            } else {
              _tmpFluctuationLevel = _cursor.getString(_cursorIndexOfFluctuationLevel);
            }
            final String _tmpPrimaryReasonCode;
            if (_cursor.isNull(_cursorIndexOfPrimaryReasonCode)) {
              _tmpPrimaryReasonCode = null;
            } else {
              _tmpPrimaryReasonCode = _cursor.getString(_cursorIndexOfPrimaryReasonCode);
            }
            final String _tmpReasonCodes;
            if (_cursor.isNull(_cursorIndexOfReasonCodes)) {
              _tmpReasonCodes = null;
            } else {
              _tmpReasonCodes = _cursor.getString(_cursorIndexOfReasonCodes);
            }
            final String _tmpSuggestionCode;
            if (_cursor.isNull(_cursorIndexOfSuggestionCode)) {
              _tmpSuggestionCode = null;
            } else {
              _tmpSuggestionCode = _cursor.getString(_cursorIndexOfSuggestionCode);
            }
            // Reads the stored integer and maps 0 to false and every other value to true, the
            // reverse of the 1/0 binding in the adapter.
            final boolean _tmpIsFinal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFinal);
            _tmpIsFinal = _tmp != 0;
            final String _tmpAlgorithmVersion;
            if (_cursor.isNull(_cursorIndexOfAlgorithmVersion)) {
              _tmpAlgorithmVersion = null;
            } else {
              _tmpAlgorithmVersion = _cursor.getString(_cursorIndexOfAlgorithmVersion);
            }
            // Kept as a boxed Long so that a NULL column survives as null rather than becoming 0.
            final Long _tmpSourceUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfSourceUpdatedAt)) {
              _tmpSourceUpdatedAt = null;
            } else {
              _tmpSourceUpdatedAt = _cursor.getLong(_cursorIndexOfSourceUpdatedAt);
            }
            final long _tmpCalculatedAt;
            _tmpCalculatedAt = _cursor.getLong(_cursorIndexOfCalculatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments are passed in the entity constructor's parameter order, which here matches
            // the column order of the insert; adding a column requires adding its read and its
            // argument at the same place in every read method.
            _result = new BloodSugarDailySummaryEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpDateKey,_tmpAvgMmol,_tmpMaxMmol,_tmpMinMmol,_tmpCount,_tmpTotalCount,_tmpValidCount,_tmpNormalCount,_tmpHighCount,_tmpLowCount,_tmpNormalRatio,_tmpHighRatio,_tmpLowRatio,_tmpExpectedCount,_tmpDataCompleteness,_tmpValidCoverageMinutes,_tmpMaxGapMinutes,_tmpGapCount,_tmpMaxContinuousHighCount,_tmpMaxContinuousLowCount,_tmpMaxContinuousNormalCount,_tmpNightLowCount,_tmpMorningHighCount,_tmpAfternoonHighCount,_tmpEveningHighCount,_tmpBloodSugarLevel,_tmpTrendType,_tmpFluctuationLevel,_tmpPrimaryReasonCode,_tmpReasonCodes,_tmpSuggestionCode,_tmpIsFinal,_tmpAlgorithmVersion,_tmpSourceUpdatedAt,_tmpCalculatedAt,_tmpUploadStatus,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // No matching row gives a null result, which the suspending caller receives as null.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query happen in finally, so neither leaks
          // when a column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of all summaries for one user and device, ordered by dateKey from highest to
  // lowest. Nothing runs until the Flow is collected, and a null deviceId gives a stream of empty
  // lists.
  @Override
  public Flow<List<BloodSugarDailySummaryEntity>> getByUser(final long userId,
      @Nullable final String deviceId) {
    final String _sql = "\n"
            + "        SELECT * FROM blood_sugar_daily_summary\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "        ORDER BY dateKey DESC\n"
            + "    ";
    // The query object is acquired and bound once, when getByUser is called, and is then reused
    // for every re-run of the query during the Flow's life.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // createFlow watches the named table: after each committed change that Room records for
    // blood_sugar_daily_summary, it runs call again and emits the new list, so a collector sees
    // the full list again, not just the changed rows.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"blood_sugar_daily_summary"}, new Callable<List<BloodSugarDailySummaryEntity>>() {
      @Override
      @NonNull
      public List<BloodSugarDailySummaryEntity> call() throws Exception {
        // Each run opens a fresh cursor over the same bound query; the statement itself is not
        // released here, only in finalize.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dateKey");
          final int _cursorIndexOfAvgMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "avgMmol");
          final int _cursorIndexOfMaxMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "maxMmol");
          final int _cursorIndexOfMinMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "minMmol");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
          final int _cursorIndexOfValidCount = CursorUtil.getColumnIndexOrThrow(_cursor, "validCount");
          final int _cursorIndexOfNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "normalCount");
          final int _cursorIndexOfHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "highCount");
          final int _cursorIndexOfLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lowCount");
          final int _cursorIndexOfNormalRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "normalRatio");
          final int _cursorIndexOfHighRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "highRatio");
          final int _cursorIndexOfLowRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "lowRatio");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfDataCompleteness = CursorUtil.getColumnIndexOrThrow(_cursor, "dataCompleteness");
          final int _cursorIndexOfValidCoverageMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "validCoverageMinutes");
          final int _cursorIndexOfMaxGapMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxGapMinutes");
          final int _cursorIndexOfGapCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gapCount");
          final int _cursorIndexOfMaxContinuousHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousHighCount");
          final int _cursorIndexOfMaxContinuousLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousLowCount");
          final int _cursorIndexOfMaxContinuousNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousNormalCount");
          final int _cursorIndexOfNightLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "nightLowCount");
          final int _cursorIndexOfMorningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "morningHighCount");
          final int _cursorIndexOfAfternoonHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "afternoonHighCount");
          final int _cursorIndexOfEveningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eveningHighCount");
          final int _cursorIndexOfBloodSugarLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugarLevel");
          final int _cursorIndexOfTrendType = CursorUtil.getColumnIndexOrThrow(_cursor, "trendType");
          final int _cursorIndexOfFluctuationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "fluctuationLevel");
          final int _cursorIndexOfPrimaryReasonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryReasonCode");
          final int _cursorIndexOfReasonCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonCodes");
          final int _cursorIndexOfSuggestionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestionCode");
          final int _cursorIndexOfIsFinal = CursorUtil.getColumnIndexOrThrow(_cursor, "isFinal");
          final int _cursorIndexOfAlgorithmVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithmVersion");
          final int _cursorIndexOfSourceUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAt");
          final int _cursorIndexOfCalculatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "calculatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is sized from the cursor's row count to avoid resizing while rows are added.
          final List<BloodSugarDailySummaryEntity> _result = new ArrayList<BloodSugarDailySummaryEntity>(_cursor.getCount());
          // A new cursor sits before the first row, so moveToNext both advances and tells when the
          // rows run out; an empty result leaves the loop at once and emits an empty list.
          while (_cursor.moveToNext()) {
            final BloodSugarDailySummaryEntity _item;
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
            final String _tmpDateKey;
            if (_cursor.isNull(_cursorIndexOfDateKey)) {
              _tmpDateKey = null;
            } else {
              _tmpDateKey = _cursor.getString(_cursorIndexOfDateKey);
            }
            final float _tmpAvgMmol;
            _tmpAvgMmol = _cursor.getFloat(_cursorIndexOfAvgMmol);
            final float _tmpMaxMmol;
            _tmpMaxMmol = _cursor.getFloat(_cursorIndexOfMaxMmol);
            final float _tmpMinMmol;
            _tmpMinMmol = _cursor.getFloat(_cursorIndexOfMinMmol);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpTotalCount;
            _tmpTotalCount = _cursor.getInt(_cursorIndexOfTotalCount);
            final int _tmpValidCount;
            _tmpValidCount = _cursor.getInt(_cursorIndexOfValidCount);
            final int _tmpNormalCount;
            _tmpNormalCount = _cursor.getInt(_cursorIndexOfNormalCount);
            final int _tmpHighCount;
            _tmpHighCount = _cursor.getInt(_cursorIndexOfHighCount);
            final int _tmpLowCount;
            _tmpLowCount = _cursor.getInt(_cursorIndexOfLowCount);
            final float _tmpNormalRatio;
            _tmpNormalRatio = _cursor.getFloat(_cursorIndexOfNormalRatio);
            final float _tmpHighRatio;
            _tmpHighRatio = _cursor.getFloat(_cursorIndexOfHighRatio);
            final float _tmpLowRatio;
            _tmpLowRatio = _cursor.getFloat(_cursorIndexOfLowRatio);
            final int _tmpExpectedCount;
            _tmpExpectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            final float _tmpDataCompleteness;
            _tmpDataCompleteness = _cursor.getFloat(_cursorIndexOfDataCompleteness);
            final int _tmpValidCoverageMinutes;
            _tmpValidCoverageMinutes = _cursor.getInt(_cursorIndexOfValidCoverageMinutes);
            final int _tmpMaxGapMinutes;
            _tmpMaxGapMinutes = _cursor.getInt(_cursorIndexOfMaxGapMinutes);
            final int _tmpGapCount;
            _tmpGapCount = _cursor.getInt(_cursorIndexOfGapCount);
            final int _tmpMaxContinuousHighCount;
            _tmpMaxContinuousHighCount = _cursor.getInt(_cursorIndexOfMaxContinuousHighCount);
            final int _tmpMaxContinuousLowCount;
            _tmpMaxContinuousLowCount = _cursor.getInt(_cursorIndexOfMaxContinuousLowCount);
            final int _tmpMaxContinuousNormalCount;
            _tmpMaxContinuousNormalCount = _cursor.getInt(_cursorIndexOfMaxContinuousNormalCount);
            final int _tmpNightLowCount;
            _tmpNightLowCount = _cursor.getInt(_cursorIndexOfNightLowCount);
            final int _tmpMorningHighCount;
            _tmpMorningHighCount = _cursor.getInt(_cursorIndexOfMorningHighCount);
            final int _tmpAfternoonHighCount;
            _tmpAfternoonHighCount = _cursor.getInt(_cursorIndexOfAfternoonHighCount);
            final int _tmpEveningHighCount;
            _tmpEveningHighCount = _cursor.getInt(_cursorIndexOfEveningHighCount);
            final String _tmpBloodSugarLevel;
            if (_cursor.isNull(_cursorIndexOfBloodSugarLevel)) {
              _tmpBloodSugarLevel = null;
            } else {
              _tmpBloodSugarLevel = _cursor.getString(_cursorIndexOfBloodSugarLevel);
            }
            final String _tmpTrendType;
            if (_cursor.isNull(_cursorIndexOfTrendType)) {
              _tmpTrendType = null;
            } else {
              _tmpTrendType = _cursor.getString(_cursorIndexOfTrendType);
            }
            final String _tmpFluctuationLevel;
            if (_cursor.isNull(_cursorIndexOfFluctuationLevel)) {
              _tmpFluctuationLevel = null;
            } else {
              _tmpFluctuationLevel = _cursor.getString(_cursorIndexOfFluctuationLevel);
            }
            final String _tmpPrimaryReasonCode;
            if (_cursor.isNull(_cursorIndexOfPrimaryReasonCode)) {
              _tmpPrimaryReasonCode = null;
            } else {
              _tmpPrimaryReasonCode = _cursor.getString(_cursorIndexOfPrimaryReasonCode);
            }
            final String _tmpReasonCodes;
            if (_cursor.isNull(_cursorIndexOfReasonCodes)) {
              _tmpReasonCodes = null;
            } else {
              _tmpReasonCodes = _cursor.getString(_cursorIndexOfReasonCodes);
            }
            final String _tmpSuggestionCode;
            if (_cursor.isNull(_cursorIndexOfSuggestionCode)) {
              _tmpSuggestionCode = null;
            } else {
              _tmpSuggestionCode = _cursor.getString(_cursorIndexOfSuggestionCode);
            }
            final boolean _tmpIsFinal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFinal);
            _tmpIsFinal = _tmp != 0;
            final String _tmpAlgorithmVersion;
            if (_cursor.isNull(_cursorIndexOfAlgorithmVersion)) {
              _tmpAlgorithmVersion = null;
            } else {
              _tmpAlgorithmVersion = _cursor.getString(_cursorIndexOfAlgorithmVersion);
            }
            final Long _tmpSourceUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfSourceUpdatedAt)) {
              _tmpSourceUpdatedAt = null;
            } else {
              _tmpSourceUpdatedAt = _cursor.getLong(_cursorIndexOfSourceUpdatedAt);
            }
            final long _tmpCalculatedAt;
            _tmpCalculatedAt = _cursor.getLong(_cursorIndexOfCalculatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Each row becomes its own entity, and they are added in the cursor order given by
            // ORDER BY dateKey DESC.
            _item = new BloodSugarDailySummaryEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpDateKey,_tmpAvgMmol,_tmpMaxMmol,_tmpMinMmol,_tmpCount,_tmpTotalCount,_tmpValidCount,_tmpNormalCount,_tmpHighCount,_tmpLowCount,_tmpNormalRatio,_tmpHighRatio,_tmpLowRatio,_tmpExpectedCount,_tmpDataCompleteness,_tmpValidCoverageMinutes,_tmpMaxGapMinutes,_tmpGapCount,_tmpMaxContinuousHighCount,_tmpMaxContinuousLowCount,_tmpMaxContinuousNormalCount,_tmpNightLowCount,_tmpMorningHighCount,_tmpAfternoonHighCount,_tmpEveningHighCount,_tmpBloodSugarLevel,_tmpTrendType,_tmpFluctuationLevel,_tmpPrimaryReasonCode,_tmpReasonCodes,_tmpSuggestionCode,_tmpIsFinal,_tmpAlgorithmVersion,_tmpSourceUpdatedAt,_tmpCalculatedAt,_tmpUploadStatus,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the bound query must survive for the next
          // emission of the Flow.
          _cursor.close();
        }
      }

      // The pooled query is given back only when the garbage collector finalizes this callable,
      // after the Flow and its collectors have become unreachable, at a time the collector
      // chooses.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of one user's and device's summaries with dateKey in the half-open range from
  // startDate up to but not including endDate, in ascending key order. It emits again after each
  // change to the table, including changes to rows outside the range.
  @Override
  public Flow<List<BloodSugarDailySummaryEntity>> observeRange(final long userId,
      @Nullable final String deviceId, @Nullable final String startDate,
      @Nullable final String endDate) {
    // The range test uses the same half-open bounds as deleteRange, so deleting and then observing
    // the same bounds covers the same rows.
    final String _sql = "\n"
            + "        SELECT * FROM blood_sugar_daily_summary\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "          AND dateKey >= ? AND dateKey < ?\n"
            + "        ORDER BY dateKey ASC\n"
            + "    ";
    // Four arguments are bound once here, and a collector cannot change them; a new range needs a
    // new call to observeRange.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 3;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 4;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // Like getByUser, the block is re-run on every invalidation of blood_sugar_daily_summary, and
    // each run yields a fresh, independent list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"blood_sugar_daily_summary"}, new Callable<List<BloodSugarDailySummaryEntity>>() {
      @Override
      @NonNull
      public List<BloodSugarDailySummaryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dateKey");
          final int _cursorIndexOfAvgMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "avgMmol");
          final int _cursorIndexOfMaxMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "maxMmol");
          final int _cursorIndexOfMinMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "minMmol");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
          final int _cursorIndexOfValidCount = CursorUtil.getColumnIndexOrThrow(_cursor, "validCount");
          final int _cursorIndexOfNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "normalCount");
          final int _cursorIndexOfHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "highCount");
          final int _cursorIndexOfLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lowCount");
          final int _cursorIndexOfNormalRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "normalRatio");
          final int _cursorIndexOfHighRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "highRatio");
          final int _cursorIndexOfLowRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "lowRatio");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfDataCompleteness = CursorUtil.getColumnIndexOrThrow(_cursor, "dataCompleteness");
          final int _cursorIndexOfValidCoverageMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "validCoverageMinutes");
          final int _cursorIndexOfMaxGapMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxGapMinutes");
          final int _cursorIndexOfGapCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gapCount");
          final int _cursorIndexOfMaxContinuousHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousHighCount");
          final int _cursorIndexOfMaxContinuousLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousLowCount");
          final int _cursorIndexOfMaxContinuousNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousNormalCount");
          final int _cursorIndexOfNightLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "nightLowCount");
          final int _cursorIndexOfMorningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "morningHighCount");
          final int _cursorIndexOfAfternoonHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "afternoonHighCount");
          final int _cursorIndexOfEveningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eveningHighCount");
          final int _cursorIndexOfBloodSugarLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugarLevel");
          final int _cursorIndexOfTrendType = CursorUtil.getColumnIndexOrThrow(_cursor, "trendType");
          final int _cursorIndexOfFluctuationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "fluctuationLevel");
          final int _cursorIndexOfPrimaryReasonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryReasonCode");
          final int _cursorIndexOfReasonCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonCodes");
          final int _cursorIndexOfSuggestionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestionCode");
          final int _cursorIndexOfIsFinal = CursorUtil.getColumnIndexOrThrow(_cursor, "isFinal");
          final int _cursorIndexOfAlgorithmVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithmVersion");
          final int _cursorIndexOfSourceUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAt");
          final int _cursorIndexOfCalculatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "calculatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // A range with no matching rows, an inverted range where the start is not below the end,
          // or a null bound all give an empty list rather than null.
          final List<BloodSugarDailySummaryEntity> _result = new ArrayList<BloodSugarDailySummaryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BloodSugarDailySummaryEntity _item;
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
            final String _tmpDateKey;
            if (_cursor.isNull(_cursorIndexOfDateKey)) {
              _tmpDateKey = null;
            } else {
              _tmpDateKey = _cursor.getString(_cursorIndexOfDateKey);
            }
            final float _tmpAvgMmol;
            _tmpAvgMmol = _cursor.getFloat(_cursorIndexOfAvgMmol);
            final float _tmpMaxMmol;
            _tmpMaxMmol = _cursor.getFloat(_cursorIndexOfMaxMmol);
            final float _tmpMinMmol;
            _tmpMinMmol = _cursor.getFloat(_cursorIndexOfMinMmol);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpTotalCount;
            _tmpTotalCount = _cursor.getInt(_cursorIndexOfTotalCount);
            final int _tmpValidCount;
            _tmpValidCount = _cursor.getInt(_cursorIndexOfValidCount);
            final int _tmpNormalCount;
            _tmpNormalCount = _cursor.getInt(_cursorIndexOfNormalCount);
            final int _tmpHighCount;
            _tmpHighCount = _cursor.getInt(_cursorIndexOfHighCount);
            final int _tmpLowCount;
            _tmpLowCount = _cursor.getInt(_cursorIndexOfLowCount);
            final float _tmpNormalRatio;
            _tmpNormalRatio = _cursor.getFloat(_cursorIndexOfNormalRatio);
            final float _tmpHighRatio;
            _tmpHighRatio = _cursor.getFloat(_cursorIndexOfHighRatio);
            final float _tmpLowRatio;
            _tmpLowRatio = _cursor.getFloat(_cursorIndexOfLowRatio);
            final int _tmpExpectedCount;
            _tmpExpectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            final float _tmpDataCompleteness;
            _tmpDataCompleteness = _cursor.getFloat(_cursorIndexOfDataCompleteness);
            final int _tmpValidCoverageMinutes;
            _tmpValidCoverageMinutes = _cursor.getInt(_cursorIndexOfValidCoverageMinutes);
            final int _tmpMaxGapMinutes;
            _tmpMaxGapMinutes = _cursor.getInt(_cursorIndexOfMaxGapMinutes);
            final int _tmpGapCount;
            _tmpGapCount = _cursor.getInt(_cursorIndexOfGapCount);
            final int _tmpMaxContinuousHighCount;
            _tmpMaxContinuousHighCount = _cursor.getInt(_cursorIndexOfMaxContinuousHighCount);
            final int _tmpMaxContinuousLowCount;
            _tmpMaxContinuousLowCount = _cursor.getInt(_cursorIndexOfMaxContinuousLowCount);
            final int _tmpMaxContinuousNormalCount;
            _tmpMaxContinuousNormalCount = _cursor.getInt(_cursorIndexOfMaxContinuousNormalCount);
            final int _tmpNightLowCount;
            _tmpNightLowCount = _cursor.getInt(_cursorIndexOfNightLowCount);
            final int _tmpMorningHighCount;
            _tmpMorningHighCount = _cursor.getInt(_cursorIndexOfMorningHighCount);
            final int _tmpAfternoonHighCount;
            _tmpAfternoonHighCount = _cursor.getInt(_cursorIndexOfAfternoonHighCount);
            final int _tmpEveningHighCount;
            _tmpEveningHighCount = _cursor.getInt(_cursorIndexOfEveningHighCount);
            final String _tmpBloodSugarLevel;
            if (_cursor.isNull(_cursorIndexOfBloodSugarLevel)) {
              _tmpBloodSugarLevel = null;
            } else {
              _tmpBloodSugarLevel = _cursor.getString(_cursorIndexOfBloodSugarLevel);
            }
            final String _tmpTrendType;
            if (_cursor.isNull(_cursorIndexOfTrendType)) {
              _tmpTrendType = null;
            } else {
              _tmpTrendType = _cursor.getString(_cursorIndexOfTrendType);
            }
            final String _tmpFluctuationLevel;
            if (_cursor.isNull(_cursorIndexOfFluctuationLevel)) {
              _tmpFluctuationLevel = null;
            } else {
              _tmpFluctuationLevel = _cursor.getString(_cursorIndexOfFluctuationLevel);
            }
            final String _tmpPrimaryReasonCode;
            if (_cursor.isNull(_cursorIndexOfPrimaryReasonCode)) {
              _tmpPrimaryReasonCode = null;
            } else {
              _tmpPrimaryReasonCode = _cursor.getString(_cursorIndexOfPrimaryReasonCode);
            }
            final String _tmpReasonCodes;
            if (_cursor.isNull(_cursorIndexOfReasonCodes)) {
              _tmpReasonCodes = null;
            } else {
              _tmpReasonCodes = _cursor.getString(_cursorIndexOfReasonCodes);
            }
            final String _tmpSuggestionCode;
            if (_cursor.isNull(_cursorIndexOfSuggestionCode)) {
              _tmpSuggestionCode = null;
            } else {
              _tmpSuggestionCode = _cursor.getString(_cursorIndexOfSuggestionCode);
            }
            final boolean _tmpIsFinal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFinal);
            _tmpIsFinal = _tmp != 0;
            final String _tmpAlgorithmVersion;
            if (_cursor.isNull(_cursorIndexOfAlgorithmVersion)) {
              _tmpAlgorithmVersion = null;
            } else {
              _tmpAlgorithmVersion = _cursor.getString(_cursorIndexOfAlgorithmVersion);
            }
            final Long _tmpSourceUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfSourceUpdatedAt)) {
              _tmpSourceUpdatedAt = null;
            } else {
              _tmpSourceUpdatedAt = _cursor.getLong(_cursorIndexOfSourceUpdatedAt);
            }
            final long _tmpCalculatedAt;
            _tmpCalculatedAt = _cursor.getLong(_cursorIndexOfCalculatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new BloodSugarDailySummaryEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpDateKey,_tmpAvgMmol,_tmpMaxMmol,_tmpMinMmol,_tmpCount,_tmpTotalCount,_tmpValidCount,_tmpNormalCount,_tmpHighCount,_tmpLowCount,_tmpNormalRatio,_tmpHighRatio,_tmpLowRatio,_tmpExpectedCount,_tmpDataCompleteness,_tmpValidCoverageMinutes,_tmpMaxGapMinutes,_tmpGapCount,_tmpMaxContinuousHighCount,_tmpMaxContinuousLowCount,_tmpMaxContinuousNormalCount,_tmpNightLowCount,_tmpMorningHighCount,_tmpAfternoonHighCount,_tmpEveningHighCount,_tmpBloodSugarLevel,_tmpTrendType,_tmpFluctuationLevel,_tmpPrimaryReasonCode,_tmpReasonCodes,_tmpSuggestionCode,_tmpIsFinal,_tmpAlgorithmVersion,_tmpSourceUpdatedAt,_tmpCalculatedAt,_tmpUploadStatus,_tmpCreatedAt,_tmpUpdatedAt);
            // Items come out in ascending dateKey order because of the ORDER BY clause; the loop
            // itself does no sorting.
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each emission while the statement stays bound for the next
          // one.
          _cursor.close();
        }
      }

      // Same late release as in getByUser: the statement stays bound as long as the callable is
      // reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot version of observeRange: it runs the same half-open, ascending range query once and
  // completes with the list, without watching for later changes.
  @Override
  public Object getRange(final long userId, @Nullable final String deviceId,
      @Nullable final String startDate, @Nullable final String endDate,
      final Continuation<? super List<BloodSugarDailySummaryEntity>> $completion) {
    // The SQL text is identical to observeRange, so both methods select exactly the same rows for
    // the same arguments.
    final String _sql = "\n"
            + "        SELECT * FROM blood_sugar_daily_summary\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "          AND dateKey >= ? AND dateKey < ?\n"
            + "        ORDER BY dateKey ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 3;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 4;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // As in getByKey, the signal lets cancellation of the caller reach the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BloodSugarDailySummaryEntity>>() {
      @Override
      @NonNull
      public List<BloodSugarDailySummaryEntity> call() throws Exception {
        // This read runs once, so the statement is released together with the cursor in the
        // finally below, unlike the Flow variants.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dateKey");
          final int _cursorIndexOfAvgMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "avgMmol");
          final int _cursorIndexOfMaxMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "maxMmol");
          final int _cursorIndexOfMinMmol = CursorUtil.getColumnIndexOrThrow(_cursor, "minMmol");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
          final int _cursorIndexOfValidCount = CursorUtil.getColumnIndexOrThrow(_cursor, "validCount");
          final int _cursorIndexOfNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "normalCount");
          final int _cursorIndexOfHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "highCount");
          final int _cursorIndexOfLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lowCount");
          final int _cursorIndexOfNormalRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "normalRatio");
          final int _cursorIndexOfHighRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "highRatio");
          final int _cursorIndexOfLowRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "lowRatio");
          final int _cursorIndexOfExpectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedCount");
          final int _cursorIndexOfDataCompleteness = CursorUtil.getColumnIndexOrThrow(_cursor, "dataCompleteness");
          final int _cursorIndexOfValidCoverageMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "validCoverageMinutes");
          final int _cursorIndexOfMaxGapMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxGapMinutes");
          final int _cursorIndexOfGapCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gapCount");
          final int _cursorIndexOfMaxContinuousHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousHighCount");
          final int _cursorIndexOfMaxContinuousLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousLowCount");
          final int _cursorIndexOfMaxContinuousNormalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "maxContinuousNormalCount");
          final int _cursorIndexOfNightLowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "nightLowCount");
          final int _cursorIndexOfMorningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "morningHighCount");
          final int _cursorIndexOfAfternoonHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "afternoonHighCount");
          final int _cursorIndexOfEveningHighCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eveningHighCount");
          final int _cursorIndexOfBloodSugarLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugarLevel");
          final int _cursorIndexOfTrendType = CursorUtil.getColumnIndexOrThrow(_cursor, "trendType");
          final int _cursorIndexOfFluctuationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "fluctuationLevel");
          final int _cursorIndexOfPrimaryReasonCode = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryReasonCode");
          final int _cursorIndexOfReasonCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonCodes");
          final int _cursorIndexOfSuggestionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestionCode");
          final int _cursorIndexOfIsFinal = CursorUtil.getColumnIndexOrThrow(_cursor, "isFinal");
          final int _cursorIndexOfAlgorithmVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "algorithmVersion");
          final int _cursorIndexOfSourceUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUpdatedAt");
          final int _cursorIndexOfCalculatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "calculatedAt");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is returned even when empty; the suspending result is never null.
          final List<BloodSugarDailySummaryEntity> _result = new ArrayList<BloodSugarDailySummaryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BloodSugarDailySummaryEntity _item;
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
            final String _tmpDateKey;
            if (_cursor.isNull(_cursorIndexOfDateKey)) {
              _tmpDateKey = null;
            } else {
              _tmpDateKey = _cursor.getString(_cursorIndexOfDateKey);
            }
            final float _tmpAvgMmol;
            _tmpAvgMmol = _cursor.getFloat(_cursorIndexOfAvgMmol);
            final float _tmpMaxMmol;
            _tmpMaxMmol = _cursor.getFloat(_cursorIndexOfMaxMmol);
            final float _tmpMinMmol;
            _tmpMinMmol = _cursor.getFloat(_cursorIndexOfMinMmol);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpTotalCount;
            _tmpTotalCount = _cursor.getInt(_cursorIndexOfTotalCount);
            final int _tmpValidCount;
            _tmpValidCount = _cursor.getInt(_cursorIndexOfValidCount);
            final int _tmpNormalCount;
            _tmpNormalCount = _cursor.getInt(_cursorIndexOfNormalCount);
            final int _tmpHighCount;
            _tmpHighCount = _cursor.getInt(_cursorIndexOfHighCount);
            final int _tmpLowCount;
            _tmpLowCount = _cursor.getInt(_cursorIndexOfLowCount);
            final float _tmpNormalRatio;
            _tmpNormalRatio = _cursor.getFloat(_cursorIndexOfNormalRatio);
            final float _tmpHighRatio;
            _tmpHighRatio = _cursor.getFloat(_cursorIndexOfHighRatio);
            final float _tmpLowRatio;
            _tmpLowRatio = _cursor.getFloat(_cursorIndexOfLowRatio);
            final int _tmpExpectedCount;
            _tmpExpectedCount = _cursor.getInt(_cursorIndexOfExpectedCount);
            final float _tmpDataCompleteness;
            _tmpDataCompleteness = _cursor.getFloat(_cursorIndexOfDataCompleteness);
            final int _tmpValidCoverageMinutes;
            _tmpValidCoverageMinutes = _cursor.getInt(_cursorIndexOfValidCoverageMinutes);
            final int _tmpMaxGapMinutes;
            _tmpMaxGapMinutes = _cursor.getInt(_cursorIndexOfMaxGapMinutes);
            final int _tmpGapCount;
            _tmpGapCount = _cursor.getInt(_cursorIndexOfGapCount);
            final int _tmpMaxContinuousHighCount;
            _tmpMaxContinuousHighCount = _cursor.getInt(_cursorIndexOfMaxContinuousHighCount);
            final int _tmpMaxContinuousLowCount;
            _tmpMaxContinuousLowCount = _cursor.getInt(_cursorIndexOfMaxContinuousLowCount);
            final int _tmpMaxContinuousNormalCount;
            _tmpMaxContinuousNormalCount = _cursor.getInt(_cursorIndexOfMaxContinuousNormalCount);
            final int _tmpNightLowCount;
            _tmpNightLowCount = _cursor.getInt(_cursorIndexOfNightLowCount);
            final int _tmpMorningHighCount;
            _tmpMorningHighCount = _cursor.getInt(_cursorIndexOfMorningHighCount);
            final int _tmpAfternoonHighCount;
            _tmpAfternoonHighCount = _cursor.getInt(_cursorIndexOfAfternoonHighCount);
            final int _tmpEveningHighCount;
            _tmpEveningHighCount = _cursor.getInt(_cursorIndexOfEveningHighCount);
            final String _tmpBloodSugarLevel;
            if (_cursor.isNull(_cursorIndexOfBloodSugarLevel)) {
              _tmpBloodSugarLevel = null;
            } else {
              _tmpBloodSugarLevel = _cursor.getString(_cursorIndexOfBloodSugarLevel);
            }
            final String _tmpTrendType;
            if (_cursor.isNull(_cursorIndexOfTrendType)) {
              _tmpTrendType = null;
            } else {
              _tmpTrendType = _cursor.getString(_cursorIndexOfTrendType);
            }
            final String _tmpFluctuationLevel;
            if (_cursor.isNull(_cursorIndexOfFluctuationLevel)) {
              _tmpFluctuationLevel = null;
            } else {
              _tmpFluctuationLevel = _cursor.getString(_cursorIndexOfFluctuationLevel);
            }
            final String _tmpPrimaryReasonCode;
            if (_cursor.isNull(_cursorIndexOfPrimaryReasonCode)) {
              _tmpPrimaryReasonCode = null;
            } else {
              _tmpPrimaryReasonCode = _cursor.getString(_cursorIndexOfPrimaryReasonCode);
            }
            final String _tmpReasonCodes;
            if (_cursor.isNull(_cursorIndexOfReasonCodes)) {
              _tmpReasonCodes = null;
            } else {
              _tmpReasonCodes = _cursor.getString(_cursorIndexOfReasonCodes);
            }
            final String _tmpSuggestionCode;
            if (_cursor.isNull(_cursorIndexOfSuggestionCode)) {
              _tmpSuggestionCode = null;
            } else {
              _tmpSuggestionCode = _cursor.getString(_cursorIndexOfSuggestionCode);
            }
            final boolean _tmpIsFinal;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFinal);
            _tmpIsFinal = _tmp != 0;
            final String _tmpAlgorithmVersion;
            if (_cursor.isNull(_cursorIndexOfAlgorithmVersion)) {
              _tmpAlgorithmVersion = null;
            } else {
              _tmpAlgorithmVersion = _cursor.getString(_cursorIndexOfAlgorithmVersion);
            }
            final Long _tmpSourceUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfSourceUpdatedAt)) {
              _tmpSourceUpdatedAt = null;
            } else {
              _tmpSourceUpdatedAt = _cursor.getLong(_cursorIndexOfSourceUpdatedAt);
            }
            final long _tmpCalculatedAt;
            _tmpCalculatedAt = _cursor.getLong(_cursorIndexOfCalculatedAt);
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Same constructor order as the other readers; the four mapping blocks must be changed
            // together when the entity changes.
            _item = new BloodSugarDailySummaryEntity(_tmpLocalId,_tmpUserId,_tmpDeviceId,_tmpDateKey,_tmpAvgMmol,_tmpMaxMmol,_tmpMinMmol,_tmpCount,_tmpTotalCount,_tmpValidCount,_tmpNormalCount,_tmpHighCount,_tmpLowCount,_tmpNormalRatio,_tmpHighRatio,_tmpLowRatio,_tmpExpectedCount,_tmpDataCompleteness,_tmpValidCoverageMinutes,_tmpMaxGapMinutes,_tmpGapCount,_tmpMaxContinuousHighCount,_tmpMaxContinuousLowCount,_tmpMaxContinuousNormalCount,_tmpNightLowCount,_tmpMorningHighCount,_tmpAfternoonHighCount,_tmpEveningHighCount,_tmpBloodSugarLevel,_tmpTrendType,_tmpFluctuationLevel,_tmpPrimaryReasonCode,_tmpReasonCodes,_tmpSuggestionCode,_tmpIsFinal,_tmpAlgorithmVersion,_tmpSourceUpdatedAt,_tmpCalculatedAt,_tmpUploadStatus,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing right after closing the cursor returns the pooled query once the single read
          // is done.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the number of rows whose uploadStatus is 0, across all users and devices.
  @Override
  public Object countPending(final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row holding a non-null integer, so for this query the
    // result is the count itself, 0 when no row has uploadStatus 0.
    final String _sql = "SELECT COUNT(*) FROM blood_sugar_daily_summary WHERE uploadStatus = 0";
    // The query has no placeholders, so the pooled query object is acquired with an argument count
    // of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count is in column 0 of the single result row.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The null test keeps the result shape shared with nullable Integer reads, and the
            // boxed Integer lets the suspending caller receive null in that branch.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converter classes this DAO needs. It returns an empty list because every
  // column maps directly to a primitive, a String or a Long, so no converter is involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
