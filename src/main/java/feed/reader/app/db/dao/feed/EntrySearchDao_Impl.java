/*
 * Room data-access code for the search-result table. Inserts and updates go through Room's entity
 * adapters inside explicit transactions, and the full list is paged by a LimitOffsetDataSource.
 * Single-row lookups and counts are built with EntryColumns and read through the shared __first
 * and __entries helpers. EntryColumns supplies the column list, placeholders, bindings and row
 * reading for the columns after id and timeStamp, which keeps the SQL strings and the cursor
 * mapping in step. assertNotSuspendingTransaction is the guard Room places before each blocking
 * database call here.
 */
package feed.reader.app.db.dao.feed;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.feed.EntrySearchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the feed_entry_search table for EntrySearchEntity. The SQL uses the entity's
 * columns and takes the arguments in the order DataRepository passes them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EntrySearchDao_Impl implements EntrySearchDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntrySearchEntity> __insertionAdapterOfEntrySearchEntity;

  private final EntityDeletionOrUpdateAdapter<EntrySearchEntity> __updateAdapterOfEntrySearchEntity;

  // One DELETE statement reused across calls; it must be released after each acquire, as
  // deleteAllEntrySearchResult does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntrySearchResult;

  public EntrySearchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntrySearchEntity = new EntityInsertionAdapter<EntrySearchEntity>(__db) {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity whose id is still 0 gets an id
      // assigned by the database, which insertAndReturnIdsList then reports; any other id is
      // inserted as given.
      @Override
      public String createQuery() {
        // A plain insert: a clashing id aborts and rolls back the whole batch.
        return "INSERT OR ABORT INTO `feed_entry_search` (`id`,`timeStamp`," + EntryColumns.NAMES + ") VALUES (nullif(?, 0),?," + EntryColumns.PLACEHOLDERS + ")";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntrySearchEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timeStamp);
        // Slots 1 and 2 hold id and timeStamp, so the remaining columns are bound from slot 3,
        // matching the column order of the query above.
        EntryColumns.bind(stmt, 3, value);
      }
    };
    this.__updateAdapterOfEntrySearchEntity = new EntityDeletionOrUpdateAdapter<EntrySearchEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, so an update never moves a row to another id; an entity
        // whose id is not in the table changes nothing and adds 0 to the total.
        return "UPDATE OR ABORT `feed_entry_search` SET `id` = ?,`timeStamp` = ?," + EntryColumns.ASSIGNMENTS + " WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntrySearchEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timeStamp);
        EntryColumns.bind(stmt, 3, value);
        // The WHERE id takes the slot after the EntryColumns.COUNT slots that start at 3; e.g.
        // with COUNT 10 those fill slots 3 to 12 and the id goes to 13.
        stmt.bindLong(EntryColumns.COUNT + 3, value.id);
      }
    };
    this.__preparedStmtOfDeleteAllEntrySearchResult = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM feed_entry_search";
      }
    };
  }

  @Override
  public List<Long> insertEntrySearchResult(final List<EntrySearchEntity> data) {
    __db.assertNotSuspendingTransaction();
    // The whole batch is one transaction: if any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of it.
    __db.beginTransaction();
    try {
      // One row id per entity, in the order of the input list.
      List<Long> _result = __insertionAdapterOfEntrySearchEntity.insertAndReturnIdsList(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateEntries(final List<EntrySearchEntity> entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple sums the rows changed by each entity's UPDATE, so entities with no matching
      // id add nothing to the returned total.
      int _total = __updateAdapterOfEntrySearchEntity.handleMultiple(entries);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataSource.Factory<Integer, EntrySearchEntity> loadSearchResult() {
    // id breaks ties between entries with the same dateMillis, which keeps the order fixed so
    // offset paging neither skips nor repeats rows. The query is acquired once and shared by every
    // data source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM feed_entry_search ORDER BY dateMillis DESC, id DESC", 0);
    return new DataSource.Factory<Integer, EntrySearchEntity>() {
      @Override
      public LimitOffsetDataSource<EntrySearchEntity> create() {
        // Observing feed_entry_search invalidates the data source when that table changes, so the
        // pager reloads after inserts, updates or deletes.
        return new LimitOffsetDataSource<EntrySearchEntity>(__db, _statement, false, true, "feed_entry_search") {
          @Override
          protected List<EntrySearchEntity> convertRows(Cursor cursor) {
            return __entries(cursor);
          }
        };
      }
    };
  }

  @Override
  public void deleteAllEntrySearchResult() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntrySearchResult.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing after endTransaction returns the statement for reuse even when the delete
      // throws.
      __preparedStmtOfDeleteAllEntrySearchResult.release(_stmt);
    }
  }

  @Override
  public EntrySearchEntity getEntryByFeedIdAndUrl(final int feedId, final String url) {
    // LIMIT 1 keeps the cursor to one row; __first returns null when nothing matches.
    return __first(EntryColumns.acquire("SELECT * FROM feed_entry_search WHERE feedId = ? AND url = ? LIMIT 1", feedId, url));
  }

  @Override
  public EntrySearchEntity getEntryByUrl(final String url) {
    return __first(EntryColumns.acquire("SELECT * FROM feed_entry_search WHERE url = ? LIMIT 1", url));
  }

  @Override
  public void updateEntriesUnreadByUrl(final int isUnread, final List<String> urls) {
    EntryColumns.execute(__db, EntryColumns.in("UPDATE feed_entry_search SET isUnread = ? WHERE url IN ", urls.size()), urls, isUnread);
  }

  @Override
  public void deleteEntrySearchResultByUrl(final String url) {
    EntryColumns.execute(__db, "DELETE FROM feed_entry_search WHERE url = ?", Collections.singletonList(url));
  }

  @Override
  public int getNumEntriesByFeed(final int feedId, final String url) {
    // COUNT(id) gives 0 when no row matches, so a 0 means no stored entry has this feed and url.
    return EntryColumns.intValue(__db, EntryColumns.acquire("SELECT COUNT(id) FROM feed_entry_search WHERE feedId = ? AND url = ?", feedId, url));
  }

  @Override
  public int getNumEntriesByFeed(final int feedId, final String title, final String date) {
    return EntryColumns.intValue(__db, EntryColumns.acquire("SELECT COUNT(id) FROM feed_entry_search WHERE feedId = ? AND title = ? AND date = ?", feedId, title, date));
  }

  // Runs a one-shot query and maps its rows; the cursor is closed and the query released in
  // finally, so both are freed even when mapping throws.
  private EntrySearchEntity __first(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<EntrySearchEntity> _result = __entries(_cursor);
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static List<EntrySearchEntity> __entries(final Cursor _cursor) {
    // Indexes are looked up once, before the loop; getColumnIndexOrThrow throws if the query lacks
    // the column, so every query mapped here must select id and timeStamp.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
    // Sized to the row count so the list does not grow while it fills.
    final List<EntrySearchEntity> _result = new ArrayList<EntrySearchEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final EntrySearchEntity _item = new EntrySearchEntity();
      _item.id = _cursor.getInt(_cursorIndexOfId);
      _item.timeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
      EntryColumns.read(_cursor, _item);
      _result.add(_item);
    }
    return _result;
  }
}
