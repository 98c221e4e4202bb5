/*
 * Keeps the column order of the entry tables in one place. Writers build their SQL from NAMES,
 * PLACEHOLDERS and ASSIGNMENTS and fill it with bind, and readers map rows with read, which looks
 * up every column by name. The remaining helpers bind loose arguments, build IN lists, run UPDATE
 * or DELETE statements in a transaction and read single-column results; the query helpers release
 * their query when done.
 */
package feed.reader.app.db.dao.feed;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import feed.reader.app.db.entity.feed.EntryCommonFields;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns feed_entry and feed_entry_search share (EntryCommonFields), bound and read in one
 * place for EntryDao_Impl and EntrySearchDao_Impl (DummyDao_Impl runs its statement here too).
 */
public final class EntryColumns {
  /**
   * Same order in which bind fills positions; reordering one without the other writes values into
   * the wrong columns.
   */
  static final String NAMES = "`postId`,`title`,`content`,`excerpt`,`url`,`date`,`dateMillis`,`author`,`thumbUrl`,`feedTitle`,`streamData`,`feedId`,`isUnread`,`isBookmarked`,`isShowInHome`,`isHidden`,`isVisitWebsite`,`isOpenInBrowser`";

  static final String PLACEHOLDERS = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

  static final String ASSIGNMENTS = "`postId` = ?,`title` = ?,`content` = ?,`excerpt` = ?,`url` = ?,`date` = ?,`dateMillis` = ?,`author` = ?,`thumbUrl` = ?,`feedTitle` = ?,`streamData` = ?,`feedId` = ?,`isUnread` = ?,`isBookmarked` = ?,`isShowInHome` = ?,`isHidden` = ?,`isVisitWebsite` = ?,`isOpenInBrowser` = ?";

  /**
   * Number of shared columns; a statement that binds them from position 2 has its next free
   * position at COUNT + 2 = 20.
   */
  static final int COUNT = 18;

  private EntryColumns() {
  }

  /** Binds the shared columns from position first on, in the order of NAMES. */
  static void bind(SupportSQLiteStatement stmt, int first, EntryCommonFields value) {
    // Example with first = 2: postId goes to 2, date to 7, dateMillis to 8, feedId to 13 and
    // isOpenInBrowser to 19.
    String[] texts = {value.postId, value.title, value.content, value.excerpt, value.url, value.date};
    for (int i = 0; i < texts.length; i++) {
      bindText(stmt, first + i, texts[i]);
    }
    stmt.bindLong(first + 6, value.dateMillis);
    bindText(stmt, first + 7, value.author);
    bindText(stmt, first + 8, value.thumbUrl);
    bindText(stmt, first + 9, value.feedTitle);
    bindText(stmt, first + 10, value.streamData);
    stmt.bindLong(first + 11, value.feedId);
    stmt.bindLong(first + 12, value.isUnread);
    stmt.bindLong(first + 13, value.isBookmarked);
    stmt.bindLong(first + 14, value.isShowInHome);
    stmt.bindLong(first + 15, value.isHidden);
    stmt.bindLong(first + 16, value.isVisitWebsite);
    stmt.bindLong(first + 17, value.isOpenInBrowser);
  }

  static void bindText(SupportSQLiteStatement stmt, int index, String text) {
    // bindString does not take null, so a missing text is bound as SQL NULL instead.
    if (text == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, text);
    }
  }

  /** Reads the shared columns of the cursor's current row into item. */
  static void read(Cursor cursor, EntryCommonFields item) {
    // Looking up each column by name lets this read rows of feed_entry, of feed_entry_search with
    // its extra timeStamp, and of joins selecting feed_entry.*; a missing column throws.
    item.postId = text(cursor, "postId");
    item.title = text(cursor, "title");
    item.content = text(cursor, "content");
    item.excerpt = text(cursor, "excerpt");
    item.url = text(cursor, "url");
    item.date = text(cursor, "date");
    // dateMillis is the only long among the shared fields; feedId and the flags are ints.
    item.dateMillis = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "dateMillis"));
    item.author = text(cursor, "author");
    item.thumbUrl = text(cursor, "thumbUrl");
    item.feedTitle = text(cursor, "feedTitle");
    item.streamData = text(cursor, "streamData");
    item.feedId = number(cursor, "feedId");
    item.isUnread = number(cursor, "isUnread");
    item.isBookmarked = number(cursor, "isBookmarked");
    item.isShowInHome = number(cursor, "isShowInHome");
    item.isHidden = number(cursor, "isHidden");
    item.isVisitWebsite = number(cursor, "isVisitWebsite");
    item.isOpenInBrowser = number(cursor, "isOpenInBrowser");
  }

  static String text(Cursor cursor, String column) {
    int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  static int number(Cursor cursor, String column) {
    return cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, column));
  }

  /** A query whose arguments are bound in order: Integer, Long or String (null binds NULL). */
  static RoomSQLiteQuery acquire(String sql, Object... args) {
    // Positions are 1-based and counted from the arguments, so the SQL must have exactly
    // args.length placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        _statement.bindNull(i + 1);
      } else if (args[i] instanceof String) {
        _statement.bindString(i + 1, (String) args[i]);
      } else {
        // Integer and Long both bind as long; any other non-String type fails the Number cast.
        _statement.bindLong(i + 1, ((Number) args[i]).longValue());
      }
    }
    return _statement;
  }

  /** "sql prefix (?,?,...)" with one placeholder per value. */
  static String in(String prefix, int count) {
    // Example: in("DELETE FROM feed_entry WHERE id IN ", 3) gives "DELETE FROM feed_entry WHERE id
    // IN (?,?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(prefix).append("(");
    StringUtil.appendPlaceholders(_stringBuilder, count);
    _stringBuilder.append(")");
    return _stringBuilder.toString();
  }

  /** Runs an UPDATE or DELETE whose first arguments are given and whose last ones are the list. */
  public static void execute(RoomDatabase db, String sql, List<?> list, Object... first) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = db.compileStatement(sql);
    int _argIndex = 1;
    for (Object _arg : first) {
      // The leading arguments must be Numbers and bind as longs; text arguments belong in the
      // list.
      _stmt.bindLong(_argIndex++, ((Number) _arg).longValue());
    }
    for (Object _item : list) {
      // Example: "SET isUnread = ? WHERE url IN (?,?)" with first = {1} and list = [a, b] binds 1
      // at position 1, a at 2 and b at 3.
      if (_item instanceof Number) {
        _stmt.bindLong(_argIndex++, ((Number) _item).longValue());
      } else {
        bindText(_stmt, _argIndex++, (String) _item);
      }
    }
    // The statement runs in its own transaction, which commits only if executeUpdateDelete returns
    // normally.
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /** The first column of every row, as strings. */
  static List<String> strings(RoomDatabase db, RoomSQLiteQuery statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Reads column 0 only; a NULL value stays null in the list.
        _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      statement.release();
    }
  }

  /** The first column of the first row as an int, 0 without rows. */
  static int intValue(RoomDatabase db, RoomSQLiteQuery statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, statement, false, null);
    try {
      // Without rows the result is 0, so a caller cannot tell an empty result from a stored 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      statement.release();
    }
  }
}
