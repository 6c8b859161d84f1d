/*
 * Stores and reads ECG measurement rows in the SQLite table ecg_record through Room, turning each
 * 38-column row into an EcgRecordEntity and back. Every instance method runs against the one
 * RoomDatabase given to the constructor. Writes use an insertion adapter and three shared
 * statements built there. Each read binds a pooled query and maps its cursor inside a Callable.
 * Suspend methods pass that Callable to CoroutinesRoom.execute, and observeRange wraps it in a
 * Flow that runs again after each change to the table. The upload and AI status integers written
 * here decide which rows the pending queries and counts return.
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

import com.oblafen.ring.data.local.entity.EcgRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * An instance holds only the database and four statement helpers, all created once in the
 * constructor and reused by every call. Nothing else is cached between calls. Every read therefore
 * reflects the table as it stands when its query runs, and a write is visible to the next read
 * once its transaction commits.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EcgRecordDao_Impl implements EcgRecordDao {
  // Every statement and query in this class runs against this database. It also supplies the
  // transactions opened by the four write methods and the table invalidation tracking that makes
  // the observeRange Flow re-query.
  private final RoomDatabase __db;

  // Reusable INSERT OR REPLACE writer for whole entities. Within this class only upsert calls it,
  // and it binds all 38 columns on each call, so a partial entity cannot be written through it.
  private final EntityInsertionAdapter<EcgRecordEntity> __insertionAdapterOfEcgRecordEntity;

  // Shared UPDATE for updateCloudUploadState. The statement is compiled from its text the first
  // time acquire is called, not at construction. Each call hands it back with release so the next
  // call can reuse the compiled form.
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudUploadState;

  // Kept apart from the cloud statement because the two query texts differ. Each
  // SharedSQLiteStatement caches one compiled statement for its own text only, so the two helpers
  // never share a compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadStatus;

  // The delete text has no placeholders, so a call only needs to acquire, execute and release it,
  // with nothing to bind in between.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only wires the helpers to the given database and runs no SQL. Each query text is compiled on
  // the first acquire of its helper, so constructing the DAO does not touch the ecg_record table.
  public EcgRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter pairs the fixed INSERT text below with the bind callback. Its insert call
    // acquires the statement, runs bind for the one entity, executes the statement and releases it
    // again.
    this.__insertionAdapterOfEcgRecordEntity = new EntityInsertionAdapter<EcgRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes upsert replace rather than fail when the new row clashes with a
        // primary key or unique constraint: SQLite deletes the clashing row and inserts this one,
        // so nothing from the old row survives. The column list and its 38 placeholders must stay
        // in the same order as the bind positions below and as the 38 constructor arguments used
        // by every read.
        return "INSERT OR REPLACE INTO `ecg_record` (`localId`,`clientRecordId`,`userId`,`deviceId`,`startedAt`,`stoppedAt`,`durationSeconds`,`heartRate`,`systolic`,`diastolic`,`hrv`,`aiHeartRate`,`aiHrv`,`diagnoseType`,`isAfib`,`diagnosisTitle`,`diagnosisDetail`,`heavyLoad`,`pressureIndex`,`hrvNorm`,`bodyIndex`,`sympatheticParasympathetic`,`respiratoryRate`,`healthNormFlag`,`filteredSampleCount`,`displaySampleCount`,`waveformJsonPath`,`chartImagePath`,`uploadStatus`,`aiStatus`,`imageUploadStatus`,`serverRecordId`,`serverAiReportId`,`aiUpdatedAt`,`source`,`measureMode`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Runs once per inserted entity, writing each field into its numbered placeholder, starting
      // at 1. A position out of step with the column list raises no error when the value types are
      // compatible. Instead it stores the value in the neighbouring column, so the list, these
      // positions and the readers must change together.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EcgRecordEntity entity) {
        // Each nullable String or boxed number is checked before binding. A null goes in as SQL
        // NULL, whereas passing a null String to bindString would fail and unboxing a null Long or
        // Integer for bindLong would throw NullPointerException.
        if (entity.getLocalId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getLocalId());
        }
        if (entity.getClientRecordId() == null) {
          statement.bindNull(2);
        } else {
          // clientRecordId may be stored as NULL. getByClientRecordId can never return such a row,
          // because its equality test with a NULL column is never true.
          statement.bindString(2, entity.getClientRecordId());
        }
        // userId comes from a primitive getter, so it is bound with no null test. The readers
        // likewise fetch it with getLong and never check isNull. startedAt, durationSeconds, the
        // sample counts, the status integers, measureMode, createdAt and updatedAt follow the same
        // pattern below.
        statement.bindLong(3, entity.getUserId());
        if (entity.getDeviceId() == null) {
          statement.bindNull(4);
        } else {
          // A row stored with a NULL deviceId is kept in the table. However, getRecent,
          // observeRange and getRange never return it, because their device filters use = and that
          // comparison cannot be true against NULL.
          statement.bindString(4, entity.getDeviceId());
        }
        statement.bindLong(5, entity.getStartedAt());
        // stoppedAt is boxed, so a record without a stop time is stored with NULL rather than 0.
        // The readers map that NULL back to a null Long, which keeps "no stop time" distinct from
        // a stop at time 0.
        if (entity.getStoppedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getStoppedAt());
        }
        statement.bindLong(7, entity.getDurationSeconds());
        // Integer values widen to long for bindLong, and the readers narrow them back with getInt.
        // The round trip is exact for any value that fitted in an Integer: a heart rate of 72 is
        // stored and read as 72.
        if (entity.getHeartRate() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getHeartRate());
        }
        if (entity.getSystolic() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSystolic());
        }
        if (entity.getDiastolic() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDiastolic());
        }
        if (entity.getHrv() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getHrv());
        }
        if (entity.getAiHeartRate() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getAiHeartRate());
        }
        if (entity.getAiHrv() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getAiHrv());
        }
        if (entity.getDiagnoseType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getDiagnoseType());
        }
        // The Boolean is turned into 1 for true, 0 for false, or left as null when unset. The null
        // then becomes SQL NULL below, so all three states are stored and the column never needs a
        // converter.
        final Integer _tmp;
        if (entity.isAfib() == null) {
          _tmp = null;
        } else {
          _tmp = entity.isAfib() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp);
        }
        if (entity.getDiagnosisTitle() == null) {
          statement.bindNull(16);
        } else {
          // diagnosisTitle and diagnosisDetail are stored as given. This code applies no trimming
          // or length limit, so whatever text the entity holds is what a later read returns.
          statement.bindString(16, entity.getDiagnosisTitle());
        }
        if (entity.getDiagnosisDetail() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDiagnosisDetail());
        }
        // Float values widen to double for bindDouble and come back through getFloat. For example,
        // 0.1f is stored as the double 0.100000001490116… and getFloat narrows that back to
        // exactly 0.1f, so a Float written here survives the round trip unchanged.
        if (entity.getHeavyLoad() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getHeavyLoad());
        }
        if (entity.getPressureIndex() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getPressureIndex());
        }
        if (entity.getHrvNorm() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getHrvNorm());
        }
        if (entity.getBodyIndex() == null) {
          statement.bindNull(21);
        } else {
          statement.bindDouble(21, entity.getBodyIndex());
        }
        if (entity.getSympatheticParasympathetic() == null) {
          statement.bindNull(22);
        } else {
          statement.bindDouble(22, entity.getSympatheticParasympathetic());
        }
        if (entity.getRespiratoryRate() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getRespiratoryRate());
        }
        if (entity.getHealthNormFlag() == null) {
          statement.bindNull(24);
        } else {
          // healthNormFlag is a nullable Integer rather than a Boolean. Any integer written here
          // is kept as is, not collapsed to 0 or 1 the way isAfib is.
          statement.bindLong(24, entity.getHealthNormFlag());
        }
        // Both sample counts are primitive ints, so every row gets a number in these columns, and
        // a count of zero is stored as 0, never NULL.
        statement.bindLong(25, entity.getFilteredSampleCount());
        statement.bindLong(26, entity.getDisplaySampleCount());
        if (entity.getWaveformJsonPath() == null) {
          statement.bindNull(27);
        } else {
          // Only the file path strings for the waveform and the chart are kept in the row. This
          // code does not create, read or check the files they name, so the stored row is the same
          // whether or not the file exists.
          statement.bindString(27, entity.getWaveformJsonPath());
        }
        if (entity.getChartImagePath() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getChartImagePath());
        }
        // uploadStatus, aiStatus and imageUploadStatus are written as numbers on every insert. The
        // pending queries compare them with literal integers, so the values written here decide
        // which pending list and count a new row appears in.
        statement.bindLong(29, entity.getUploadStatus());
        statement.bindLong(30, entity.getAiStatus());
        statement.bindLong(31, entity.getImageUploadStatus());
        // Both server ids may be inserted as NULL. updateCloudUploadState can later overwrite
        // them, while updateUploadStatus never touches either column.
        if (entity.getServerRecordId() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getServerRecordId());
        }
        if (entity.getServerAiReportId() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getServerAiReportId());
        }
        if (entity.getAiUpdatedAt() == null) {
          statement.bindNull(34);
        } else {
          // aiUpdatedAt is nullable, unlike updatedAt, so a row can carry no AI timestamp at all.
          // Within this class only upsert changes it, because neither update statement sets it.
          statement.bindLong(34, entity.getAiUpdatedAt());
        }
        if (entity.getSource() == null) {
          statement.bindNull(35);
        } else {
          // source is free text, bound as TEXT or NULL. No query in this class filters or sorts on
          // it.
          statement.bindString(35, entity.getSource());
        }
        // measureMode, createdAt and updatedAt fill positions 36 to 38. upsert stores updatedAt
        // exactly as the entity carries it and produces no timestamp of its own.
        statement.bindLong(36, entity.getMeasureMode());
        statement.bindLong(37, entity.getCreatedAt());
        statement.bindLong(38, entity.getUpdatedAt());
      }
    };
    // Shared UPDATE for updateCloudUploadState. The newlines and indentation around the text are
    // whitespace that SQLite ignores, so they do not affect how the statement runs.
    this.__preparedStmtOfUpdateCloudUploadState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders are numbered by order of appearance. Positions 1 to 5 fill the SET list and
        // position 6 is the localId in WHERE, which is why the caller binds localId last.
        final String _query = "\n"
                + "        UPDATE ecg_record\n"
                + "        SET uploadStatus = ?,\n"
                + "            imageUploadStatus = ?,\n"
                + "            serverRecordId = ?,\n"
                + "            serverAiReportId = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE localId = ?\n"
                + "    ";
        return _query;
      }
    };
    // Same shape as the cloud update, but with four placeholders: three SET values, then localId
    // at position 4.
    this.__preparedStmtOfUpdateUploadStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE ecg_record\n"
                + "        SET uploadStatus = ?,\n"
                + "            imageUploadStatus = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE localId = ?\n"
                + "    ";
        return _query;
      }
    };
    // Deletes every row in ecg_record. There is no WHERE clause, so rows for all users and devices
    // go at once.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM ecg_record";
        return _query;
      }
    };
  }

  // Suspends until the insert has committed. The Object result is either Unit or Kotlin's
  // suspension marker, as for any suspend function called from Java. With true, execute runs the
  // Callable on Room's transaction dispatcher, or directly when the caller is already inside a
  // transaction. The explicit begin and end below make the single insert atomic in either case.
  @Override
  public Object upsert(final EcgRecordEntity record, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order beginTransaction, insert, setTransactionSuccessful, endTransaction matters. If
        // insert throws, the success flag is never set and endTransaction in finally rolls back,
        // leaving the table as it was before the call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEcgRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the only value a Kotlin Unit return can hold, so returning it
          // completes the suspend call with no data.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the upload status, the image upload status, both server ids and updatedAt on the
  // row whose localId matches. Columns outside the SET list keep their values. Passing null for a
  // server id writes NULL and clears any id stored earlier. A localId that matches no row changes
  // nothing and raises no error.
  @Override
  public Object updateCloudUploadState(final String localId, final int uploadStatus,
      final int imageUploadStatus, final String serverRecordId, final String serverAiReportId,
      final long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement when it is free, or builds a fresh one
        // when another call holds it, so two overlapping updates never share bindings. The outer
        // finally returns the statement with release even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudUploadState.acquire();
        // Binding happens inside the Callable, after acquire and on the executor thread. The
        // values captured from the method parameters are therefore applied only when the update
        // actually runs, never earlier on the caller's thread.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uploadStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, imageUploadStatus);
        _argIndex = 3;
        if (serverRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverRecordId);
        }
        _argIndex = 4;
        if (serverAiReportId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverAiReportId);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // A null localId is bound as NULL. Because localId = NULL is never true in SQL, such a
        // call matches no row and leaves the table unchanged.
        if (localId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, localId);
        }
        // The nesting orders the cleanup: the inner finally ends the transaction, committing or
        // rolling back, before the outer finally releases the statement. The statement is
        // therefore never handed to another caller while its update is still open.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateCloudUploadState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets only the two status integers and updatedAt for one localId, leaving serverRecordId and
  // serverAiReportId as they are, so it cannot clear ids stored by an earlier cloud update. Like
  // the other writes, it runs its own transaction on the transaction dispatcher and suspends until
  // that ends.
  @Override
  public Object updateUploadStatus(final String localId, final int uploadStatus,
      final int imageUploadStatus, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This statement comes from its own helper, so it never waits on, or takes, the compiled
        // statement held by an in-flight updateCloudUploadState.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadStatus.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uploadStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, imageUploadStatus);
        _argIndex = 3;
        // updatedAt is written exactly as passed. Nothing compares it with the stored value, so
        // the row ends up holding whatever timestamp the last update supplied.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        if (localId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, localId);
        }
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows changed, and that count is dropped here. A
            // call whose localId matches nothing therefore completes exactly like one that
            // matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateUploadStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties ecg_record for every user and device in one transaction. An already empty table is not
  // an error. A Flow from observeRange that is being collected queries again after the commit and
  // emits an empty list.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The delete binds nothing, so repeated calls reuse one compiled statement. Releasing it
        // in the outer finally frees it for the next call even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded: clearing 40 rows and clearing none both
            // complete with Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one row by localId and maps it to an entity, or yields null when nothing matches. The
  // query is bound on the calling thread. execute then runs the Callable on Room's query
  // dispatcher with inTransaction false, so this read opens no transaction of its own.
  @Override
  public Object getById(final String localId,
      final Continuation<? super EcgRecordEntity> $completion) {
    // LIMIT 1 stops at the first match. With no ORDER BY, if several rows shared a localId, the
    // row returned would be whichever one SQLite reached first.
    final String _sql = "SELECT * FROM ecg_record WHERE localId = ? LIMIT 1";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument. It must be
    // released exactly once, which the finally inside the Callable does after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null localId binds NULL. Since localId = NULL matches nothing, getById(null) resolves to
    // null instead of throwing.
    if (localId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localId);
    }
    // The signal is handed to execute, which cancels it if the calling coroutine is cancelled
    // while the read is still pending.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EcgRecordEntity>() {
      @Override
      @Nullable
      public EcgRecordEntity call() throws Exception {
        // With false, DBUtil.query does not copy the cursor into memory. The cursor stays open on
        // the database until the finally closes it, so every column read must happen inside this
        // try block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than assumed from the
          // SELECT * order. getColumnIndexOrThrow throws IllegalArgumentException when a name is
          // absent, for example after a column is renamed in the table.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final EcgRecordEntity _result;
          // On an empty result moveToFirst returns false, which takes the else branch and yields
          // null. Otherwise only the first row is mapped, in line with the LIMIT 1.
          if (_cursor.moveToFirst()) {
            final String _tmpLocalId;
            // Each nullable column is tested with isNull before it is read, because getInt and
            // getLong return primitives and could not report an absent value. The test keeps a
            // NULL number as null instead of 0.
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            // getLong returns the full 64-bit value, so a value beyond the int range, such as
            // 5000000000, comes back unchanged. The int columns further down use getInt, which
            // keeps only 32 bits.
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            // The flag is read in two steps, first into a nullable Integer and then into a
            // Boolean. NULL stays null, 0 becomes false, and any other stored integer, for example
            // 1 or 2, becomes true.
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            // heavyLoad through sympatheticParasympathetic are read into Float fields. A REAL
            // written with more precision than a float holds, such as the double 0.1 stored by
            // other SQL, reads back rounded to the nearest float.
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The 38 arguments follow the table's column order. The call is positional, so
            // reordering the entity's constructor parameters without updating this line would
            // place values in the wrong fields wherever the types agree.
            _result = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool. Both steps sit in
          // finally, so an exception while mapping still frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same lookup and mapping as getById, keyed on clientRecordId instead of localId. A null
  // argument or no match resolves to null.
  @Override
  public Object getByClientRecordId(final String clientRecordId,
      final Continuation<? super EcgRecordEntity> $completion) {
    // Without ORDER BY, SQLite decides which row comes back when several share a clientRecordId.
    // The query also does not filter by user or device, so the match may belong to any user.
    final String _sql = "SELECT * FROM ecg_record WHERE clientRecordId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientRecordId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientRecordId);
    }
    // A new signal is created on every call, so cancelling one lookup has no effect on any other
    // query in flight.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EcgRecordEntity>() {
      @Override
      @Nullable
      public EcgRecordEntity call() throws Exception {
        // The cursor is opened inside the Callable, so it lives on the query dispatcher's thread
        // and never reaches the caller. Only the mapped entity, or null, leaves this method.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final EcgRecordEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            // clientRecordId is read back from the row rather than copied from the argument, so
            // the entity reflects exactly what is stored.
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The entity is built only after every column has been read. A failure on any column
            // therefore leaves _result unassigned, and the exception propagates through execute to
            // the suspended caller.
            _result = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Returns up to limit rows for one user and device, newest startedAt first. Arguments are bound
  // on the caller's thread, and the Callable then reads every matching row into a list on the
  // query dispatcher.
  @Override
  public Object getRecent(final long userId, final String deviceId, final int limit,
      final Continuation<? super List<EcgRecordEntity>> $completion) {
    // Ordering by startedAt DESC before LIMIT keeps the newest rows. With startedAt values 10, 30
    // and 20 and a limit of 2, the result is the rows at 30 and 20, in that order. Rows with equal
    // startedAt have no tie-breaker, so their relative order is not fixed.
    final String _sql = "\n"
            + "        SELECT * FROM ecg_record\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "        ORDER BY startedAt DESC\n"
            + "        LIMIT ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    // A null deviceId argument binds NULL. deviceId = NULL is never true, so the call returns an
    // empty list.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 3;
    // limit widens to long for the LIMIT placeholder. A limit of 0 returns no rows, and SQLite
    // treats a negative LIMIT as no upper bound, so -1 returns every matching row.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // getCount steps the query through to learn the row total, which then presizes the list.
          // For example, 20 matching rows give a capacity of 20 and no regrowth while filling it.
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          // The cursor starts before the first row, so the first moveToNext lands on row 0 and the
          // loop ends after the last row. An empty result skips the body and returns an empty
          // list, not null.
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            // deviceId is read back even though the query already filtered on it, because each
            // entity is built from the row's own columns alone.
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            // Entities are appended in cursor order, so the list keeps the query's newest-first
            // ordering.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that lists the rows for one user and device with startedAt in [startTime,
  // endTime), newest first, and queries again after each change to ecg_record. Unlike the suspend
  // reads, no query runs until the Flow is collected, and each emission is a freshly built list.
  @Override
  public Flow<List<EcgRecordEntity>> observeRange(final long userId, final String deviceId,
      final long startTime, final long endTime) {
    // The range is half-open. With startTime 1000 and endTime 2000, a row at 1000 is included and
    // one at 2000 is not, so adjacent windows sharing a boundary never both return the same row.
    // An endTime at or below startTime yields an empty list.
    final String _sql = "\n"
            + "        SELECT * FROM ecg_record\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "          AND startedAt >= ? AND startedAt < ?\n"
            + "        ORDER BY startedAt DESC\n"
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
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTime);
    // ecg_record is the only table named, so createFlow registers an invalidation observer for it,
    // and any committed insert, update or delete on that table runs call() again. The false
    // argument means a run is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"ecg_record"}, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        // Each run opens and closes its own cursor, so no cursor outlives a single emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list and every entity in it are new on each run, so an emission never shares
          // objects with an earlier one.
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The bound query stays out of the pool so the next
          // table change can run it again with the same arguments.
          _cursor.close();
        }
      }

      // finalize releases the pooled query when the Callable is garbage-collected, after the Flow
      // and its collectors no longer reference it. Until then the query object stays out of Room's
      // pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Uses the same user, device and half-open time filter as observeRange, but reads once as a
  // suspend call and sorts oldest first.
  @Override
  public Object getRange(final long userId, final String deviceId, final long startTime,
      final long endTime, final Continuation<? super List<EcgRecordEntity>> $completion) {
    // The order is ASC here and DESC in observeRange. With startedAt values 1500, 1200 and 1800 in
    // range, getRange returns 1200, 1500, 1800, while observeRange emits 1800, 1500, 1200.
    final String _sql = "\n"
            + "        SELECT * FROM ecg_record\n"
            + "        WHERE userId = ? AND deviceId = ?\n"
            + "          AND startedAt >= ? AND startedAt < ?\n"
            + "        ORDER BY startedAt ASC\n"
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
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTime);
    // Unlike observeRange, this read gets a cancellation signal and releases its query after a
    // single run, so the pooled object goes back as soon as the list is built.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The capacity equals the number of rows in the window, so a wide range that matches
          // many records reserves that many slots before any entity is built.
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Each call acquires a new pooled query, so releasing it right after the cursor closes
          // is what returns it to the pool for the next read.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every row whose uploadStatus is exactly 0, across all users and devices, oldest
  // startedAt first. A row drops out of this list only when an update or upsert writes a different
  // uploadStatus.
  @Override
  public Object getPendingUploads(final Continuation<? super List<EcgRecordEntity>> $completion) {
    // The status value is a literal in the SQL, so the pooled query is acquired with zero
    // arguments and nothing is bound. For example, among rows with uploadStatus 0, 1 and 2, only
    // the first is returned.
    final String _sql = "SELECT * FROM ecg_record WHERE uploadStatus = 0 ORDER BY startedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            // Filter and read come from the same row, so every entity in this list carries
            // uploadStatus 0.
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows getPendingUploads would return, using the same uploadStatus = 0 filter,
  // without building any entity.
  @Override
  public Object countPendingUploads(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM ecg_record WHERE uploadStatus = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns exactly one non-NULL row even for an empty table, so an empty table
          // yields 0 through the first branch. The null branch is reached only if that first
          // column is absent or NULL.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            final int _tmp;
            // getInt narrows the count to int, which holds any row count up to 2147483647.
            _tmp = _cursor.getInt(0);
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

  // Counts rows in which either status column differs from 1, for all users and devices, as one
  // integer.
  @Override
  public Object countPendingCloudUploads(final Continuation<? super Integer> $completion) {
    // Because of the OR, a row counts if either status is not 1. (1,1) is excluded, (1,0) and
    // (0,1) are counted, and (2,2) is counted once, not twice. A row with uploadStatus 2 and
    // imageUploadStatus 1 is counted here but not by countPendingUploads.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM ecg_record\n"
            + "        WHERE uploadStatus != 1 OR imageUploadStatus != 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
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

  // Returns the rows counted by countPendingCloudUploads, oldest startedAt first. The count and
  // the list length agree when no write happens between the two calls.
  @Override
  public Object getPendingCloudUploads(
      final Continuation<? super List<EcgRecordEntity>> $completion) {
    // This filter repeats the count query's text word for word. Changing one text without the
    // other would make the count disagree with the list length.
    final String _sql = "\n"
            + "        SELECT * FROM ecg_record\n"
            + "        WHERE uploadStatus != 1 OR imageUploadStatus != 1\n"
            + "        ORDER BY startedAt ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            // Both status fields are read back, so a caller can tell which condition put the row
            // in this list, for example uploadStatus 1 with imageUploadStatus 0.
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns rows whose aiStatus is 0 or 3, across all users and devices, oldest startedAt first.
  // Neither update method writes aiStatus, so within this class only upsert or deleteAll changes
  // which rows match.
  @Override
  public Object getPendingAiRecords(final Continuation<? super List<EcgRecordEntity>> $completion) {
    // IN (0, 3) matches exactly those two values. A row at aiStatus 1 or 2 is left out, and rows
    // at 3 are returned alongside rows at 0 in one startedAt ordering.
    final String _sql = "SELECT * FROM ecg_record WHERE aiStatus IN (0, 3) ORDER BY startedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EcgRecordEntity>>() {
      @Override
      @NonNull
      public List<EcgRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfStoppedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "stoppedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heartRate");
          final int _cursorIndexOfSystolic = CursorUtil.getColumnIndexOrThrow(_cursor, "systolic");
          final int _cursorIndexOfDiastolic = CursorUtil.getColumnIndexOrThrow(_cursor, "diastolic");
          final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
          final int _cursorIndexOfAiHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHeartRate");
          final int _cursorIndexOfAiHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "aiHrv");
          final int _cursorIndexOfDiagnoseType = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnoseType");
          final int _cursorIndexOfIsAfib = CursorUtil.getColumnIndexOrThrow(_cursor, "isAfib");
          final int _cursorIndexOfDiagnosisTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisTitle");
          final int _cursorIndexOfDiagnosisDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosisDetail");
          final int _cursorIndexOfHeavyLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "heavyLoad");
          final int _cursorIndexOfPressureIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pressureIndex");
          final int _cursorIndexOfHrvNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "hrvNorm");
          final int _cursorIndexOfBodyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyIndex");
          final int _cursorIndexOfSympatheticParasympathetic = CursorUtil.getColumnIndexOrThrow(_cursor, "sympatheticParasympathetic");
          final int _cursorIndexOfRespiratoryRate = CursorUtil.getColumnIndexOrThrow(_cursor, "respiratoryRate");
          final int _cursorIndexOfHealthNormFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "healthNormFlag");
          final int _cursorIndexOfFilteredSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filteredSampleCount");
          final int _cursorIndexOfDisplaySampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "displaySampleCount");
          final int _cursorIndexOfWaveformJsonPath = CursorUtil.getColumnIndexOrThrow(_cursor, "waveformJsonPath");
          final int _cursorIndexOfChartImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "chartImagePath");
          final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final int _cursorIndexOfAiStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStatus");
          final int _cursorIndexOfImageUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUploadStatus");
          final int _cursorIndexOfServerRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRecordId");
          final int _cursorIndexOfServerAiReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverAiReportId");
          final int _cursorIndexOfAiUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiUpdatedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfMeasureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "measureMode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The whole row is mapped, as in the other list reads, so callers get serverRecordId and
          // serverAiReportId along with the status without a second lookup.
          final List<EcgRecordEntity> _result = new ArrayList<EcgRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EcgRecordEntity _item;
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            final String _tmpClientRecordId;
            if (_cursor.isNull(_cursorIndexOfClientRecordId)) {
              _tmpClientRecordId = null;
            } else {
              _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            }
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpStoppedAt;
            if (_cursor.isNull(_cursorIndexOfStoppedAt)) {
              _tmpStoppedAt = null;
            } else {
              _tmpStoppedAt = _cursor.getLong(_cursorIndexOfStoppedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final Integer _tmpHeartRate;
            if (_cursor.isNull(_cursorIndexOfHeartRate)) {
              _tmpHeartRate = null;
            } else {
              _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
            }
            final Integer _tmpSystolic;
            if (_cursor.isNull(_cursorIndexOfSystolic)) {
              _tmpSystolic = null;
            } else {
              _tmpSystolic = _cursor.getInt(_cursorIndexOfSystolic);
            }
            final Integer _tmpDiastolic;
            if (_cursor.isNull(_cursorIndexOfDiastolic)) {
              _tmpDiastolic = null;
            } else {
              _tmpDiastolic = _cursor.getInt(_cursorIndexOfDiastolic);
            }
            final Integer _tmpHrv;
            if (_cursor.isNull(_cursorIndexOfHrv)) {
              _tmpHrv = null;
            } else {
              _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
            }
            final Integer _tmpAiHeartRate;
            if (_cursor.isNull(_cursorIndexOfAiHeartRate)) {
              _tmpAiHeartRate = null;
            } else {
              _tmpAiHeartRate = _cursor.getInt(_cursorIndexOfAiHeartRate);
            }
            final Integer _tmpAiHrv;
            if (_cursor.isNull(_cursorIndexOfAiHrv)) {
              _tmpAiHrv = null;
            } else {
              _tmpAiHrv = _cursor.getInt(_cursorIndexOfAiHrv);
            }
            final Integer _tmpDiagnoseType;
            if (_cursor.isNull(_cursorIndexOfDiagnoseType)) {
              _tmpDiagnoseType = null;
            } else {
              _tmpDiagnoseType = _cursor.getInt(_cursorIndexOfDiagnoseType);
            }
            final Boolean _tmpIsAfib;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsAfib)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsAfib);
            }
            if (_tmp == null) {
              _tmpIsAfib = null;
            } else {
              _tmpIsAfib = _tmp != 0;
            }
            final String _tmpDiagnosisTitle;
            if (_cursor.isNull(_cursorIndexOfDiagnosisTitle)) {
              _tmpDiagnosisTitle = null;
            } else {
              _tmpDiagnosisTitle = _cursor.getString(_cursorIndexOfDiagnosisTitle);
            }
            final String _tmpDiagnosisDetail;
            if (_cursor.isNull(_cursorIndexOfDiagnosisDetail)) {
              _tmpDiagnosisDetail = null;
            } else {
              _tmpDiagnosisDetail = _cursor.getString(_cursorIndexOfDiagnosisDetail);
            }
            final Float _tmpHeavyLoad;
            if (_cursor.isNull(_cursorIndexOfHeavyLoad)) {
              _tmpHeavyLoad = null;
            } else {
              _tmpHeavyLoad = _cursor.getFloat(_cursorIndexOfHeavyLoad);
            }
            final Float _tmpPressureIndex;
            if (_cursor.isNull(_cursorIndexOfPressureIndex)) {
              _tmpPressureIndex = null;
            } else {
              _tmpPressureIndex = _cursor.getFloat(_cursorIndexOfPressureIndex);
            }
            final Float _tmpHrvNorm;
            if (_cursor.isNull(_cursorIndexOfHrvNorm)) {
              _tmpHrvNorm = null;
            } else {
              _tmpHrvNorm = _cursor.getFloat(_cursorIndexOfHrvNorm);
            }
            final Float _tmpBodyIndex;
            if (_cursor.isNull(_cursorIndexOfBodyIndex)) {
              _tmpBodyIndex = null;
            } else {
              _tmpBodyIndex = _cursor.getFloat(_cursorIndexOfBodyIndex);
            }
            final Float _tmpSympatheticParasympathetic;
            if (_cursor.isNull(_cursorIndexOfSympatheticParasympathetic)) {
              _tmpSympatheticParasympathetic = null;
            } else {
              _tmpSympatheticParasympathetic = _cursor.getFloat(_cursorIndexOfSympatheticParasympathetic);
            }
            final Integer _tmpRespiratoryRate;
            if (_cursor.isNull(_cursorIndexOfRespiratoryRate)) {
              _tmpRespiratoryRate = null;
            } else {
              _tmpRespiratoryRate = _cursor.getInt(_cursorIndexOfRespiratoryRate);
            }
            final Integer _tmpHealthNormFlag;
            if (_cursor.isNull(_cursorIndexOfHealthNormFlag)) {
              _tmpHealthNormFlag = null;
            } else {
              _tmpHealthNormFlag = _cursor.getInt(_cursorIndexOfHealthNormFlag);
            }
            final int _tmpFilteredSampleCount;
            _tmpFilteredSampleCount = _cursor.getInt(_cursorIndexOfFilteredSampleCount);
            final int _tmpDisplaySampleCount;
            _tmpDisplaySampleCount = _cursor.getInt(_cursorIndexOfDisplaySampleCount);
            final String _tmpWaveformJsonPath;
            if (_cursor.isNull(_cursorIndexOfWaveformJsonPath)) {
              _tmpWaveformJsonPath = null;
            } else {
              _tmpWaveformJsonPath = _cursor.getString(_cursorIndexOfWaveformJsonPath);
            }
            final String _tmpChartImagePath;
            if (_cursor.isNull(_cursorIndexOfChartImagePath)) {
              _tmpChartImagePath = null;
            } else {
              _tmpChartImagePath = _cursor.getString(_cursorIndexOfChartImagePath);
            }
            final int _tmpUploadStatus;
            _tmpUploadStatus = _cursor.getInt(_cursorIndexOfUploadStatus);
            final int _tmpAiStatus;
            // aiStatus is read from the row, so each entity here holds 0 or 3 in that field and
            // the caller can tell the two apart.
            _tmpAiStatus = _cursor.getInt(_cursorIndexOfAiStatus);
            final int _tmpImageUploadStatus;
            _tmpImageUploadStatus = _cursor.getInt(_cursorIndexOfImageUploadStatus);
            final String _tmpServerRecordId;
            if (_cursor.isNull(_cursorIndexOfServerRecordId)) {
              _tmpServerRecordId = null;
            } else {
              _tmpServerRecordId = _cursor.getString(_cursorIndexOfServerRecordId);
            }
            final String _tmpServerAiReportId;
            if (_cursor.isNull(_cursorIndexOfServerAiReportId)) {
              _tmpServerAiReportId = null;
            } else {
              _tmpServerAiReportId = _cursor.getString(_cursorIndexOfServerAiReportId);
            }
            final Long _tmpAiUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfAiUpdatedAt)) {
              _tmpAiUpdatedAt = null;
            } else {
              _tmpAiUpdatedAt = _cursor.getLong(_cursorIndexOfAiUpdatedAt);
            }
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final int _tmpMeasureMode;
            _tmpMeasureMode = _cursor.getInt(_cursorIndexOfMeasureMode);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new EcgRecordEntity(_tmpLocalId,_tmpClientRecordId,_tmpUserId,_tmpDeviceId,_tmpStartedAt,_tmpStoppedAt,_tmpDurationSeconds,_tmpHeartRate,_tmpSystolic,_tmpDiastolic,_tmpHrv,_tmpAiHeartRate,_tmpAiHrv,_tmpDiagnoseType,_tmpIsAfib,_tmpDiagnosisTitle,_tmpDiagnosisDetail,_tmpHeavyLoad,_tmpPressureIndex,_tmpHrvNorm,_tmpBodyIndex,_tmpSympatheticParasympathetic,_tmpRespiratoryRate,_tmpHealthNormFlag,_tmpFilteredSampleCount,_tmpDisplaySampleCount,_tmpWaveformJsonPath,_tmpChartImagePath,_tmpUploadStatus,_tmpAiStatus,_tmpImageUploadStatus,_tmpServerRecordId,_tmpServerAiReportId,_tmpAiUpdatedAt,_tmpSource,_tmpMeasureMode,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because no column here needs a registered type converter. The Boolean
  // and Float mappings are done inline in the bind and read code above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
