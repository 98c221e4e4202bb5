/*
 * Declares the queries on feed_entry that EntryDao_Impl implements: inserts and updates of whole
 * entities, lookups by id, feed and url, bulk changes to the read and bookmark flags keyed by url,
 * deletions, text search, and the paged lists with their matching id arrays.
 */
package feed.reader.app.db.dao.feed;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import feed.reader.app.db.entity.feed.EntryEntity;

import java.util.List;

/**
 * The feed_entry table. Lists are newest first (dateMillis, then id, descending); the paging
 * sources and the pager's id arrays use the same filters and order, so a list position is a pager
 * index.
 */
@Dao
public interface EntryDao {
    /**
     * REPLACE: an entry whose id already exists overwrites that row, and id 0 gets a new row; the
     * returned ids follow the list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertEntries(List<EntryEntity> entries);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertEntry(EntryEntity entry);

    /**
     * Matches rows by id and returns how many rows changed; an entry without a row adds nothing.
     */
    @Update
    int updateEntries(List<EntryEntity> entries);

    @Query("SELECT * FROM feed_entry WHERE id = :entryId LIMIT 1")
    EntryEntity loadEntryById(int entryId);

    /**
     * Runs the same query as loadEntryById; both return null when no row has the id.
     */
    @Query("SELECT * FROM feed_entry WHERE id = :entryId LIMIT 1")
    EntryEntity getEntryById(int entryId);

    @Query("SELECT id FROM feed_entry ORDER BY dateMillis DESC, id DESC")
    List<Integer> loadEntriesIds();

    /**
     * LIMIT 1 returns a single row even when a feed holds the url more than once.
     */
    @Query("SELECT * FROM feed_entry WHERE feedId = :feedId AND url = :url LIMIT 1")
    EntryEntity getEntryByFeedIdAndUrl(int feedId, String url);

    @Query("SELECT * FROM feed_entry WHERE url = :url LIMIT 1")
    EntryEntity getEntryByUrl(String url);

    @Query("SELECT url FROM feed_entry WHERE id = :entryId LIMIT 1")
    String getEntryUrlById(int entryId);

    @Query("SELECT url FROM feed_entry WHERE isUnread = 0")
    List<String> loadReadEntriesUrls();

    /**
     * Room expands :urls into one placeholder per element.
     */
    @Query("UPDATE feed_entry SET isUnread = :isUnread WHERE url IN (:urls)")
    void updateEntriesUnreadByUrl(int isUnread, List<String> urls);

    @Query("SELECT url FROM feed_entry WHERE isBookmarked = 1")
    List<String> loadBookmarkedEntriesUrls();

    @Query("UPDATE feed_entry SET isBookmarked = :isBookmarked WHERE url IN (:urls)")
    void updateEntriesBookmarkByUrl(int isBookmarked, List<String> urls);

    @Query("SELECT COUNT(id) FROM feed_entry WHERE feedId = :feedId AND url = :url")
    int getNumEntriesByFeed(int feedId, String url);

    /**
     * Overload that matches on title and date instead of url; both return 0 when nothing matches.
     */
    @Query("SELECT COUNT(id) FROM feed_entry WHERE feedId = :feedId AND title = :title AND date = :date")
    int getNumEntriesByFeed(int feedId, String title, String date);

    @Query("DELETE FROM feed_entry WHERE feedId = :feedId")
    void deleteEntriesByFeedId(int feedId);

    @Query("DELETE FROM feed_entry WHERE url = :url")
    void deleteEntryByUrl(String url);

    @Query("DELETE FROM feed_entry WHERE url IN (:urls)")
    void deleteEntriesByUrls(List<String> urls);

    @Query("DELETE FROM feed_entry WHERE id IN (:entryIds)")
    void deleteEntriesByIds(List<Integer> entryIds);

    @Query("SELECT * FROM feed_entry WHERE isBookmarked = 1 ORDER BY dateMillis DESC, id DESC")
    DataSource.Factory<Integer, EntryEntity> loadAllBookmarkedEntriesNewestFirst();

    /**
     * Only entries whose feedId points at a feed row in the category appear; entries whose feed
     * has no row are left out.
     */
    @Query("SELECT feed_entry.* FROM feed_entry INNER JOIN feed ON feed_entry.feedId = feed.id WHERE feed.categoryId = :catId ORDER BY feed_entry.dateMillis DESC, feed_entry.id DESC")
    DataSource.Factory<Integer, EntryEntity> loadAllEntriesByCategoryNewestFirst(int catId);

    @Query("SELECT * FROM feed_entry WHERE feedId = :feedId ORDER BY dateMillis DESC, id DESC")
    DataSource.Factory<Integer, EntryEntity> loadAllEntriesByFeedNewestFirst(int feedId);

    @Query("SELECT * FROM feed_entry WHERE isShowInHome = 1 ORDER BY dateMillis DESC, id DESC")
    DataSource.Factory<Integer, EntryEntity> loadAllEntriesNewestFirst();

    @Query("SELECT feed_entry.id FROM feed_entry INNER JOIN feed ON feed_entry.feedId = feed.id WHERE feed.categoryId = :catId ORDER BY feed_entry.dateMillis DESC, feed_entry.id DESC")
    int[] getEntryIdsByCategoryNewestFirst(int catId);

    @Query("SELECT id FROM feed_entry WHERE feedId = :feedId ORDER BY dateMillis DESC, id DESC")
    int[] getEntryIdsByFeedNewestFirst(int feedId);

    @Query("SELECT id FROM feed_entry WHERE isShowInHome = 1 ORDER BY dateMillis DESC, id DESC")
    int[] getEntryIdsNewestFirst();

    /**
     * Substring match on title or content; SQLite's LIKE ignores ASCII case, and a % or _ in the
     * query acts as a wildcard.
     */
    @Query("SELECT * FROM feed_entry WHERE title LIKE '%' || :query || '%' OR content LIKE '%' || :query || '%' ORDER BY dateMillis DESC, id DESC")
    List<EntryEntity> searchAllEntries(String query);

    /**
     * GROUP BY url yields one row per url; url != :currentUrl also drops rows whose url is NULL,
     * and a null currentUrl matches no row.
     */
    @Query("SELECT * FROM feed_entry WHERE isUnread = 1 AND url != :currentUrl GROUP BY url ORDER BY dateMillis DESC, id DESC LIMIT :limit")
    List<EntryEntity> getUnreadEntriesGroupByUrl(String currentUrl, int limit);

    /**
     * Same as above without the unread filter; LIMIT caps the number of distinct urls returned.
     */
    @Query("SELECT * FROM feed_entry WHERE url != :currentUrl GROUP BY url ORDER BY dateMillis DESC, id DESC LIMIT :limit")
    List<EntryEntity> getAllEntriesGroupByUrl(String currentUrl, int limit);
}
