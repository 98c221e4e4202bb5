/*
 * Implements ModuleMavDao on a RoomDatabase by binding entity fields to SQLite statements by hand.
 * The constructor builds three reusable statements once: an INSERT OR REPLACE adapter, an UPDATE
 * OR ABORT adapter matched on id, and a shared DELETE by subModuleId. Each write wraps its work in
 * a transaction that is marked successful only after the statement finishes, so a thrown error
 * rolls the whole call back. Each read acquires a pooled query, binds any argument, maps every
 * cursor row field by field into a new ModuleMavEntity, and closes the cursor and releases the
 * query in a finally block.
 */
package feed.reader.app.db.dao.modules;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.modules.ModuleMavEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ModuleMavDao_Impl implements ModuleMavDao {
  // Database that every method runs its statements and transactions on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ModuleMavEntity> __insertionAdapterOfModuleMavEntity;

  private final EntityDeletionOrUpdateAdapter<ModuleMavEntity> __updateAdapterOfModuleMavEntity;

  // Compiled DELETE shared across calls; each call must acquire it and release it afterwards so
  // the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMavModulesBySubModuleId;

  // Only creates the three statement holders bound to this database; none of their SQL runs in the
  // constructor.
  public ModuleMavDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModuleMavEntity = new EntityInsertionAdapter<ModuleMavEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 gets a
        // database-assigned id instead of 0; any other id is written as given, and OR REPLACE then
        // replaces a stored row with that id.
        return "INSERT OR REPLACE INTO `mav_module` (`id`,`subModuleId`,`uniqueId`,`title`,`url`,`layout`,`orderBy`,`orderNum`,`isChannel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModuleMavEntity value) {
        stmt.bindLong(1, value.id);
        // Null text fields are bound with bindNull so they are stored as SQL NULL; the same check
        // repeats for each text column.
        if (value.subModuleId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.subModuleId);
        }
        if (value.uniqueId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uniqueId);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.url == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.url);
        }
        if (value.layout == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.layout);
        }
        if (value.orderBy == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.orderBy);
        }
        // orderNum and isChannel are ints, so they are bound directly with no null check.
        stmt.bindLong(8, value.orderNum);
        stmt.bindLong(9, value.isChannel);
      }
    };
    this.__updateAdapterOfModuleMavEntity = new EntityDeletionOrUpdateAdapter<ModuleMavEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, which skips
        // setTransactionSuccessful in updateMavModules and rolls back the batch.
        return "UPDATE OR ABORT `mav_module` SET `id` = ?,`subModuleId` = ?,`uniqueId` = ?,`title` = ?,`url` = ?,`layout` = ?,`orderBy` = ?,`orderNum` = ?,`isChannel` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModuleMavEntity value) {
        stmt.bindLong(1, value.id);
        if (value.subModuleId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.subModuleId);
        }
        if (value.uniqueId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uniqueId);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.url == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.url);
        }
        if (value.layout == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.layout);
        }
        if (value.orderBy == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.orderBy);
        }
        stmt.bindLong(8, value.orderNum);
        stmt.bindLong(9, value.isChannel);
        // Parameter 10 is the WHERE id, so each entity updates the row with its own id; an id with
        // no stored row changes nothing and adds 0 to the count.
        stmt.bindLong(10, value.id);
      }
    };
    this.__preparedStmtOfDeleteAllMavModulesBySubModuleId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mav_module WHERE subModuleId = ?";
        return _query;
      }
    };
  }

  @Override
  public long[] insertMavModules(final List<ModuleMavEntity> mavModules) {
    // Room's guard against calling this blocking method from within a suspending transaction;
    // every DAO method here runs it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts each entity in list order with the adapter's compiled statement and returns their
      // row ids in that order, e.g. a two-item list gives a two-element array.
      long[] _result = __insertionAdapterOfModuleMavEntity.insertAndReturnIdsArray(mavModules);
      // Reached only after every insert has run; if one throws, this is skipped and endTransaction
      // rolls back the rows already written in this call.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMavModules(final List<ModuleMavEntity> mavModules) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per entity and returns the summed count of changed
      // rows, e.g. three entities of which one has no stored row give 2.
      _total +=__updateAdapterOfModuleMavEntity.handleMultiple(mavModules);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllMavModulesBySubModuleId(final String subModuleId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement for this call; it is released in finally so a thrown
    // delete still frees it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMavModulesBySubModuleId.acquire();
    int _argIndex = 1;
    // A null subModuleId binds NULL, and subModuleId = NULL matches no row in SQL, so the call
    // then deletes nothing.
    if (subModuleId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, subModuleId);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows returned here is discarded, as the method is void.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement goes back to the shared slot for the next
      // caller.
      __preparedStmtOfDeleteAllMavModulesBySubModuleId.release(_stmt);
    }
  }

  @Override
  public List<ModuleMavEntity> getAllMavModules() {
    final String _sql = "SELECT * FROM mav_module ORDER BY orderNum";
    // Acquires a pooled query object declared with zero arguments; it is released in finally so
    // the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied and null passes no cancellation signal; the query blocks
    // the calling thread until it returns.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop rather than per row; a missing column
      // throws, signalling a mismatch between the table and this mapping.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSubModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "subModuleId");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLayout = CursorUtil.getColumnIndexOrThrow(_cursor, "layout");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNum");
      final int _cursorIndexOfIsChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "isChannel");
      // Presized to the row count; with no rows the loop never runs and an empty list, not null,
      // is returned.
      final List<ModuleMavEntity> _result = new ArrayList<ModuleMavEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ModuleMavEntity _item;
        _item = new ModuleMavEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Text columns keep SQL NULL as a Java null instead of reading it with getString.
        if (_cursor.isNull(_cursorIndexOfSubModuleId)) {
          _item.subModuleId = null;
        } else {
          _item.subModuleId = _cursor.getString(_cursorIndexOfSubModuleId);
        }
        if (_cursor.isNull(_cursorIndexOfUniqueId)) {
          _item.uniqueId = null;
        } else {
          _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfLayout)) {
          _item.layout = null;
        } else {
          _item.layout = _cursor.getString(_cursorIndexOfLayout);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        _item.orderNum = _cursor.getInt(_cursorIndexOfOrderNum);
        _item.isChannel = _cursor.getInt(_cursorIndexOfIsChannel);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ModuleMavEntity getYoutubeKindByUniqueId(final String uniqueId) {
    // The subModuleId is fixed in the SQL, so only rows of that group are searched and uniqueId is
    // the only parameter.
    final String _sql = "SELECT * FROM mav_module WHERE subModuleId = 'sub_module_youtube' AND uniqueId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uniqueId binds NULL, which matches no row, so the method then returns null.
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSubModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "subModuleId");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLayout = CursorUtil.getColumnIndexOrThrow(_cursor, "layout");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNum");
      final int _cursorIndexOfIsChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "isChannel");
      final ModuleMavEntity _result;
      // moveToFirst reads only the first matching row; if several rows share the uniqueId the rest
      // are ignored, and with none the result is null.
      if(_cursor.moveToFirst()) {
        _result = new ModuleMavEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSubModuleId)) {
          _result.subModuleId = null;
        } else {
          _result.subModuleId = _cursor.getString(_cursorIndexOfSubModuleId);
        }
        if (_cursor.isNull(_cursorIndexOfUniqueId)) {
          _result.uniqueId = null;
        } else {
          _result.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _result.url = null;
        } else {
          _result.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfLayout)) {
          _result.layout = null;
        } else {
          _result.layout = _cursor.getString(_cursorIndexOfLayout);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _result.orderBy = null;
        } else {
          _result.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        _result.orderNum = _cursor.getInt(_cursorIndexOfOrderNum);
        _result.isChannel = _cursor.getInt(_cursorIndexOfIsChannel);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ModuleMavEntity> getAllMavModulesBySubModuleId(final String subModuleId) {
    // ORDER BY orderNum returns the group in ascending orderNum; rows with equal orderNum have no
    // fixed order.
    final String _sql = "SELECT * FROM mav_module WHERE subModuleId = ? ORDER BY orderNum";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in the delete, a null subModuleId matches no row and yields an empty list.
    if (subModuleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subModuleId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSubModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "subModuleId");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLayout = CursorUtil.getColumnIndexOrThrow(_cursor, "layout");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNum");
      final int _cursorIndexOfIsChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "isChannel");
      // Same presizing as getAllMavModules; an unknown subModuleId gives an empty list.
      final List<ModuleMavEntity> _result = new ArrayList<ModuleMavEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ModuleMavEntity _item;
        _item = new ModuleMavEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSubModuleId)) {
          _item.subModuleId = null;
        } else {
          _item.subModuleId = _cursor.getString(_cursorIndexOfSubModuleId);
        }
        if (_cursor.isNull(_cursorIndexOfUniqueId)) {
          _item.uniqueId = null;
        } else {
          _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfLayout)) {
          _item.layout = null;
        } else {
          _item.layout = _cursor.getString(_cursorIndexOfLayout);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        _item.orderNum = _cursor.getInt(_cursorIndexOfOrderNum);
        _item.isChannel = _cursor.getInt(_cursorIndexOfIsChannel);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no type converters are needed, since every field maps straight to a text or
  // integer column.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
