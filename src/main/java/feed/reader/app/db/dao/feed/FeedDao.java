/*
 * Room DAO over the feed table: clears and bulk inserts feeds, and reads them for search,
 * fetching, notification and lookup by URL, site URL or id.
 */
package feed.reader.app.db.dao.feed;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import feed.reader.app.db.entity.feed.FeedEntity;

import java.util.List;

@Dao
public interface FeedDao {

    @Query("DELETE FROM feed")
    void deleteAllFeeds();

    @Insert
    long[] insertAll(List<FeedEntity> data);

    @Query("SELECT * FROM feed")
    List<FeedEntity> loadFeedsForSearch();

    /**
     * Keeps only enabled feeds whose currentErrorCount is still below maxErrorCount, and reads six
     * columns, so other entity fields keep their defaults.
     */
    @Query("SELECT feed_id, type, url, categoryName, maxErrorCount, currentErrorCount FROM feed WHERE enabled = 1 AND currentErrorCount < maxErrorCount ORDER BY feed_id")
    List<FeedEntity> loadFeedsForFetch();

    /**
     * LIMIT 0, :limit returns the first limit feeds in feed_id order, e.g. limit 5 yields at most
     * five.
     */
    @Query("SELECT feed_id, type, url, categoryName, maxErrorCount, currentErrorCount FROM feed WHERE enabled = 1 AND currentErrorCount < maxErrorCount ORDER BY feed_id LIMIT 0, :limit")
    List<FeedEntity> loadFeedsForFetch(int limit);

    @Query("SELECT feed_id, type, url, categoryName, maxErrorCount, currentErrorCount FROM feed WHERE enabled = 1 AND currentErrorCount < maxErrorCount AND categoryId = :categoryId ORDER BY feed_id")
    List<FeedEntity> loadFeedsForFetchByCategory(int categoryId);

    /**
     * The adsSiteUrl > '' test excludes rows whose adsSiteUrl is NULL or empty.
     */
    @Query("SELECT feed_id, url, adsSiteUrl FROM feed WHERE enabled = 1 AND currentErrorCount < maxErrorCount AND adsSiteUrl > ''")
    List<FeedEntity> loadFeedsForNotification();

    @Query("SELECT * FROM feed WHERE url = :data")
    FeedEntity getFeedByUrl(String data);

    /**
     * Fills only the id and the two error counts, and gives null when no feed has that id.
     */
    @Query("SELECT feed_id, maxErrorCount, currentErrorCount FROM feed WHERE feed_id = :id")
    FeedEntity getFeedById(int id);

    @Query("SELECT * FROM feed WHERE adsSiteUrl = :data limit 0, 1")
    FeedEntity getFeedForSearchBySiteUrl(String data);
}
