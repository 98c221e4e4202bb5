/*
 * Room DAO whose single query deletes every row of feed_entry.
 */
package feed.reader.app.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface DummyDao {

    @Query("DELETE FROM feed_entry")
    void deleteAll();
}
