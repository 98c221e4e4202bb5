/*
 * Runs EntryDao's statements against feed_entry. Writes go through two adapters, one for INSERT OR
 * REPLACE and one for UPDATE by id, each inside a transaction; bulk flag changes and deletions are
 * assembled with EntryColumns.in and run by EntryColumns.execute. Reads bind their arguments with
 * EntryColumns.acquire and share __query, __idList and __ids, which map rows through __entries.
 * The paging methods wrap the same SQL in LimitOffsetDataSource, which loads it page by page and
 * is invalidated when the named tables change.
 */
package feed.reader.app.db.dao.feed;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.feed.EntryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the feed_entry table for EntryEntity. Every method blocks the calling thread,
 * except the paging sources, which query on their fetch executor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EntryDao_Impl implements EntryDao {
  private final RoomDatabase __db;

  // Shared by insertEntries and insertEntry, so single and batch inserts bind identically.
  private final EntityInsertionAdapter<EntryEntity> __insertionAdapterOfEntryEntity;

  private final EntityDeletionOrUpdateAdapter<EntryEntity> __updateAdapterOfEntryEntity;

  public EntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntryEntity = new EntityInsertionAdapter<EntryEntity>(__db) {
      @Override
      public String createQuery() {
        // id 0 is written as NULL, so SQLite assigns a new id.
        return "INSERT OR REPLACE INTO `feed_entry` (`id`," + EntryColumns.NAMES + ") VALUES (nullif(?, 0)," + EntryColumns.PLACEHOLDERS + ")";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntryEntity value) {
        // The id takes position 1 and the 18 shared columns take positions 2 to 19, matching the
        // column list above.
        stmt.bindLong(1, value.id);
        EntryColumns.bind(stmt, 2, value);
      }
    };
    this.__updateAdapterOfEntryEntity = new EntityDeletionOrUpdateAdapter<EntryEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, so a row keeps its id; OR ABORT undoes just this
        // statement on a constraint conflict.
        return "UPDATE OR ABORT `feed_entry` SET `id` = ?," + EntryColumns.ASSIGNMENTS + " WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntryEntity value) {
        stmt.bindLong(1, value.id);
        EntryColumns.bind(stmt, 2, value);
        // The WHERE id placeholder follows the id and the 18 columns: EntryColumns.COUNT + 2 = 20.
        stmt.bindLong(EntryColumns.COUNT + 2, value.id);
      }
    };
  }

  @Override
  public List<Long> insertEntries(final List<EntryEntity> entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failure part-way leaves none of it
      // written.
      List<Long> _result = __insertionAdapterOfEntryEntity.insertAndReturnIdsList(entries);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertEntry(final EntryEntity entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfEntryEntity.insertAndReturnId(entry);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateEntries(final List<EntryEntity> entries) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple returns the number of rows changed; an entity whose id has no row adds 0.
      _total += __updateAdapterOfEntryEntity.handleMultiple(entries);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntryEntity loadEntryById(final int entryId) {
    // The int id binds as a long through the Number branch of EntryColumns.acquire.
    final List<EntryEntity> _result = __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE id = ? LIMIT 1", entryId));
    // LIMIT 1 yields at most one row; the result is null when no entry has the id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public EntryEntity getEntryById(final int entryId) {
    final List<EntryEntity> _result = __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE id = ? LIMIT 1", entryId));
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<Integer> loadEntriesIds() {
    // The statement has no placeholders; ids come back boxed, in newest-first order.
    return __idList(EntryColumns.acquire("SELECT id FROM feed_entry ORDER BY dateMillis DESC, id DESC"));
  }

  @Override
  public EntryEntity getEntryByFeedIdAndUrl(final int feedId, final String url) {
    final List<EntryEntity> _result = __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE feedId = ? AND url = ? LIMIT 1", feedId, url));
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public EntryEntity getEntryByUrl(final String url) {
    final List<EntryEntity> _result = __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE url = ? LIMIT 1", url));
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public String getEntryUrlById(final int entryId) {
    final List<String> _result = EntryColumns.strings(__db, EntryColumns.acquire("SELECT url FROM feed_entry WHERE id = ? LIMIT 1", entryId));
    // null means either that no row has the id or that its url is NULL.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<String> loadReadEntriesUrls() {
    return EntryColumns.strings(__db, EntryColumns.acquire("SELECT url FROM feed_entry WHERE isUnread = 0"));
  }

  @Override
  public void updateEntriesUnreadByUrl(final int isUnread, final List<String> urls) {
    // The placeholder count follows urls.size(), and isUnread is passed as the leading argument so
    // it binds at position 1, before the urls.
    EntryColumns.execute(__db, EntryColumns.in("UPDATE feed_entry SET isUnread = ? WHERE url IN ", urls.size()), urls, isUnread);
  }

  @Override
  public List<String> loadBookmarkedEntriesUrls() {
    return EntryColumns.strings(__db, EntryColumns.acquire("SELECT url FROM feed_entry WHERE isBookmarked = 1"));
  }

  @Override
  public void updateEntriesBookmarkByUrl(final int isBookmarked, final List<String> urls) {
    // Same shape as updateEntriesUnreadByUrl, with the bookmark flag at position 1.
    EntryColumns.execute(__db, EntryColumns.in("UPDATE feed_entry SET isBookmarked = ? WHERE url IN ", urls.size()), urls, isBookmarked);
  }

  @Override
  public int getNumEntriesByFeed(final int feedId, final String url) {
    // COUNT always returns one row, so the result is the number of matching entries, 0 included.
    return EntryColumns.intValue(__db, EntryColumns.acquire("SELECT COUNT(id) FROM feed_entry WHERE feedId = ? AND url = ?", feedId, url));
  }

  @Override
  public int getNumEntriesByFeed(final int feedId, final String title, final String date) {
    return EntryColumns.intValue(__db, EntryColumns.acquire("SELECT COUNT(id) FROM feed_entry WHERE feedId = ? AND title = ? AND date = ?", feedId, title, date));
  }

  @Override
  public void deleteEntriesByFeedId(final int feedId) {
    // feedId is a leading argument and the list is empty, so it is the only binding.
    EntryColumns.execute(__db, "DELETE FROM feed_entry WHERE feedId = ?", Collections.emptyList(), feedId);
  }

  @Override
  public void deleteEntryByUrl(final String url) {
    // The url goes in the list rather than in the leading arguments, which must be Numbers; this
    // also binds a null url as NULL.
    EntryColumns.execute(__db, "DELETE FROM feed_entry WHERE url = ?", Collections.singletonList(url));
  }

  @Override
  public void deleteEntriesByUrls(final List<String> urls) {
    EntryColumns.execute(__db, EntryColumns.in("DELETE FROM feed_entry WHERE url IN ", urls.size()), urls);
  }

  @Override
  public void deleteEntriesByIds(final List<Integer> entryIds) {
    // Integer ids take the Number branch of execute and bind as longs.
    EntryColumns.execute(__db, EntryColumns.in("DELETE FROM feed_entry WHERE id IN ", entryIds.size()), entryIds);
  }

  @Override
  public DataSource.Factory<Integer, EntryEntity> loadAllBookmarkedEntriesNewestFirst() {
    // The paging source is invalidated whenever feed_entry changes.
    return __paged(EntryColumns.acquire("SELECT * FROM feed_entry WHERE isBookmarked = 1 ORDER BY dateMillis DESC, id DESC"), "feed_entry");
  }

  @Override
  public DataSource.Factory<Integer, EntryEntity> loadAllEntriesByCategoryNewestFirst(final int catId) {
    // feed is tracked as well because the join reads feed.categoryId; moving a feed to another
    // category refreshes the list.
    return __paged(EntryColumns.acquire("SELECT feed_entry.* FROM feed_entry INNER JOIN feed ON feed_entry.feedId = feed.id WHERE feed.categoryId = ? ORDER BY feed_entry.dateMillis DESC, feed_entry.id DESC", catId), "feed_entry","feed");
  }

  @Override
  public DataSource.Factory<Integer, EntryEntity> loadAllEntriesByFeedNewestFirst(final int feedId) {
    return __paged(EntryColumns.acquire("SELECT * FROM feed_entry WHERE feedId = ? ORDER BY dateMillis DESC, id DESC", feedId), "feed_entry");
  }

  @Override
  public DataSource.Factory<Integer, EntryEntity> loadAllEntriesNewestFirst() {
    return __paged(EntryColumns.acquire("SELECT * FROM feed_entry WHERE isShowInHome = 1 ORDER BY dateMillis DESC, id DESC"), "feed_entry");
  }

  @Override
  public int[] getEntryIdsByCategoryNewestFirst(final int catId) {
    return __ids(EntryColumns.acquire("SELECT feed_entry.id FROM feed_entry INNER JOIN feed ON feed_entry.feedId = feed.id WHERE feed.categoryId = ? ORDER BY feed_entry.dateMillis DESC, feed_entry.id DESC", catId));
  }

  @Override
  public int[] getEntryIdsByFeedNewestFirst(final int feedId) {
    return __ids(EntryColumns.acquire("SELECT id FROM feed_entry WHERE feedId = ? ORDER BY dateMillis DESC, id DESC", feedId));
  }

  @Override
  public int[] getEntryIdsNewestFirst() {
    return __ids(EntryColumns.acquire("SELECT id FROM feed_entry WHERE isShowInHome = 1 ORDER BY dateMillis DESC, id DESC"));
  }

  @Override
  public List<EntryEntity> searchAllEntries(final String query) {
    // The query string is bound twice, once for each LIKE.
    return __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%' ORDER BY dateMillis DESC, id DESC", query, query));
  }

  @Override
  public List<EntryEntity> getUnreadEntriesGroupByUrl(final String currentUrl, final int limit) {
    // limit binds as a long after currentUrl.
    return __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE isUnread = 1 AND url != ? GROUP BY url ORDER BY dateMillis DESC, id DESC LIMIT ?", currentUrl, limit));
  }

  @Override
  public List<EntryEntity> getAllEntriesGroupByUrl(final String currentUrl, final int limit) {
    return __query(EntryColumns.acquire("SELECT * FROM feed_entry WHERE url != ? GROUP BY url ORDER BY dateMillis DESC, id DESC LIMIT ?", currentUrl, limit));
  }

  /** A paging source over the query, invalidated when the tables change. */
  private DataSource.Factory<Integer, EntryEntity> __paged(final RoomSQLiteQuery _statement, final String... _tables) {
    // Each create() builds a fresh LimitOffsetDataSource over the same statement, as the paging
    // library requests after every invalidation; the last flag registers the table observer right
    // away instead of on the first load.
    return new DataSource.Factory<Integer, EntryEntity>() {
      @Override
      public LimitOffsetDataSource<EntryEntity> create() {
        return new LimitOffsetDataSource<EntryEntity>(__db, _statement, false, true, _tables) {
          @Override
          protected List<EntryEntity> convertRows(Cursor cursor) {
            // Each page is mapped with the same row reader as the blocking queries.
            return __entries(cursor);
          }
        };
      }
    };
  }

  private List<EntryEntity> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __entries(_cursor);
    } finally {
      // The statement is released after use, so each call needs its own from EntryColumns.acquire.
      _cursor.close();
      _statement.release();
    }
  }

  private static List<EntryEntity> __entries(final Cursor _cursor) {
    // id is read here because EntryColumns.read covers only the shared columns; with feed_entry.*
    // from the join, the only id column is the entry's.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final List<EntryEntity> _result = new ArrayList<EntryEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final EntryEntity _item = new EntryEntity();
      _item.id = _cursor.getInt(_cursorIndexOfId);
      EntryColumns.read(_cursor, _item);
      _result.add(_item);
    }
    return _result;
  }

  private List<Integer> __idList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Column 0 is the id that every caller selects.
        _result.add(_cursor.getInt(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private int[] __ids(final RoomSQLiteQuery _statement) {
    // Unboxes the id list into an int array; no rows give an empty array.
    final List<Integer> _list = __idList(_statement);
    final int[] _result = new int[_list.size()];
    for (int _i = 0; _i < _result.length; _i++) {
      _result[_i] = _list.get(_i);
    }
    return _result;
  }
}
