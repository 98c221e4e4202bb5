/*
 * Reads and writes rows of the `feed` table through a Room database handle, mapping each row's
 * eighteen columns to and from the public fields of FeedEntity. Writes use two statement holders
 * built once in the constructor: an insert-or-replace adapter for insertAll and a shared delete
 * statement for deleteAllFeeds, each run inside its own transaction. Each read method binds its
 * arguments into a pooled RoomSQLiteQuery, runs it synchronously on the calling thread, resolves
 * column indexes by name, and copies every column into a new FeedEntity. List queries return an
 * empty list when nothing matches, while the single-row lookups return null. The database handle
 * and the two statement holders are the only state kept between calls.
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

import feed.reader.app.db.entity.feed.FeedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FeedDao over one RoomDatabase. Every method blocks the calling thread until SQLite
 * finishes, so callers must keep these calls off any thread that must not wait on disk I/O.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FeedDao_Impl implements FeedDao {
  // Database handle passed in by the caller and used by every method for transactions and queries.
  // This class never opens or closes it, so its lifetime belongs to whoever built it.
  private final RoomDatabase __db;

  // Built once and reused for every insertAll call. It turns each FeedEntity into one execution of
  // the INSERT OR REPLACE statement defined in the constructor.
  private final EntityInsertionAdapter<FeedEntity> __insertionAdapterOfFeedEntity;

  // Holder for the DELETE statement. It lets repeated deleteAllFeeds calls reuse one compiled
  // statement through acquire and release instead of compiling the SQL each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFeeds;

  // Only stores the handle and builds the two statement holders. The SQL text is supplied lazily
  // through createQuery, so no database work happens here.
  public FeedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter asks createQuery for its SQL and calls bind once per entity. The placeholder
    // order in the SQL and the index order in bind must stay in step, or values land in the wrong
    // columns.
    this.__insertionAdapterOfFeedEntity = new EntityInsertionAdapter<FeedEntity>(__db) {
      @Override
      public String createQuery() {
        // The column list has eighteen entries and eighteen placeholders, matched by position to
        // the bind calls below. nullif(?, 0) turns an id of 0 into NULL; when id is the integer
        // primary key, SQLite then picks a fresh row id. For example, an entity with id 0 gets a
        // new id, while one with id 7 keeps 7 and replaces any existing row 7. OR REPLACE resolves
        // a key conflict by deleting the old row and inserting the new one, so fields left unset
        // on the entity overwrite the stored values.
        return "INSERT OR REPLACE INTO `feed` (`id`,`categoryId`,`title`,`feedUrl`,`siteUrl`,`googleBlogId`,`orderBy`,`iconUrl`,`maxResults`,`hasIcon`,`isJson`,`isFetch`,`isNotify`,`isSearch`,`isShowInHome`,`isHidden`,`isVisitWebsite`,`isOpenInBrowser`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called by the adapter once for each entity, with a statement whose earlier bindings it
      // overwrites. Index n here must match the n-th placeholder in createQuery.
      @Override
      public void bind(SupportSQLiteStatement stmt, FeedEntity value) {
        // Placeholder 1 is the argument to nullif, so 0 is bound as an ordinary number here and
        // only becomes NULL inside SQL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.categoryId);
        // Each nullable String gets an explicit branch so that a Java null is stored as SQL NULL
        // rather than being handed to bindString. The same pattern repeats for indexes 3 to 8.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.feedUrl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.feedUrl);
        }
        if (value.siteUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.siteUrl);
        }
        if (value.googleBlogId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.googleBlogId);
        }
        if (value.orderBy == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.orderBy);
        }
        if (value.iconUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.iconUrl);
        }
        // Indexes 9 to 18 are int fields widened to long by bindLong, so they are stored exactly
        // as the ints hold them. No check keeps the flag columns to 0 or 1.
        stmt.bindLong(9, value.maxResults);
        stmt.bindLong(10, value.hasIcon);
        stmt.bindLong(11, value.isJson);
        stmt.bindLong(12, value.isFetch);
        stmt.bindLong(13, value.isNotify);
        stmt.bindLong(14, value.isSearch);
        stmt.bindLong(15, value.isShowInHome);
        stmt.bindLong(16, value.isHidden);
        stmt.bindLong(17, value.isVisitWebsite);
        stmt.bindLong(18, value.isOpenInBrowser);
      }
    };
    // Holder for a single parameterless statement. Calls to acquire and release must pair up so
    // the compiled statement can go back to the holder for the next call.
    this.__preparedStmtOfDeleteAllFeeds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of `feed` is removed in one statement.
        final String _query = "DELETE FROM feed";
        return _query;
      }
    };
  }

  // Inserts the whole list as one unit: either every row is written or, if any insert throws, the
  // transaction rolls back and none are. The returned array holds one row id per entity, in list
  // order. An empty list yields an empty array and still opens and commits a transaction.
  @Override
  public long[] insertAll(final List<FeedEntity> feeds) {
    // Room's guard against running this blocking call inside a coroutine-based transaction on the
    // same thread. It throws rather than letting the call hang.
    __db.assertNotSuspendingTransaction();
    // Begins before the first insert so all rows share one transaction and one commit, rather than
    // committing after each row.
    __db.beginTransaction();
    try {
      // Each entity is bound and executed in turn. With OR REPLACE a conflicting row is replaced
      // rather than raising an error, so each slot of the array holds the id of the row as
      // written.
      long[] _result = __insertionAdapterOfFeedEntity.insertAndReturnIdsArray(feeds);
      // Must run after the last insert succeeds. endTransaction then commits; without this call
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // In finally so the transaction is always closed, including when an insert throws. In that
      // case setTransactionSuccessful was never reached, so the rows are rolled back.
      __db.endTransaction();
    }
  }

  // Empties the table inside a transaction. The number of deleted rows is not returned, so callers
  // cannot tell an empty table from a full one.
  @Override
  public void deleteAllFeeds() {
    __db.assertNotSuspendingTransaction();
    // Taken before the transaction begins and given back only after it ends. This keeps the
    // statement borrowed for exactly the span in which it is used.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFeeds.acquire();
    __db.beginTransaction();
    try {
      // Runs the DELETE. The row count it returns is dropped.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release follows endTransaction inside the same finally, so the statement goes back to its
      // holder whether the delete succeeds or throws.
      __preparedStmtOfDeleteAllFeeds.release(_stmt);
    }
  }

  // Returns every row whose isFetch column equals exactly 1. A row holding 2 or any other non-zero
  // value is left out. The query has no ORDER BY, so row order is whatever SQLite returns and must
  // not be relied on.
  @Override
  public List<FeedEntity> loadFeedsForFetch() {
    // The SQL is fixed, so no arguments are bound.
    final String _sql = "SELECT * FROM feed WHERE isFetch = 1";
    // Borrows a pooled query object sized for zero arguments. It has to be released in the finally
    // below so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same guard as in insertAll: this read blocks, so it throws if the thread is inside a
    // coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    // false and null mean the cursor is used as returned, with no copy into memory and no
    // cancellation signal. The query therefore cannot be interrupted once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query rather than once per row. If the
      // table lacks any of the eighteen columns, the lookup throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      // getCount gives the number of matching rows, so the list is presized and never grows during
      // the loop. With no matches this is 0 and an empty list is returned.
      final List<FeedEntity> _result = new ArrayList<FeedEntity>(_cursor.getCount());
      // moveToNext starts before the first row and returns false past the last, so each row is
      // visited once in cursor order.
      while(_cursor.moveToNext()) {
        final FeedEntity _item;
        _item = new FeedEntity();
        // Every field is assigned explicitly, so the entity reflects only the row and keeps none
        // of the values set by FeedEntity's constructor.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        // The isNull test keeps a NULL text column as Java null in the entity. The same test is
        // applied to each of the six String columns.
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _item.feedUrl = null;
        } else {
          _item.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _item.siteUrl = null;
        } else {
          _item.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _item.googleBlogId = null;
        } else {
          _item.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _item.iconUrl = null;
        } else {
          _item.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        // The ten numeric columns are read with getInt without a null check, matching how bind
        // writes them from int fields.
        _item.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _item.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _item.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _item.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _item.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _item.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _item.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _item.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _item.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _item.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
        _result.add(_item);
      }
      // Returned only after every row is copied, so the list no longer depends on the cursor
      // closed in the finally below.
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool. Both steps run even if
      // a column lookup or a getInt call throws.
      _cursor.close();
      // Returns the query object to the shared pool. It must not be touched after this line.
      _statement.release();
    }
  }

  // Same mapping as the parameterless loadFeedsForFetch, narrowed to one id. The row must also
  // have isFetch equal to 1, so a feed that exists but has isFetch 0 gives an empty list rather
  // than a one-item list.
  @Override
  public List<FeedEntity> loadFeedsForFetch(final int feedId) {
    // Both conditions must hold. For example, id 5 with isFetch 0 matches nothing.
    final String _sql = "SELECT * FROM feed WHERE id = ? AND isFetch = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Argument indexes start at 1, matching the single placeholder. The int id is widened to long
    // for binding.
    _statement.bindLong(_argIndex, feedId);
    // The guard runs after binding but before the query executes, so a rejected call never touches
    // the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      // Presized from the cursor, so a non-matching id returns an empty list, never null.
      final List<FeedEntity> _result = new ArrayList<FeedEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeedEntity _item;
        _item = new FeedEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _item.feedUrl = null;
        } else {
          _item.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _item.siteUrl = null;
        } else {
          _item.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _item.googleBlogId = null;
        } else {
          _item.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _item.iconUrl = null;
        } else {
          _item.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _item.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _item.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _item.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _item.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _item.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _item.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _item.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _item.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _item.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _item.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
        _result.add(_item);
      }
      // Callers must check for an empty list, since this overload does not return null for a
      // missing or non-fetching feed.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the rows in one category that also have isFetch equal to 1. A category with no such
  // rows, or one that does not exist, gives an empty list. No ORDER BY is applied.
  @Override
  public List<FeedEntity> loadFeedsForFetchByCategory(final int categoryId) {
    // categoryId is compared for exact equality, so only rows in that one category are returned.
    final String _sql = "SELECT * FROM feed WHERE categoryId = ? AND isFetch = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single argument fills the one placeholder at index 1.
    _statement.bindLong(_argIndex, categoryId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      // An empty category yields a zero-capacity list that is returned unchanged.
      final List<FeedEntity> _result = new ArrayList<FeedEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeedEntity _item;
        _item = new FeedEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _item.feedUrl = null;
        } else {
          _item.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _item.siteUrl = null;
        } else {
          _item.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _item.googleBlogId = null;
        } else {
          _item.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _item.iconUrl = null;
        } else {
          _item.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _item.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _item.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _item.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _item.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _item.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _item.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _item.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _item.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _item.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _item.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
        _result.add(_item);
      }
      // Result order follows the cursor, since the SQL sets no ordering.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose isNotify column is exactly 1, regardless of isFetch or any other flag.
  // The query takes no arguments and sets no order.
  @Override
  public List<FeedEntity> loadFeedsForNotification() {
    // Only the isNotify flag filters rows here. A feed with isNotify 1 and isFetch 0 is still
    // returned.
    final String _sql = "SELECT * FROM feed WHERE isNotify = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      // Sized from getCount, so a table with no notifying feeds returns an empty list.
      final List<FeedEntity> _result = new ArrayList<FeedEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeedEntity _item;
        _item = new FeedEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _item.feedUrl = null;
        } else {
          _item.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _item.siteUrl = null;
        } else {
          _item.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _item.googleBlogId = null;
        } else {
          _item.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _item.iconUrl = null;
        } else {
          _item.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _item.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _item.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _item.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _item.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _item.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _item.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _item.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _item.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _item.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _item.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
        _result.add(_item);
      }
      // The caller receives a new list of new entities on every call, so changing one does not
      // touch the table.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row with isSearch equal to 1, sorted by id ascending. This is the only list
  // query here with a defined order, so callers can rely on id order only for this method.
  @Override
  public List<FeedEntity> loadFeedsForSearch() {
    // ORDER BY id makes the result stable across calls. For example, rows with ids 9, 2 and 5 come
    // back as 2, 5, 9.
    final String _sql = "SELECT * FROM feed WHERE isSearch = 1 ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      // With no searchable feeds the capacity is 0 and an empty list is returned.
      final List<FeedEntity> _result = new ArrayList<FeedEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FeedEntity _item;
        _item = new FeedEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _item.feedUrl = null;
        } else {
          _item.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _item.siteUrl = null;
        } else {
          _item.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _item.googleBlogId = null;
        } else {
          _item.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _item.orderBy = null;
        } else {
          _item.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _item.iconUrl = null;
        } else {
          _item.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _item.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _item.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _item.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _item.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _item.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _item.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _item.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _item.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _item.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _item.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
        _result.add(_item);
      }
      // The list keeps the ascending id order from the cursor.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the first searchable row whose siteUrl equals the argument exactly, or returns null when
  // none does. Passing null always returns null: the argument is bound as SQL NULL, and `siteUrl =
  // NULL` is never true, even for rows whose siteUrl is NULL.
  @Override
  public FeedEntity getFeedForSearchBySiteUrl(final String siteUrl) {
    // LIMIT 1 with no ORDER BY means that when several rows share a siteUrl, which one comes back
    // is not specified.
    final String _sql = "SELECT * FROM feed WHERE siteUrl = ? AND isSearch = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument must be bound with bindNull rather than bindString. The query then matches
    // no rows, as the method comment explains.
    if (siteUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, siteUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      final FeedEntity _result;
      // moveToFirst returns false on an empty cursor, which is the only path that yields null.
      // Otherwise the single row is copied field by field, as in the list queries.
      if(_cursor.moveToFirst()) {
        _result = new FeedEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _result.feedUrl = null;
        } else {
          _result.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _result.siteUrl = null;
        } else {
          _result.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _result.googleBlogId = null;
        } else {
          _result.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _result.orderBy = null;
        } else {
          _result.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _result.iconUrl = null;
        } else {
          _result.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _result.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _result.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _result.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _result.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _result.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _result.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _result.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _result.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _result.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _result.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
      } else {
        // Reached when no row matches, so callers must check for null before using the result.
        _result = null;
      }
      // The entity is detached from the cursor, which is closed in the finally below.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by id with no flag filter, so it also returns feeds whose isFetch, isSearch
  // or isHidden flags are set either way. It returns null when the id is absent. An id of 0 can
  // only match a row actually stored with id 0, since inserts with 0 are turned into NULL by
  // nullif.
  @Override
  public FeedEntity getFeedById(final int feedId) {
    // LIMIT 1 stops the scan after the first match.
    final String _sql = "SELECT * FROM feed WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to long for the single placeholder.
    _statement.bindLong(_argIndex, feedId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      final FeedEntity _result;
      // A missing id leaves the cursor empty, so moveToFirst fails and the else branch sets null.
      if(_cursor.moveToFirst()) {
        _result = new FeedEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _result.feedUrl = null;
        } else {
          _result.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _result.siteUrl = null;
        } else {
          _result.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _result.googleBlogId = null;
        } else {
          _result.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _result.orderBy = null;
        } else {
          _result.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _result.iconUrl = null;
        } else {
          _result.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _result.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _result.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _result.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _result.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _result.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _result.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _result.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _result.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _result.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _result.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
      } else {
        // Null here means no row has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the first row whose feedUrl equals the argument exactly, with no flag filter, or null
  // when none does. Matching is by SQL text equality, so URLs that differ in case or a trailing
  // slash count as different. A null url never matches, for the same SQL NULL reason as in
  // getFeedForSearchBySiteUrl.
  @Override
  public FeedEntity getFeedByUrl(final String url) {
    // If several rows share one feedUrl, LIMIT 1 without ORDER BY returns one of them, with no
    // stated choice.
    final String _sql = "SELECT * FROM feed WHERE feedUrl = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL keeps the call from failing on a null url, but the comparison then matches no
    // row and null is returned.
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFeedUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "feedUrl");
      final int _cursorIndexOfSiteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "siteUrl");
      final int _cursorIndexOfGoogleBlogId = CursorUtil.getColumnIndexOrThrow(_cursor, "googleBlogId");
      final int _cursorIndexOfOrderBy = CursorUtil.getColumnIndexOrThrow(_cursor, "orderBy");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfMaxResults = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResults");
      final int _cursorIndexOfHasIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasIcon");
      final int _cursorIndexOfIsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "isJson");
      final int _cursorIndexOfIsFetch = CursorUtil.getColumnIndexOrThrow(_cursor, "isFetch");
      final int _cursorIndexOfIsNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotify");
      final int _cursorIndexOfIsSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "isSearch");
      final int _cursorIndexOfIsShowInHome = CursorUtil.getColumnIndexOrThrow(_cursor, "isShowInHome");
      final int _cursorIndexOfIsHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
      final int _cursorIndexOfIsVisitWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisitWebsite");
      final int _cursorIndexOfIsOpenInBrowser = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenInBrowser");
      final FeedEntity _result;
      // The same single-row copy as in getFeedById, run only when the cursor has at least one row.
      if(_cursor.moveToFirst()) {
        _result = new FeedEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfFeedUrl)) {
          _result.feedUrl = null;
        } else {
          _result.feedUrl = _cursor.getString(_cursorIndexOfFeedUrl);
        }
        if (_cursor.isNull(_cursorIndexOfSiteUrl)) {
          _result.siteUrl = null;
        } else {
          _result.siteUrl = _cursor.getString(_cursorIndexOfSiteUrl);
        }
        if (_cursor.isNull(_cursorIndexOfGoogleBlogId)) {
          _result.googleBlogId = null;
        } else {
          _result.googleBlogId = _cursor.getString(_cursorIndexOfGoogleBlogId);
        }
        if (_cursor.isNull(_cursorIndexOfOrderBy)) {
          _result.orderBy = null;
        } else {
          _result.orderBy = _cursor.getString(_cursorIndexOfOrderBy);
        }
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _result.iconUrl = null;
        } else {
          _result.iconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        _result.maxResults = _cursor.getInt(_cursorIndexOfMaxResults);
        _result.hasIcon = _cursor.getInt(_cursorIndexOfHasIcon);
        _result.isJson = _cursor.getInt(_cursorIndexOfIsJson);
        _result.isFetch = _cursor.getInt(_cursorIndexOfIsFetch);
        _result.isNotify = _cursor.getInt(_cursorIndexOfIsNotify);
        _result.isSearch = _cursor.getInt(_cursorIndexOfIsSearch);
        _result.isShowInHome = _cursor.getInt(_cursorIndexOfIsShowInHome);
        _result.isHidden = _cursor.getInt(_cursorIndexOfIsHidden);
        _result.isVisitWebsite = _cursor.getInt(_cursorIndexOfIsVisitWebsite);
        _result.isOpenInBrowser = _cursor.getInt(_cursorIndexOfIsOpenInBrowser);
      } else {
        // Null means no row has this feedUrl, or the argument itself was null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports the type converters this DAO depends on. The list is empty because every field it
  // reads or writes is an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    // Returns the shared immutable empty list, so callers cannot add entries to it.
    return Collections.emptyList();
  }
}
