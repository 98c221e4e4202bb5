/*
 * Stores and reads rows of the youtube_video table on top of Room. The constructor prepares four
 * statement holders: an insert-or-replace adapter, a delete-by-id adapter, an update adapter and a
 * shared delete-by-kindId statement. Each write method wraps its statement in begin,
 * setTransactionSuccessful and end, so a whole batch either commits or rolls back. Reads bind
 * arguments into a pooled RoomSQLiteQuery, copy each cursor row column by name into a new
 * YoutubeVideoEntity, and then close and release. The two paged loaders return DataSource.Factory
 * objects whose LimitOffsetDataSource reruns the query page by page and watches both youtube_video
 * and mav_module for changes.
 */
package feed.reader.app.db.dao.modules.youtube;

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

import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements YoutubeVideoDao against the single RoomDatabase given to the constructor. Every
 * adapter below is bound to that database, so an instance must not be shared across databases.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class YoutubeVideoDao_Impl implements YoutubeVideoDao {
  // Every statement, query and transaction in this class goes through this database. Each method
  // except the two paged loaders and getRequiredConverters first calls
  // assertNotSuspendingTransaction on it.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, so a row that clashes on a unique key is
  // overwritten instead of failing.
  private final EntityInsertionAdapter<YoutubeVideoEntity> __insertionAdapterOfYoutubeVideoEntity;

  // Deletes by primary key alone. Every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<YoutubeVideoEntity> __deletionAdapterOfYoutubeVideoEntity;

  // Rewrites all thirteen columns of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<YoutubeVideoEntity> __updateAdapterOfYoutubeVideoEntity;

  // A reusable compiled DELETE for one kindId. Each acquire() must be paired with a release(), or
  // the held statement is never handed back to the holder.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllYoutubeVideosByKindId;

  public YoutubeVideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfYoutubeVideoEntity = new EntityInsertionAdapter<YoutubeVideoEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick the key when id is the
        // rowid column. For example, id 0 is bound as NULL, while id 42 is kept, and because of OR
        // REPLACE an existing row 42 is replaced rather than raising a conflict.
        return "INSERT OR REPLACE INTO `youtube_video` (`id`,`kindId`,`videoId`,`title`,`channel`,`channelId`,`date`,`dateMillis`,`isLive`,`duration`,`views`,`thumbUrl`,`metadata`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YoutubeVideoEntity value) {
        // Parameter positions 1 to 13 must follow the column order of the INSERT text above;
        // changing one without the other silently shifts values into the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.kindId);
        // Null strings are bound with bindNull rather than handed to bindString, so absent fields
        // are stored as SQL NULL. The read methods below turn that back into null.
        if (value.videoId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.videoId);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.channel == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.channel);
        }
        if (value.channelId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelId);
        }
        if (value.date == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.date);
        }
        // dateMillis and isLive are primitives, so they are always bound as integers and can never
        // be NULL. A false or unset flag is therefore stored as 0, not as NULL.
        stmt.bindLong(8, value.dateMillis);
        stmt.bindLong(9, value.isLive);
        if (value.duration == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.duration);
        }
        if (value.views == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.views);
        }
        if (value.thumbUrl == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.thumbUrl);
        }
        if (value.metadata == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.metadata);
        }
      }
    };
    this.__deletionAdapterOfYoutubeVideoEntity = new EntityDeletionOrUpdateAdapter<YoutubeVideoEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key matters here. An entity whose id is not in the table deletes nothing and
        // adds 0 to the count returned by handleMultiple.
        return "DELETE FROM `youtube_video` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YoutubeVideoEntity value) {
        // The single parameter is the entity's id; the rest of the entity is never read.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfYoutubeVideoEntity = new EntityDeletionOrUpdateAdapter<YoutubeVideoEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, and since both get the same value the row keeps its key.
        // OR ABORT makes a constraint clash throw, and the caller's transaction then rolls back
        // the batch.
        return "UPDATE OR ABORT `youtube_video` SET `id` = ?,`kindId` = ?,`videoId` = ?,`title` = ?,`channel` = ?,`channelId` = ?,`date` = ?,`dateMillis` = ?,`isLive` = ?,`duration` = ?,`views` = ?,`thumbUrl` = ?,`metadata` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YoutubeVideoEntity value) {
        // Positions 1 to 13 mirror the SET list in order. The binding logic matches the insert
        // adapter's except for the extra WHERE parameter.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.kindId);
        if (value.videoId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.videoId);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.channel == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.channel);
        }
        if (value.channelId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelId);
        }
        if (value.date == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.date);
        }
        stmt.bindLong(8, value.dateMillis);
        stmt.bindLong(9, value.isLive);
        if (value.duration == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.duration);
        }
        if (value.views == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.views);
        }
        if (value.thumbUrl == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.thumbUrl);
        }
        if (value.metadata == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.metadata);
        }
        // Parameter 14 is the WHERE key. An entity whose id matches no row updates nothing and
        // counts 0 toward the total.
        stmt.bindLong(14, value.id);
      }
    };
    this.__preparedStmtOfDeleteAllYoutubeVideosByKindId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every video under one kindId in a single statement, without loading the rows
        // first.
        final String _query = "DELETE FROM youtube_video WHERE kindId = ?";
        return _query;
      }
    };
  }

  // Returns one row id per list element, in list order, so three entities with ids 0, 0 and 7 give
  // an array of length three. An empty list gives an empty array.
  @Override
  public long[] insertYoutubeVideos(final List<YoutubeVideoEntity> videos) {
    // Rejects a blocking call while a suspending Room transaction is open, so this write cannot
    // slip into or deadlock against that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so a failure part way leaves none of them written.
      long[] _result = __insertionAdapterOfYoutubeVideoEntity.insertAndReturnIdsArray(videos);
      // This line is reached only if every insert succeeded. endTransaction in the finally block
      // then commits; if anything threw, endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAllYoutubeVideos(final List<YoutubeVideoEntity> videos) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity and sums the affected-row counts into
      // _total.
      _total +=__deletionAdapterOfYoutubeVideoEntity.handleMultiple(videos);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateYoutubeVideos(final List<YoutubeVideoEntity> videos) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Each entity's UPDATE runs inside the same transaction, so an OR ABORT failure on one
      // entity also undoes the earlier ones.
      _total +=__updateAdapterOfYoutubeVideoEntity.handleMultiple(videos);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllYoutubeVideosByKindId(final int kindId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins, and it is released only
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllYoutubeVideosByKindId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, kindId);
    __db.beginTransaction();
    try {
      // The affected-row count from this call is dropped, so callers cannot tell how many rows
      // were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release sits in finally after endTransaction, so the shared statement returns to its
      // holder even when the delete throws.
      __preparedStmtOfDeleteAllYoutubeVideosByKindId.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, YoutubeVideoEntity> loadPagedYoutubeChannelVideos(final int kindId) {
    // The LEFT JOIN adds no selected columns and keeps videos that have no matching mav_module
    // row. Its role here is to make mav_module one of the tables the source depends on.
    final String _sql = "SELECT youtube_video.* FROM youtube_video LEFT JOIN mav_module ON (youtube_video.kindId = mav_module.id) WHERE (youtube_video.kindId = ?) ORDER BY youtube_video.id ASC";
    // This query is acquired and bound once, and every data source that the factory's create()
    // makes reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, kindId);
    return new DataSource.Factory<Integer, YoutubeVideoEntity>() {
      @Override
      public LimitOffsetDataSource<YoutubeVideoEntity> create() {
        // The two table names register invalidation on both tables, so a write to either
        // invalidates the source and the paging library asks the factory for a new one. The first
        // boolean, false, means page loads are not wrapped in a transaction.
        return new LimitOffsetDataSource<YoutubeVideoEntity>(__db, _statement, false, true, "youtube_video","mav_module") {
          @Override
          protected List<YoutubeVideoEntity> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfKindId = CursorUtil.getColumnIndexOrThrow(cursor, "kindId");
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(cursor, "videoId");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(cursor, "channel");
            final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "channelId");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(cursor, "dateMillis");
            final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(cursor, "isLive");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(cursor, "views");
            final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(cursor, "thumbUrl");
            final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(cursor, "metadata");
            // Presizing to the cursor's count avoids regrowing the list; a page of 20 rows
            // allocates exactly 20 slots.
            final List<YoutubeVideoEntity> _res = new ArrayList<YoutubeVideoEntity>(cursor.getCount());
            while(cursor.moveToNext()) {
              final YoutubeVideoEntity _item;
              _item = new YoutubeVideoEntity();
              // id and kindId are read as int and dateMillis as long, matching how the adapters
              // bound them. A NULL in these columns would read back as 0.
              _item.id = cursor.getInt(_cursorIndexOfId);
              _item.kindId = cursor.getInt(_cursorIndexOfKindId);
              // Nullable text columns are checked before reading, so a stored NULL comes back as
              // null rather than being read as text.
              if (cursor.isNull(_cursorIndexOfVideoId)) {
                _item.videoId = null;
              } else {
                _item.videoId = cursor.getString(_cursorIndexOfVideoId);
              }
              if (cursor.isNull(_cursorIndexOfTitle)) {
                _item.title = null;
              } else {
                _item.title = cursor.getString(_cursorIndexOfTitle);
              }
              if (cursor.isNull(_cursorIndexOfChannel)) {
                _item.channel = null;
              } else {
                _item.channel = cursor.getString(_cursorIndexOfChannel);
              }
              if (cursor.isNull(_cursorIndexOfChannelId)) {
                _item.channelId = null;
              } else {
                _item.channelId = cursor.getString(_cursorIndexOfChannelId);
              }
              if (cursor.isNull(_cursorIndexOfDate)) {
                _item.date = null;
              } else {
                _item.date = cursor.getString(_cursorIndexOfDate);
              }
              _item.dateMillis = cursor.getLong(_cursorIndexOfDateMillis);
              _item.isLive = cursor.getInt(_cursorIndexOfIsLive);
              if (cursor.isNull(_cursorIndexOfDuration)) {
                _item.duration = null;
              } else {
                _item.duration = cursor.getString(_cursorIndexOfDuration);
              }
              if (cursor.isNull(_cursorIndexOfViews)) {
                _item.views = null;
              } else {
                _item.views = cursor.getString(_cursorIndexOfViews);
              }
              if (cursor.isNull(_cursorIndexOfThumbUrl)) {
                _item.thumbUrl = null;
              } else {
                _item.thumbUrl = cursor.getString(_cursorIndexOfThumbUrl);
              }
              if (cursor.isNull(_cursorIndexOfMetadata)) {
                _item.metadata = null;
              } else {
                _item.metadata = cursor.getString(_cursorIndexOfMetadata);
              }
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public DataSource.Factory<Integer, YoutubeVideoEntity> loadPagedYoutubePlaylistVideos(
      final int kindId) {
    // The LEFT JOIN is kept so that writes to mav_module also invalidate this source.
    final String _sql = "SELECT youtube_video.* FROM youtube_video LEFT JOIN mav_module ON (youtube_video.kindId = mav_module.id) WHERE (youtube_video.kindId = ?) ORDER BY youtube_video.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, kindId);
    return new DataSource.Factory<Integer, YoutubeVideoEntity>() {
      @Override
      public LimitOffsetDataSource<YoutubeVideoEntity> create() {
        return new LimitOffsetDataSource<YoutubeVideoEntity>(__db, _statement, false, true, "youtube_video","mav_module") {
          @Override
          protected List<YoutubeVideoEntity> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfKindId = CursorUtil.getColumnIndexOrThrow(cursor, "kindId");
            final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(cursor, "videoId");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(cursor, "channel");
            final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "channelId");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(cursor, "dateMillis");
            final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(cursor, "isLive");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(cursor, "views");
            final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(cursor, "thumbUrl");
            final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(cursor, "metadata");
            final List<YoutubeVideoEntity> _res = new ArrayList<YoutubeVideoEntity>(cursor.getCount());
            while(cursor.moveToNext()) {
              final YoutubeVideoEntity _item;
              _item = new YoutubeVideoEntity();
              _item.id = cursor.getInt(_cursorIndexOfId);
              _item.kindId = cursor.getInt(_cursorIndexOfKindId);
              if (cursor.isNull(_cursorIndexOfVideoId)) {
                _item.videoId = null;
              } else {
                _item.videoId = cursor.getString(_cursorIndexOfVideoId);
              }
              if (cursor.isNull(_cursorIndexOfTitle)) {
                _item.title = null;
              } else {
                _item.title = cursor.getString(_cursorIndexOfTitle);
              }
              if (cursor.isNull(_cursorIndexOfChannel)) {
                _item.channel = null;
              } else {
                _item.channel = cursor.getString(_cursorIndexOfChannel);
              }
              if (cursor.isNull(_cursorIndexOfChannelId)) {
                _item.channelId = null;
              } else {
                _item.channelId = cursor.getString(_cursorIndexOfChannelId);
              }
              if (cursor.isNull(_cursorIndexOfDate)) {
                _item.date = null;
              } else {
                _item.date = cursor.getString(_cursorIndexOfDate);
              }
              _item.dateMillis = cursor.getLong(_cursorIndexOfDateMillis);
              _item.isLive = cursor.getInt(_cursorIndexOfIsLive);
              if (cursor.isNull(_cursorIndexOfDuration)) {
                _item.duration = null;
              } else {
                _item.duration = cursor.getString(_cursorIndexOfDuration);
              }
              if (cursor.isNull(_cursorIndexOfViews)) {
                _item.views = null;
              } else {
                _item.views = cursor.getString(_cursorIndexOfViews);
              }
              if (cursor.isNull(_cursorIndexOfThumbUrl)) {
                _item.thumbUrl = null;
              } else {
                _item.thumbUrl = cursor.getString(_cursorIndexOfThumbUrl);
              }
              if (cursor.isNull(_cursorIndexOfMetadata)) {
                _item.metadata = null;
              } else {
                _item.metadata = cursor.getString(_cursorIndexOfMetadata);
              }
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public int getNumYoutubeVideosByKind(final int kindId, final String videoId) {
    final String _sql = "SELECT COUNT(*) FROM youtube_video WHERE kindId = ? AND videoId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, kindId);
    _argIndex = 2;
    if (videoId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, videoId);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs synchronously on the calling thread, and the cursor is read immediately.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, and the else branch only guards a cursor that has no
      // first row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, so the pooled query object is not
      // recycled while its cursor is still open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public YoutubeVideoEntity getYoutubeVideoByKindIdAndVideoId(final int kindId,
      final String videoId) {
    final String _sql = "SELECT * FROM youtube_video WHERE kindId = ? AND videoId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, kindId);
    _argIndex = 2;
    if (videoId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, videoId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column indexes are resolved by name inside the try block, so a schema mismatch still
      // closes the cursor and releases the query.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKindId = CursorUtil.getColumnIndexOrThrow(_cursor, "kindId");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dateMillis");
      final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(_cursor, "isLive");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
      final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbUrl");
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      final YoutubeVideoEntity _result;
      // Only the first row is mapped. An empty result leaves _result null instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new YoutubeVideoEntity();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.kindId = _cursor.getInt(_cursorIndexOfKindId);
        if (_cursor.isNull(_cursorIndexOfVideoId)) {
          _result.videoId = null;
        } else {
          _result.videoId = _cursor.getString(_cursorIndexOfVideoId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _result.channel = null;
        } else {
          _result.channel = _cursor.getString(_cursorIndexOfChannel);
        }
        if (_cursor.isNull(_cursorIndexOfChannelId)) {
          _result.channelId = null;
        } else {
          _result.channelId = _cursor.getString(_cursorIndexOfChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _result.date = null;
        } else {
          _result.date = _cursor.getString(_cursorIndexOfDate);
        }
        _result.dateMillis = _cursor.getLong(_cursorIndexOfDateMillis);
        _result.isLive = _cursor.getInt(_cursorIndexOfIsLive);
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _result.duration = null;
        } else {
          _result.duration = _cursor.getString(_cursorIndexOfDuration);
        }
        if (_cursor.isNull(_cursorIndexOfViews)) {
          _result.views = null;
        } else {
          _result.views = _cursor.getString(_cursorIndexOfViews);
        }
        if (_cursor.isNull(_cursorIndexOfThumbUrl)) {
          _result.thumbUrl = null;
        } else {
          _result.thumbUrl = _cursor.getString(_cursorIndexOfThumbUrl);
        }
        if (_cursor.isNull(_cursorIndexOfMetadata)) {
          _result.metadata = null;
        } else {
          _result.metadata = _cursor.getString(_cursorIndexOfMetadata);
        }
      } else {
        // The null result covers both "no such video" and "videoId was null", since a NULL
        // comparison matches nothing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<YoutubeVideoEntity> getYoutubeVideoList() {
    final String _sql = "SELECT * FROM youtube_video";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKindId = CursorUtil.getColumnIndexOrThrow(_cursor, "kindId");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dateMillis");
      final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(_cursor, "isLive");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
      final int _cursorIndexOfThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbUrl");
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      // Loads all rows into memory in one pass, with the list presized to the cursor's row count.
      final List<YoutubeVideoEntity> _result = new ArrayList<YoutubeVideoEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final YoutubeVideoEntity _item;
        _item = new YoutubeVideoEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.kindId = _cursor.getInt(_cursorIndexOfKindId);
        if (_cursor.isNull(_cursorIndexOfVideoId)) {
          _item.videoId = null;
        } else {
          _item.videoId = _cursor.getString(_cursorIndexOfVideoId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfChannel)) {
          _item.channel = null;
        } else {
          _item.channel = _cursor.getString(_cursorIndexOfChannel);
        }
        if (_cursor.isNull(_cursorIndexOfChannelId)) {
          _item.channelId = null;
        } else {
          _item.channelId = _cursor.getString(_cursorIndexOfChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.dateMillis = _cursor.getLong(_cursorIndexOfDateMillis);
        _item.isLive = _cursor.getInt(_cursorIndexOfIsLive);
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _item.duration = null;
        } else {
          _item.duration = _cursor.getString(_cursorIndexOfDuration);
        }
        if (_cursor.isNull(_cursorIndexOfViews)) {
          _item.views = null;
        } else {
          _item.views = _cursor.getString(_cursorIndexOfViews);
        }
        if (_cursor.isNull(_cursorIndexOfThumbUrl)) {
          _item.thumbUrl = null;
        } else {
          _item.thumbUrl = _cursor.getString(_cursorIndexOfThumbUrl);
        }
        if (_cursor.isNull(_cursorIndexOfMetadata)) {
          _item.metadata = null;
        } else {
          _item.metadata = _cursor.getString(_cursorIndexOfMetadata);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing in finally keeps the cursor and pooled query from leaking if mapping
      // any row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, so no type converters are needed for this class. Every column maps
  // directly to an int, long or String field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
