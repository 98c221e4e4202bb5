/*
 * Room DAO over the feed_entry_search table: bulk insert, a paged read of all rows, lookups and
 * counts by feed, URL, title and date, list updates, and deletes.
 */
package feed.reader.app.db.dao.feed;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import feed.reader.app.db.entity.feed.EntrySearchEntity;

import java.util.List;

@Dao
public interface EntrySearchDao {

    @Insert
    List<Long> insertEntrySearchResult(List<EntrySearchEntity> data);

    /**
     * Returns a paging factory, so the pages it creates query rows in chunks instead of loading
     * the whole table at once.
     */
    @Query("SELECT * FROM feed_entry_search")
    DataSource.Factory<Integer, EntrySearchEntity> loadSearchResult();

    @Query("DELETE FROM feed_entry_search")
    void deleteAllEntrySearchResult();

    /**
     * LIMIT 0, 1 keeps only the first matching row, and Room returns null when nothing matches.
     */
    @Query("SELECT * FROM feed_entry_search WHERE feedId = :feedId AND url = :url LIMIT 0, 1")
    EntrySearchEntity getEntryByFeedIdAndUrl(int feedId, String url);

    @Query("SELECT * FROM feed_entry_search WHERE url = :url LIMIT 0, 1")
    EntrySearchEntity getEntryByUrl(String url);

    @Update
    int updateEntries(List<EntrySearchEntity> entries);

    /**
     * Sets the given flag on every listed URL; an empty list matches nothing.
     */
    @Query("UPDATE feed_entry_search SET isUnread = :isUnread WHERE url IN (:urls)")
    void updateEntriesUnreadByUrl(int isUnread, List<String> urls);

    @Query("DELETE FROM feed_entry_search WHERE url = :url")
    void deleteEntrySearchResultByUrl(String url);

    @Query("SELECT COUNT(id) FROM feed_entry_search WHERE feedId = :feedId AND url = :url")
    int getNumEntriesByFeed(int feedId, String url);

    /**
     * Overload that matches on feed, title and date instead of URL; a result above zero means such
     * a row is already stored.
     */
    @Query("SELECT COUNT(id) FROM feed_entry_search WHERE feedId = :feedId AND title = :title AND date = :date")
    int getNumEntriesByFeed(int feedId, String title, String date);
}
