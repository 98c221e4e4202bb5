/*
 * Declares the store for YouTube videos grouped by an integer kind. It offers batch insert, update
 * and delete that return row ids or counts, lookups by kind and video id, and paged sources per
 * channel or playlist.
 */
package feed.reader.app.db.dao.modules.youtube;

import androidx.paging.DataSource;

import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;

import java.util.List;

public interface YoutubeVideoDao {
    long[] insertYoutubeVideos(List<YoutubeVideoEntity> youtubeVideoEntities);

    int updateYoutubeVideos(List<YoutubeVideoEntity> youtubeVideoEntities);

    int deleteAllYoutubeVideos(List<YoutubeVideoEntity> youtubeVideoEntities);

    List<YoutubeVideoEntity> getYoutubeVideoList();

    YoutubeVideoEntity getYoutubeVideoByKindIdAndVideoId(int idKind, String videoId);

    DataSource.Factory<Integer, YoutubeVideoEntity> loadPagedYoutubeChannelVideos(int channelId);

    DataSource.Factory<Integer, YoutubeVideoEntity> loadPagedYoutubePlaylistVideos(int playlistId);

    /**
     * Returns a count for a kind and video id, which callers can use to test for an existing row.
     */
    int getNumYoutubeVideosByKind(int idKind, String videoId);

    void deleteAllYoutubeVideosByKindId(int idKind);
}
