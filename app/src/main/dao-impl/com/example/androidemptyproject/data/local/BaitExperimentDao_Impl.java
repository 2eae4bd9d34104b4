/*
 * Implements the BaitExperimentDao contract on a Room database by handing each DAO method's SQL
 * work, wrapped in a Callable, to CoroutinesRoom.execute, which resumes the given Continuation
 * with the result. Writes reuse three statement helpers that the constructor builds once. Reads
 * acquire a RoomSQLiteQuery per call, turn each cursor row into a BaitExperimentEntity column by
 * column, and release the cursor and query in finally blocks. The insert binder, the update binder
 * and both read loops all list the same eight columns, so any change to the entity's fields has to
 * be made in all four places.
 */
package com.example.androidemptyproject.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Maps BaitExperimentEntity to the bait_experiments table. Each write runs in its own transaction.
 */
public final class BaitExperimentDao_Impl implements BaitExperimentDao {
  /**
   * The single database used by every adapter and callable; it compiles their statements and opens
   * and closes each transaction.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BaitExperimentEntity> __insertionAdapterOfBaitExperimentEntity;

  private final EntityDeletionOrUpdateAdapter<BaitExperimentEntity> __updateAdapterOfBaitExperimentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Builds the write helpers once so their prepared statements can be reused across calls instead
   * of being set up again for every write.
   */
  public BaitExperimentDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBaitExperimentEntity = new EntityInsertionAdapter<BaitExperimentEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) stores a bound id of 0 as NULL, which lets an INTEGER PRIMARY KEY column
        // take a fresh rowid, while an id of 7 stays 7; OR REPLACE swaps out a row whose key
        // already exists instead of failing.
        return "INSERT OR REPLACE INTO `bait_experiments` (`id`,`hypothesis`,`variable`,`articleId`,`status`,`conclusionVerdict`,`conclusionNote`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BaitExperimentEntity entity) {
        // Bind positions follow the column list in createQuery: 1 is id, 2 to 7 are the nullable
        // strings and 8 is createdAt. The id is bound even when it is 0, because nullif handles
        // that case.
        statement.bindLong(1, entity.getId());
        // A null String field is bound with bindNull, so it is stored as SQL NULL and bindString
        // is never given null.
        if (entity.getHypothesis() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getHypothesis());
        }
        if (entity.getVariable() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getVariable());
        }
        if (entity.getArticleId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArticleId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStatus());
        }
        if (entity.getConclusionVerdict() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getConclusionVerdict());
        }
        if (entity.getConclusionNote() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getConclusionNote());
        }
        // createdAt is read as a primitive long, so it needs no null branch.
        statement.bindLong(8, entity.getCreatedAt());
      }
    };
    this.__updateAdapterOfBaitExperimentEntity = new EntityDeletionOrUpdateAdapter<BaitExperimentEntity>(__db) {
      @Override
      protected String createQuery() {
        // The statement sets id to the same value it matches in WHERE, so the row keeps its key.
        // If no row has that id, nothing changes and no error is raised. OR ABORT stops only this
        // statement when a constraint is broken.
        return "UPDATE OR ABORT `bait_experiments` SET `id` = ?,`hypothesis` = ?,`variable` = ?,`articleId` = ?,`status` = ?,`conclusionVerdict` = ?,`conclusionNote` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BaitExperimentEntity entity) {
        // Positions 1 to 8 match the insert binder. Position 9 is the WHERE key.
        statement.bindLong(1, entity.getId());
        if (entity.getHypothesis() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getHypothesis());
        }
        if (entity.getVariable() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getVariable());
        }
        if (entity.getArticleId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArticleId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStatus());
        }
        if (entity.getConclusionVerdict() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getConclusionVerdict());
        }
        if (entity.getConclusionNote() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getConclusionNote());
        }
        statement.bindLong(8, entity.getCreatedAt());
        // The id is bound a second time for the WHERE clause, so an update can never move a row to
        // a new id: an entity with id 5 gives SET id = 5 ... WHERE id = 5.
        statement.bindLong(9, entity.getId());
      }
    };
    // A single parameterised DELETE whose statement is taken with acquire and handed back with
    // release on every call, so it can be reused between calls.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bait_experiments WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final BaitExperimentEntity experiment, final Continuation<? super Long> $completion) {
    // The true flag marks this call as transactional for Room's coroutine dispatch. The begin and
    // end calls inside give the insert its own commit or rollback.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Gives back the rowid of the inserted row. Inserting an entity with id 0 therefore
          // returns the id the database assigned.
          final Long _result = __insertionAdapterOfBaitExperimentEntity.insertAndReturnId(experiment);
          // The success mark comes last. If insertAndReturnId throws, the finally block ends the
          // transaction unmarked and the insert is rolled back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final BaitExperimentEntity experiment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE, and its affected-row count is discarded,
          // so updating a missing id completes normally.
          __updateAdapterOfBaitExperimentEntity.handle(experiment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the try blocks. The outer finally returns it
        // even if the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The number of rows deleted is discarded, so delete(99) with no such row still
            // resumes with Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<BaitExperimentEntity>> $completion) {
    // Rows come newest first by createdAt. Rows with equal createdAt values have no fixed order
    // among themselves.
    final String _sql = "SELECT * FROM bait_experiments ORDER BY createdAt DESC";
    // The query has no placeholders, so zero bind arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passed to CoroutinesRoom.execute so the read can be tied to the coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: the read runs without a surrounding transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BaitExperimentEntity>>() {
      @Override
      public List<BaitExperimentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up once by name, so the order of columns in SELECT * does not
          // matter. A column that is missing fails here, before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHypothesis = CursorUtil.getColumnIndexOrThrow(_cursor, "hypothesis");
          final int _cursorIndexOfVariable = CursorUtil.getColumnIndexOrThrow(_cursor, "variable");
          final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConclusionVerdict = CursorUtil.getColumnIndexOrThrow(_cursor, "conclusionVerdict");
          final int _cursorIndexOfConclusionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conclusionNote");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized to the row count. An empty table yields an empty list, never null.
          final List<BaitExperimentEntity> _result = new ArrayList<BaitExperimentEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BaitExperimentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpHypothesis;
            // Each nullable text column is checked with isNull first, so SQL NULL comes back as
            // Java null.
            if (_cursor.isNull(_cursorIndexOfHypothesis)) {
              _tmpHypothesis = null;
            } else {
              _tmpHypothesis = _cursor.getString(_cursorIndexOfHypothesis);
            }
            final String _tmpVariable;
            if (_cursor.isNull(_cursorIndexOfVariable)) {
              _tmpVariable = null;
            } else {
              _tmpVariable = _cursor.getString(_cursorIndexOfVariable);
            }
            final String _tmpArticleId;
            if (_cursor.isNull(_cursorIndexOfArticleId)) {
              _tmpArticleId = null;
            } else {
              _tmpArticleId = _cursor.getString(_cursorIndexOfArticleId);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _tmpConclusionVerdict;
            if (_cursor.isNull(_cursorIndexOfConclusionVerdict)) {
              _tmpConclusionVerdict = null;
            } else {
              _tmpConclusionVerdict = _cursor.getString(_cursorIndexOfConclusionVerdict);
            }
            final String _tmpConclusionNote;
            if (_cursor.isNull(_cursorIndexOfConclusionNote)) {
              _tmpConclusionNote = null;
            } else {
              _tmpConclusionNote = _cursor.getString(_cursorIndexOfConclusionNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order used by the binders.
            _item = new BaitExperimentEntity(_tmpId,_tmpHypothesis,_tmpVariable,_tmpArticleId,_tmpStatus,_tmpConclusionVerdict,_tmpConclusionNote,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released whether mapping succeeds or throws. The
          // statement must not be used after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super BaitExperimentEntity> $completion) {
    final String _sql = "SELECT * FROM bait_experiments WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before execute, so the Callable only runs the query that is already filled
    // in.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BaitExperimentEntity>() {
      @Override
      public BaitExperimentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHypothesis = CursorUtil.getColumnIndexOrThrow(_cursor, "hypothesis");
          final int _cursorIndexOfVariable = CursorUtil.getColumnIndexOrThrow(_cursor, "variable");
          final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConclusionVerdict = CursorUtil.getColumnIndexOrThrow(_cursor, "conclusionVerdict");
          final int _cursorIndexOfConclusionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conclusionNote");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final BaitExperimentEntity _result;
          // Only the first row is read. If nothing matches, the result is null: getById(42) with
          // no row 42 resumes with null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpHypothesis;
            if (_cursor.isNull(_cursorIndexOfHypothesis)) {
              _tmpHypothesis = null;
            } else {
              _tmpHypothesis = _cursor.getString(_cursorIndexOfHypothesis);
            }
            final String _tmpVariable;
            if (_cursor.isNull(_cursorIndexOfVariable)) {
              _tmpVariable = null;
            } else {
              _tmpVariable = _cursor.getString(_cursorIndexOfVariable);
            }
            final String _tmpArticleId;
            if (_cursor.isNull(_cursorIndexOfArticleId)) {
              _tmpArticleId = null;
            } else {
              _tmpArticleId = _cursor.getString(_cursorIndexOfArticleId);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _tmpConclusionVerdict;
            if (_cursor.isNull(_cursorIndexOfConclusionVerdict)) {
              _tmpConclusionVerdict = null;
            } else {
              _tmpConclusionVerdict = _cursor.getString(_cursorIndexOfConclusionVerdict);
            }
            final String _tmpConclusionNote;
            if (_cursor.isNull(_cursorIndexOfConclusionNote)) {
              _tmpConclusionNote = null;
            } else {
              _tmpConclusionNote = _cursor.getString(_cursorIndexOfConclusionNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new BaitExperimentEntity(_tmpId,_tmpHypothesis,_tmpVariable,_tmpArticleId,_tmpStatus,_tmpConclusionVerdict,_tmpConclusionNote,_tmpCreatedAt);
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

  /**
   * No type converters are needed, because every column is read and bound as a long or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
