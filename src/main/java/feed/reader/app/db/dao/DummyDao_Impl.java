/*
 * Implements DummyDao with a single delete that empties feed_entry through EntryColumns.execute,
 * inside its own transaction.
 */
package feed.reader.app.db.dao;

import androidx.room.RoomDatabase;

import feed.reader.app.db.dao.feed.EntryColumns;

import java.util.Collections;

/**
 * Clears the feed_entry table for DummyDao.
 */
public final class DummyDao_Impl implements DummyDao {
  private final RoomDatabase __db;

  public DummyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public void deleteAll() {
    EntryColumns.execute(__db, "DELETE FROM feed_entry", Collections.emptyList());
  }
}
