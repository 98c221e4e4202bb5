/*
 * Declares the store for YouTube search results: batch insert, clearing every row, and a factory
 * for paged reads.
 */
package feed.reader.app.db.dao.modules.youtube;

import androidx.paging.DataSource;

import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;

import java.util.List;

public interface YoutubeSearchDao {
    void insertYoutubeVideos(List<YoutubeSearchEntity> youtubeSearchEntities);

    void deleteYoutubeSearchedVideos();

    DataSource.Factory<Integer, YoutubeSearchEntity> loadPagedVideos();
}
