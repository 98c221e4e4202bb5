/*
 * Builds the SQLite schema for AppDatabase and backs its DAO accessors. createOpenHelper wires a
 * RoomOpenHelper whose delegate runs CREATE_TABLES when the file is created and, on open, attaches
 * the database to Room's invalidation tracker, which watches every name in TABLES. clearAllTables
 * empties those same tables, and each accessor creates its DAO on first use and then returns that
 * one instance. The entry columns here must stay in step with EntryColumns, which binds them by
 * position and reads them by name.
 */
package feed.reader.app.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import feed.reader.app.db.dao.DummyDao;
import feed.reader.app.db.dao.DummyDao_Impl;
import feed.reader.app.db.dao.feed.CategoryDao;
import feed.reader.app.db.dao.feed.CategoryDao_Impl;
import feed.reader.app.db.dao.feed.EntryDao;
import feed.reader.app.db.dao.feed.EntryDao_Impl;
import feed.reader.app.db.dao.feed.EntrySearchDao;
import feed.reader.app.db.dao.feed.EntrySearchDao_Impl;
import feed.reader.app.db.dao.feed.FeedDao;
import feed.reader.app.db.dao.feed.FeedDao_Impl;
import feed.reader.app.db.dao.modules.ModuleMavDao;
import feed.reader.app.db.dao.modules.ModuleMavDao_Impl;
import feed.reader.app.db.dao.modules.youtube.YoutubeSearchDao;
import feed.reader.app.db.dao.modules.youtube.YoutubeSearchDao_Impl;
import feed.reader.app.db.dao.modules.youtube.YoutubeVideoDao;
import feed.reader.app.db.dao.modules.youtube.YoutubeVideoDao_Impl;

