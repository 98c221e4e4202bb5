/*
 * Declares the Retrofit endpoints that read YouTube Data API resources: playlist and channel
 * details, the video ids of a playlist, a channel or a text search, and the details of a video.
 * Each path fixes a fields filter and a part list in its query string, and Retrofit appends the
 * @Query arguments after them, so responses carry only the listed fields. List calls come in
 * pairs: the overload without a token fetches the first page, and each later page passes the
 * previous response's nextPageToken to the overload taking pageToken. List responses hold only
 * video ids and nextPageToken, so title, thumbnails, duration and view count come only from
 * getVideoDetails.
 */
package feed.reader.app.api.youtube;

import feed.reader.app.api.youtube.model.kind.YoutubeKind;
import feed.reader.app.api.youtube.model.playlistitems.Playlist;
import feed.reader.app.api.youtube.model.search.YoutubeSearch;
import feed.reader.app.api.youtube.model.search.channel.Channel;
import feed.reader.app.api.youtube.model.videos.Video;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path rather than
 * its host root. Retrofit leaves a null region or pageToken argument out of the request, while
 * maxResults is a primitive int and is always sent. Channel and search listings both use the
 * search endpoint restricted to type=video. The channel form adds order=date, so its pages run
 * newest first, while search results keep the service's default order. The playlist and channel
 * detail calls share the YoutubeKind result, selecting id, kind and snippet title.
 */
public interface YoutubeInterface {
    // ######## PLAYLIST HANDLING ########
    // Playlist details
    @GET("playlists?fields=items(id,kind,snippet/title)&part=snippet")
    Call<YoutubeKind> getPlaylistDetails(@Query("id") String playlistId, @Query("key") String apiKey);

    // Information of videos in a playlist
    @GET("playlistItems?fields=items/contentDetails/videoId,nextPageToken&part=contentDetails")
    Call<Playlist> getPlaylistVideos(@Query("playlistId") String playlistId,
                                     @Query("key") String apiKey,
                                     @Query("regionCode") String region,
                                     @Query("maxResults") int maxResults);

    // Pagination
    @GET("playlistItems?fields=items/contentDetails/videoId,nextPageToken&part=contentDetails")
    Call<Playlist> getPlaylistVideos(@Query("playlistId") String playlistId,
                                     @Query("key") String apiKey,
                                     @Query("regionCode") String region,
                                     @Query("pageToken") String nextPageToken,
                                     @Query("maxResults") int maxResults);

    // ######## CHANNEL HANDLING ########
    // Channel details
    @GET("channels?fields=items(id,kind,snippet/title)&part=snippet")
    Call<YoutubeKind> getChannelDetails(@Query("id") String channelId, @Query("key") String apiKey);

    // Channel's videos, newest first
    @GET("search?type=video&fields=items/id/videoId,nextPageToken&part=snippet&order=date")
    Call<Channel> getChannelVideos(@Query("channelId") String channelId,
                                   @Query("key") String apiKey,
                                   @Query("regionCode") String region,
                                   @Query("maxResults") int maxResults);

    // Pagination
    @GET("search?type=video&fields=items/id/videoId,nextPageToken&part=snippet&order=date")
    Call<Channel> getChannelVideos(@Query("channelId") String channelId,
                                   @Query("key") String apiKey,
                                   @Query("regionCode") String region,
                                   @Query("pageToken") String nextPageToken,
                                   @Query("maxResults") int maxResults);

    // ######## SEARCH HANDLING ########
    // Get queried video list
    @GET("search?type=video&fields=items/id/videoId,nextPageToken&part=snippet")
    Call<YoutubeSearch> getSearchedVideos(@Query("q") String query,
                                          @Query("key") String apiKey,
                                          @Query("regionCode") String region,
                                          @Query("maxResults") int maxResults);

    // Pagination
    @GET("search?type=video&fields=items/id/videoId,nextPageToken&part=snippet")
    Call<YoutubeSearch> getSearchedVideos(@Query("q") String query,
                                          @Query("key") String apiKey,
                                          @Query("regionCode") String region,
                                          @Query("pageToken") String nextPageToken,
                                          @Query("maxResults") int maxResults);

    // ######## VIDEOS HANDLING ########
    // Get video details
    @GET("videos?fields=items(id,snippet(publishedAt,channelId,title,channelTitle,liveBroadcastContent,thumbnails(maxres,standard,high)),contentDetails/duration,statistics/viewCount)&part=snippet,contentDetails,statistics")
    Call<Video> getVideoDetails(@Query("id") String videoId, @Query("key") String apiKey);
}
