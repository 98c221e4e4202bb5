/*
 * Declares the app's Room database as one abstract accessor per DAO plus the database file name;
 * AppDatabase_Impl supplies the tables and creates each DAO on first use, and MyApplication builds
 * the database once and hands it to DataRepository.
 */
package feed.reader.app.db;

import androidx.room.RoomDatabase;

import feed.reader.app.db.dao.DummyDao;
import feed.reader.app.db.dao.feed.CategoryDao;
import feed.reader.app.db.dao.feed.EntryDao;
import feed.reader.app.db.dao.feed.EntrySearchDao;
import feed.reader.app.db.dao.feed.FeedDao;
import feed.reader.app.db.dao.modules.ModuleMavDao;
import feed.reader.app.db.dao.modules.youtube.YoutubeSearchDao;
import feed.reader.app.db.dao.modules.youtube.YoutubeVideoDao;

/**
 * The app's Room database. Room.databaseBuilder finds its implementation, the hand-written
 * AppDatabase_Impl, by name.
 */
public abstract class AppDatabase extends RoomDatabase {

    /**
     * File name passed through to the open helper as config.name; a different name opens a
     * different database file.
     */
    public static final String DATABASE_NAME = "feed-reader-db";

    public abstract CategoryDao categoryDao();

    public abstract FeedDao feedDao();

    public abstract EntryDao entryDao();

    public abstract EntrySearchDao entrySearchDao();

    public abstract ModuleMavDao mavModuleDao();

    public abstract YoutubeVideoDao youtubeVideoDao();

    public abstract YoutubeSearchDao youtubeSearchDao();

    public abstract DummyDao dummyDao();
}
