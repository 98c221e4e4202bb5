/*
 * Implements the search-results store against the youtube_search table of a Room database. The
 * constructor builds two reusable pieces bound to that database: an insertion adapter that maps
 * each entity's eleven fields to columns, and a shared delete statement. Inserts and deletes each
 * run in their own transaction, and neither may be called while a suspending transaction is
 * active. The paging factory reads the whole table through limit-offset queries and rebuilds each
 * entity from the cursor by column name.
 */
package feed.reader.app.db.dao.modules.youtube;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class YoutubeSearchDao_Impl implements YoutubeSearchDao {
  // Database that every statement, transaction and paged source in this class is bound to.
  private final RoomDatabase __db;

  // Reused for every batch insert; its SQL and parameter binding are defined in the constructor.
  private final EntityInsertionAdapter<YoutubeSearchEntity> __insertionAdapterOfYoutubeSearchEntity;

  // Acquired for each delete and released afterwards, so one compiled statement serves repeated
  // calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteYoutubeSearchedVideos;

  public YoutubeSearchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfYoutubeSearchEntity = new EntityInsertionAdapter<YoutubeSearchEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that breaks a uniqueness constraint instead of
        // aborting the whole batch.
        return "INSERT OR IGNORE INTO `youtube_search` (`videoId`,`title`,`channel`,`channelId`,`date`,`dateMillis`,`isLive`,`duration`,`views`,`thumbUrl`,`metadata`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YoutubeSearchEntity value) {
        if (value.videoId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.videoId);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.channel == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.channel);
        }
        if (value.channelId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.channelId);
        }
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        // dateMillis and isLive are primitives, so they are always bound as integers and are never
        // NULL in an inserted row.
        stmt.bindLong(6, value.dateMillis);
        stmt.bindLong(7, value.isLive);
        if (value.duration == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.duration);
        }
        if (value.views == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.views);
        }
        if (value.thumbUrl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.thumbUrl);
        }
        if (value.metadata == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.metadata);
        }
      }
    };
    this.__preparedStmtOfDeleteYoutubeSearchedVideos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM youtube_search";
        return _query;
      }
    };
  }

  @Override
  public void insertYoutubeVideos(final List<YoutubeSearchEntity> youtubeSearchEntities) {
    // Throws if a suspending transaction is active on this thread, before any database work
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfYoutubeSearchEntity.insert(youtubeSearchEntities);
      // Only marks the transaction as successful. The commit happens in endTransaction, which
      // rolls back instead if this line was never reached.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteYoutubeSearchedVideos() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction begins and released in finally, so the shared statement is
    // returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteYoutubeSearchedVideos.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of youtube_search and discards the affected-row count.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteYoutubeSearchedVideos.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, YoutubeSearchEntity> loadPagedVideos() {
    // The query has no WHERE or ORDER BY, so pages follow SQLite's scan order rather than date or
    // view count.
    final String _sql = "SELECT * FROM youtube_search";
    // The query takes zero bind arguments, and this one query object is shared by every data
    // source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, YoutubeSearchEntity>() {
      @Override
      public LimitOffsetDataSource<YoutubeSearchEntity> create() {
        // The boolean arguments are inTransaction false and registerObserverImmediately true. The
        // table name lets the source invalidate itself when youtube_search changes, so a later
        // insert or delete makes the pager reload.
        return new LimitOffsetDataSource<YoutubeSearchEntity>(__db, _statement, false, true, "youtube_search") {
          @Override
          protected List<YoutubeSearchEntity> convertRows(Cursor cursor) {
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
            final List<YoutubeSearchEntity> _result = new ArrayList<YoutubeSearchEntity>(cursor.getCount());
            while(cursor.moveToNext()) {
              final YoutubeSearchEntity _item;
              _item = new YoutubeSearchEntity();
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
              // The primitive columns are read without a null check, which matches the insert side
              // always binding them as integers.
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
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // Returns an empty list because every column maps directly to a String, long or int field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