/**
 * Creates the tables of AppDatabase and hands out one instance of each DAO. Every table has the
 * fields of its entity as columns; integer ids are assigned by SQLite, youtube_search is keyed by
 * videoId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Tables in the order they are dropped, cleared and tracked; the InvalidationTracker rejects an
  // observer naming a table not listed here, and the paging sources over feed_entry and feed rely
  // on both being present.
  private static final String[] TABLES = {"category", "feed", "feed_entry", "feed_entry_search", "mav_module", "youtube_video", "youtube_search"};

  // The 18 entry columns shared by feed_entry and feed_entry_search, in the same order as
  // EntryColumns.NAMES; adding a column means adding it there and in EntryColumns.bind and read as
  // well.
  private static final String ENTRY_COLUMNS = "`postId` TEXT, `title` TEXT, `content` TEXT, `excerpt` TEXT, `url` TEXT, `date` TEXT, `dateMillis` INTEGER NOT NULL, `author` TEXT, `thumbUrl` TEXT, `feedTitle` TEXT, `streamData` TEXT, `feedId` INTEGER NOT NULL, `isUnread` INTEGER NOT NULL, `isBookmarked` INTEGER NOT NULL, `isShowInHome` INTEGER NOT NULL, `isHidden` INTEGER NOT NULL, `isVisitWebsite` INTEGER NOT NULL, `isOpenInBrowser` INTEGER NOT NULL";

  // Columns shared by youtube_video and youtube_search; each table puts its own key columns in
  // front.
  private static final String YOUTUBE_COLUMNS = "`title` TEXT, `channel` TEXT, `channelId` TEXT, `date` TEXT, `dateMillis` INTEGER NOT NULL, `isLive` INTEGER NOT NULL, `duration` TEXT, `views` TEXT, `thumbUrl` TEXT, `metadata` TEXT";

  // Executed in order by createAllTables; IF NOT EXISTS makes a repeated run harmless. Boolean
  // flags are INTEGER NOT NULL columns, so entities carry them as ints.
  private static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `category` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `orderNum` INTEGER NOT NULL, `isExpanded` INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `feed` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryId` INTEGER NOT NULL, `title` TEXT, `feedUrl` TEXT, `siteUrl` TEXT, `googleBlogId` TEXT, `orderBy` TEXT, `iconUrl` TEXT, `maxResults` INTEGER NOT NULL, `hasIcon` INTEGER NOT NULL, `isJson` INTEGER NOT NULL, `isFetch` INTEGER NOT NULL, `isNotify` INTEGER NOT NULL, `isSearch` INTEGER NOT NULL, `isShowInHome` INTEGER NOT NULL, `isHidden` INTEGER NOT NULL, `isVisitWebsite` INTEGER NOT NULL, `isOpenInBrowser` INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `feed_entry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + ENTRY_COLUMNS + ")",
      "CREATE TABLE IF NOT EXISTS `feed_entry_search` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timeStamp` INTEGER NOT NULL, " + ENTRY_COLUMNS + ")",
      "CREATE TABLE IF NOT EXISTS `mav_module` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subModuleId` TEXT, `uniqueId` TEXT, `title` TEXT, `url` TEXT, `layout` TEXT, `orderBy` TEXT, `orderNum` INTEGER NOT NULL, `isChannel` INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `youtube_video` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kindId` INTEGER NOT NULL, `videoId` TEXT, " + YOUTUBE_COLUMNS + ")",
      "CREATE TABLE IF NOT EXISTS `youtube_search` (`videoId` TEXT NOT NULL, " + YOUTUBE_COLUMNS + ", PRIMARY KEY(`videoId`))",
  };

  // volatile lets the double-checked lock in each accessor publish a fully built DAO to other
  // threads.
  private volatile CategoryDao _categoryDao;
  private volatile FeedDao _feedDao;
  private volatile EntryDao _entryDao;
  private volatile EntrySearchDao _entrySearchDao;
  private volatile ModuleMavDao _moduleMavDao;
  private volatile YoutubeVideoDao _youtubeVideoDao;
  private volatile YoutubeSearchDao _youtubeSearchDao;
  private volatile DummyDao _dummyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1; the last argument is the identity hash RoomOpenHelper stores when the file
    // is created and compares when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (String _sql : CREATE_TABLES) {
          _db.execSQL(_sql);
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS makes dropping a table that was never created a no-op.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Room's queries go through mDatabase, and the invalidation tracker needs the open
        // database before it can report table changes to paging sources and observers.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "feed-reader-schema-1");
    // The open helper gets the file name and the callback above; the factory comes from the Room
    // builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since it rewrites every table.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction, because SQLite refuses VACUUM inside a transaction; the
      // inTransaction check skips VACUUM when a caller's enclosing transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CategoryDao categoryDao() {
    // The unsynchronized check avoids the lock once the DAO exists; the second check, under the
    // lock, stops two threads from each building one. The other accessors follow the same pattern.
    if (_categoryDao == null) {
      synchronized (this) {
        if (_categoryDao == null) _categoryDao = new CategoryDao_Impl(this);
      }
    }
    return _categoryDao;
  }

  @Override
  public FeedDao feedDao() {
    if (_feedDao == null) {
      synchronized (this) {
        if (_feedDao == null) _feedDao = new FeedDao_Impl(this);
      }
    }
    return _feedDao;
  }

  @Override
  public EntryDao entryDao() {
    if (_entryDao == null) {
      synchronized (this) {
        if (_entryDao == null) _entryDao = new EntryDao_Impl(this);
      }
    }
    return _entryDao;
  }

  @Override
  public EntrySearchDao entrySearchDao() {
    if (_entrySearchDao == null) {
      synchronized (this) {
        if (_entrySearchDao == null) _entrySearchDao = new EntrySearchDao_Impl(this);
      }
    }
    return _entrySearchDao;
  }

  @Override
  public ModuleMavDao mavModuleDao() {
    if (_moduleMavDao == null) {
      synchronized (this) {
        if (_moduleMavDao == null) _moduleMavDao = new ModuleMavDao_Impl(this);
      }
    }
    return _moduleMavDao;
  }

  @Override
  public YoutubeVideoDao youtubeVideoDao() {
    if (_youtubeVideoDao == null) {
      synchronized (this) {
        if (_youtubeVideoDao == null) _youtubeVideoDao = new YoutubeVideoDao_Impl(this);
      }
    }
    return _youtubeVideoDao;
  }

  @Override
  public YoutubeSearchDao youtubeSearchDao() {
    if (_youtubeSearchDao == null) {
      synchronized (this) {
        if (_youtubeSearchDao == null) _youtubeSearchDao = new YoutubeSearchDao_Impl(this);
      }
    }
    return _youtubeSearchDao;
  }

  @Override
  public DummyDao dummyDao() {
    if (_dummyDao == null) {
      synchronized (this) {
        if (_dummyDao == null) _dummyDao = new DummyDao_Impl(this);
      }
    }
    return _dummyDao;
  }
}
