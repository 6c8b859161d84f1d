/*
 * Saves and loads one app-state record in the app_state table through suspending calls that hand
 * their blocking work to CoroutinesRoom.execute, which resumes the given Continuation with the
 * result. upsert writes the entity in a transaction through an insertion adapter that stores each
 * flag as 0 or 1. findCurrent reads back the row whose stateSlot is 1, turning nonzero integers
 * back into true. The two methods share only the database handle, and findCurrent yields null
 * until a row with slot 1 has been written.
 */
package com.oblafen.ring.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oblafen.ring.data.local.entity.AppStateEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppStateDao_Impl implements AppStateDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call.
  private final EntityInsertionAdapter<AppStateEntity> __insertionAdapterOfAppStateEntity;
  public AppStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppStateEntity = new EntityInsertionAdapter<AppStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that clashes with an existing one on a key or unique constraint
        // replaces it instead of making the insert fail.
        return "INSERT OR REPLACE INTO `app_state` (`stateSlot`,`onboardingCompleted`,`userInfoSetupCompleted`,`deviceBindingCompleted`,`revision`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AppStateEntity entity) {
        // Parameter positions 1 to 6 must match the column order in the INSERT; each flag is bound
        // as 1 or 0, so a finished onboarding is stored as 1.
        statement.bindLong(1, entity.getStateSlot());
        final int _tmp = entity.getOnboardingCompleted() ? 1 : 0;
        statement.bindLong(2, (long) _tmp);
        final int _tmp_1 = entity.getUserInfoSetupCompleted() ? 1 : 0;
        statement.bindLong(3, (long) _tmp_1);
        final int _tmp_2 = entity.getDeviceBindingCompleted() ? 1 : 0;
        statement.bindLong(4, (long) _tmp_2);
        statement.bindLong(5, entity.getRevision());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object upsert(final AppStateEntity state,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable through Room's transaction path.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
          // write back.
          __insertionAdapterOfAppStateEntity.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object findCurrent(final Continuation<? super AppStateEntity> $completion) {
    // The slot number is fixed at 1 and LIMIT 1 caps the result at one row, whatever stateSlot
    // values other upserts have stored.
    final String _sql = "SELECT * FROM app_state WHERE stateSlot = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine abort the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AppStateEntity>() {
      @Override
      public AppStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each lookup throws if the column is absent, so a schema that no longer matches fails
          // here rather than reading wrong columns.
          final int _cursorIndexOfStateSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "stateSlot");
          final int _cursorIndexOfOnboardingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingCompleted");
          final int _cursorIndexOfUserInfoSetupCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "userInfoSetupCompleted");
          final int _cursorIndexOfDeviceBindingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceBindingCompleted");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final AppStateEntity _result;
          // An empty table, or no row with slot 1, takes the else branch and returns null.
          if (_cursor.moveToFirst()) {
            final int _tmpStateSlot;
            _tmpStateSlot = _cursor.getInt(_cursorIndexOfStateSlot);
            final boolean _tmpOnboardingCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOnboardingCompleted);
            // Any nonzero value counts as true, so a stored 2 also reads as completed.
            _tmpOnboardingCompleted = _tmp != 0;
            final boolean _tmpUserInfoSetupCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUserInfoSetupCompleted);
            _tmpUserInfoSetupCompleted = _tmp_1 != 0;
            final boolean _tmpDeviceBindingCompleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeviceBindingCompleted);
            _tmpDeviceBindingCompleted = _tmp_2 != 0;
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new AppStateEntity(_tmpStateSlot,_tmpOnboardingCompleted,_tmpUserInfoSetupCompleted,_tmpDeviceBindingCompleted,_tmpRevision,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled statement sit in finally so both happen
          // even when the mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The list is empty because every column maps directly to an int, boolean or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
