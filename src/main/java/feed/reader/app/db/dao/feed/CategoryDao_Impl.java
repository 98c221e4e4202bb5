/*
 * Backs CategoryDao against the category table. Inserts go through an insertion adapter inside a
 * transaction, deletion reuses one shared compiled statement, and reading maps each cursor row
 * into a new CategoryEntity by column name.
 */
package feed.reader.app.db.dao.feed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.feed.CategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the category table for CategoryEntity. Categories are listed in their order
 * number (the entity has no name column).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CategoryDao_Impl implements CategoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CategoryEntity> __insertionAdapterOfCategoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCategories;

  public CategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategoryEntity = new EntityInsertionAdapter<CategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns id 0 into NULL so SQLite assigns a fresh id, while a non-zero id that
        // already exists replaces that row. Example: id 0 inserts a new row, and id 3 overwrites
        // row 3.
        return "INSERT OR REPLACE INTO `category` (`id`,`title`,`orderNum`,`isExpanded`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CategoryEntity value) {
        stmt.bindLong(1, value.id);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        stmt.bindLong(3, value.orderNum);
        // isExpanded is stored as an int flag and read back unchanged in getAllCategories.
        stmt.bindLong(4, value.isExpanded);
      }
    };
    // One compiled statement shared across calls; acquire and release bracket each use so that two
    // concurrent calls do not bind the same statement.
    this.__preparedStmtOfDeleteAllCategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM category";
      }
    };
  }

  @Override
  public long insertCategory(final CategoryEntity category) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replaced row; the transaction commits only if the
      // insert did not throw.
      long _result = __insertionAdapterOfCategoryEntity.insertAndReturnId(category);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllCategories() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCategories.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the shared statement is returned even when the delete fails.
      __preparedStmtOfDeleteAllCategories.release(_stmt);
    }
  }

  @Override
  public List<CategoryEntity> getAllCategories() {
    // Ties in orderNum fall back to id, which keeps the result order stable between calls.
    final String _sql = "SELECT * FROM category ORDER BY orderNum, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs outside a transaction and without a cancellation signal; the call blocks until all rows
    // are read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfOrderNum = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNum");
      final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "isExpanded");
      final List<CategoryEntity> _result = new ArrayList<CategoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CategoryEntity _item = new CategoryEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.title = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
        _item.orderNum = _cursor.getInt(_cursorIndexOfOrderNum);
        _item.isExpanded = _cursor.getInt(_cursorIndexOfIsExpanded);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns the query object to
      // Room's pool even if reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
