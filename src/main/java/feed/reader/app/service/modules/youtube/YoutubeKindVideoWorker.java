/*
 * Fetches video details for one numeric kind id from the YouTube Data API in the background and
 * saves them through the repository. The two static methods enqueue one-time work that carries the
 * kind id, a channel or playlist id and two flags. doWork first lists video ids for a channel or
 * playlist page, then requests details for those ids, turns them into entities, and inserts new
 * rows or updates existing ones. When a refresh gets no usable result from the API, it parses an
 * RSS feed instead. A next-page token and a searching flag are kept per kind in PrefUtils, and
 * every path out of doWork clears the searching flag.
 */
package feed.reader.app.service.modules.youtube;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.api.youtube.YoutubeRestClient;
import feed.reader.app.api.youtube.model.playlistitems.PContentDetails;
import feed.reader.app.api.youtube.model.playlistitems.Playlist;
import feed.reader.app.api.youtube.model.playlistitems.PlaylistItem;
import feed.reader.app.api.youtube.model.search.channel.Channel;
import feed.reader.app.api.youtube.model.search.channel.ChannelItem;
import feed.reader.app.api.youtube.model.search.channel.ChannelItemId;
import feed.reader.app.api.youtube.model.videos.Item;
import feed.reader.app.api.youtube.model.videos.Video;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.parser.XmlParser;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import retrofit2.Response;

import timber.log.Timber;

public class YoutubeKindVideoWorker extends Worker {
    /**
     * Set from the constructor and used by getHtmlDocument for the user agent; doWork replaces a
     * null value with the application context before any fetch.
     */
    private Context mContext;

    /**
     * Public tag prefix; the kind id is appended, so kind 7 is tagged
     * "tag_kind_video_refresh_work7" and each kind's work can be found by its own tag.
     */
    public static final String KIND_VIDEO_REFRESH_WORK = "tag_kind_video_refresh_work";
    /**
     * Unique work name prefix; with the kind id appended, each kind has at most one pending or
     * running refresh under this name.
     */
    private static final String KIND_VIDEO_REFRESH_WORK_NAME = "kind_video_refresh_work";

    public static final String KIND_LOAD_MORE_WORK = "tag_kind_load_more_work";
    private static final String KIND_LOAD_MORE_WORK_NAME = "kind_load_more_work";

    public YoutubeKindVideoWorker(Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    /**
     * Enqueues a first-page fetch for one kind; uniqueId is a channel id when isChannel is true,
     * otherwise a playlist id.
     */
    public static void refreshWork(Context context, int kindId,
                                   String uniqueId, boolean isChannel) {
        // These keys and types must match the reads in doWork, or the worker sees its defaults (id
        // 0, is_channel true).
        Data data = new Data.Builder()
                .putInt("id", kindId)
                .putString("unique_id", uniqueId)
                .putBoolean("is_channel", isChannel)
                .putBoolean("is_load_more", false)
                .build();
        OneTimeWorkRequest updateWork =
                new OneTimeWorkRequest.Builder(YoutubeKindVideoWorker.class)
                        .setInputData(data)
                        .addTag(KIND_VIDEO_REFRESH_WORK + kindId)
                        .build();
        // KEEP drops this request if work with the same unique name is still pending or running,
        // so repeated taps don't stack refreshes.
        WorkManager.getInstance(context)
                .beginUniqueWork(KIND_VIDEO_REFRESH_WORK_NAME + kindId, ExistingWorkPolicy.KEEP, updateWork)
                .enqueue();
    }

    /**
     * Same input as refreshWork but with is_load_more true; the separate unique name lets a
     * load-more and a refresh for the same kind run side by side.
     */
    public static void loadMoreWork(Context context, int kindId,
                                    String uniqueId, boolean isChannel) {
        try {
            Data data = new Data.Builder()
                    .putInt("id", kindId)
                    .putString("unique_id", uniqueId)
                    .putBoolean("is_channel", isChannel)
                    .putBoolean("is_load_more", true)
                    .build();
            OneTimeWorkRequest updateWork =
                    new OneTimeWorkRequest.Builder(YoutubeKindVideoWorker.class)
                            .setInputData(data)
                            .addTag(KIND_LOAD_MORE_WORK + kindId)
                            .build();
            WorkManager.getInstance(context)
                    .beginUniqueWork(KIND_LOAD_MORE_WORK_NAME + kindId, ExistingWorkPolicy.KEEP, updateWork)
                    .enqueue();
        } catch (Exception e) {
            // An enqueue failure is swallowed, so the caller never learns the work was not
            // scheduled.
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Runs on WorkManager's background thread, so the blocking Retrofit execute() calls and the
     * Jsoup fetch are allowed here.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        if (mContext == null) mContext = context;
        // A missing id falls back to 0, which then keys the token and searching flag in
        // preferences.
        int kindId = getInputData().getInt("id", 0);
        try {
            DataRepository repo = ((MyApplication) context).getRepository();
            // Page size for the list requests; the detail request gets at most this many ids.
            int maxResults = 20;
            String apiKey = RemoteConfig.getApiAndroidDeveloperKey();
            String regionCode = AppUtils.getCountryCode(context);
            // With no country code from the device, results are requested for the US region.
            if (TextUtils.isEmpty(regionCode)) regionCode = "US";
            String uniqueId = getInputData().getString("unique_id");
            boolean isChannel = getInputData().getBoolean("is_channel", true);
            boolean isLoadMore = getInputData().getBoolean("is_load_more", false);
            // The stored token is only used for a load-more; a refresh always asks for the first
            // page and then overwrites the token.
            String nextPageToken = PrefUtils.getYoutubeNextPageToken(context, kindId);
            List<String> videoIds = null;
            if (isChannel) {
                Response<Channel> response;
                // A load-more with an empty token, for example after the last page, requests the
                // first page again; the resulting rows match existing ones and become updates.
                if (isLoadMore && !TextUtils.isEmpty(nextPageToken)) {
                    response = YoutubeRestClient.getYoutubeInterface().getChannelVideos(uniqueId, apiKey, regionCode, nextPageToken, maxResults).execute();
                } else {
                    response = YoutubeRestClient.getYoutubeInterface().getChannelVideos(uniqueId, apiKey, regionCode, maxResults).execute();
                }
                if (BuildConfig.DEBUG) {
                    String loadingType = !isLoadMore ? "" : "(More)";
                    Timber.d("doWork(channel) %s isSuccessful= %s, uniqueId= %s\nurl= %s", loadingType,
                            response.isSuccessful(), uniqueId, response.raw().request().url().uri().toString());
                }
                if (response.isSuccessful()) {
                    Channel channel = response.body();
                    if (channel != null) {
                        // The token is stored before the ids are read, so an empty or missing
                        // token from the API clears the stored one and marks the end of the list.
                        setNextPageToken(context, kindId, channel.nextPageToken);
                        videoIds = getChannelVideoIds(channel);
                    }
                }
            } else {
                Response<Playlist> response;
                if (isLoadMore && !TextUtils.isEmpty(nextPageToken)) {
                    response = YoutubeRestClient.getYoutubeInterface().getPlaylistVideos(uniqueId, apiKey, regionCode, nextPageToken, maxResults).execute();
                } else {
                    response = YoutubeRestClient.getYoutubeInterface().getPlaylistVideos(uniqueId, apiKey, regionCode, maxResults).execute();
                }
                if (BuildConfig.DEBUG) {
                    String loadingType = !isLoadMore ? "" : "(More)";
                    Timber.d("doWork(playlist) %s isSuccessful= %s, uniqueId= %s\nurl= %s", loadingType,
                            response.isSuccessful(), uniqueId, response.raw().request().url().uri().toString());
                }
                if (response.isSuccessful()) {
                    Playlist playlist = response.body();
                    if (playlist != null) {
                        setNextPageToken(context, kindId, playlist.nextPageToken);
                        videoIds = getPlaylistVideoIds(playlist);
                    }
                }
            }
            if (videoIds != null && !videoIds.isEmpty()) {
                // Ids are sent in one call as a comma list, e.g. ["a1","b2"] becomes "a1,b2".
                String ids = TextUtils.join(",", videoIds);
                Response<Video> response = YoutubeRestClient.getYoutubeInterface().getVideoDetails(ids, apiKey).execute();
                if (BuildConfig.DEBUG)
                    Timber.d("doWork(video) isSuccessful= %s \nurl= %s", response.isSuccessful(),
                            response.raw().request().url().uri().toString());
                if (response.isSuccessful()) {
                    Video video = response.body();
                    if (video != null) {
                        List<YoutubeVideoEntity> videoList = getVideoList(kindId, video);
                        // A detail response that yields no entities falls through to the RSS feed,
                        // but only on a refresh.
                        if (!videoList.isEmpty()) {
                            inputKindVideos(repo, kindId, videoList);
                        } else {
                            // A load-more never uses the feed; it leaves stored data unchanged
                            // when the API gives nothing.
                            if (!isLoadMore) inputKindVideosFromXml(repo, kindId, uniqueId, isChannel);
                        }
                    } else {
                        if (!isLoadMore) inputKindVideosFromXml(repo, kindId, uniqueId, isChannel);
                    }
                } else {
                    if (!isLoadMore) inputKindVideosFromXml(repo, kindId, uniqueId, isChannel);
                }
            } else {
                // Reached when the list request failed, had no body, or gave no ids.
                if (!isLoadMore) inputKindVideosFromXml(repo, kindId, uniqueId, isChannel);
            }
        } catch (Exception e) {
            // Any error, including an IOException from the feed fetch, ends the work as failed;
            // WorkManager does not retry a failure.
            if (BuildConfig.DEBUG) e.printStackTrace();
            // The searching flag is cleared here too, so a failed run does not leave the kind
            // marked as searching.
            PrefUtils.setIsYoutubeSearching(context, kindId, false);
            return ListenableWorker.Result.failure();
        }
        PrefUtils.setIsYoutubeSearching(context, kindId, false);
        return ListenableWorker.Result.success();
    }

    /**
     * Stores the new token only when it differs ignoring case from the stored one; a null or empty
     * token is stored as "".
     */
    private void setNextPageToken(Context context, int kindId, String nextPageToken) {
        String oldNextPageToken = PrefUtils.getYoutubeNextPageToken(context, kindId);
        if (!TextUtils.isEmpty(nextPageToken)) {
            if (!oldNextPageToken.equalsIgnoreCase(nextPageToken)) {
                PrefUtils.setYoutubeNextPageToken(context, kindId, nextPageToken);
            }
        } else {
            PrefUtils.setYoutubeNextPageToken(context, kindId, "");
        }
    }

    /**
     * Collects the videoId of each search item, skipping items with no id object or an empty
     * videoId; returns an empty list, never null.
     */
    private List<String> getChannelVideoIds(Channel channel) {
        List<String> videoIds = new ArrayList<>();
        List<ChannelItem> items = channel.items;
        if (items != null && !items.isEmpty()) {
            for (ChannelItem item : items) {
                ChannelItemId itemId = item.id;
                if (itemId != null) {
                    String videoId = itemId.videoId;
                    if (!TextUtils.isEmpty(videoId)) {
                        videoIds.add(videoId);
                    }
                }
            }
        }
        return videoIds;
    }

    /**
     * Playlist items carry the video id under contentDetails; items lacking it are skipped, and
     * the result is never null.
     */
    private List<String> getPlaylistVideoIds(Playlist playlist) {
        List<String> videoIds = new ArrayList<>();
        List<PlaylistItem> items = playlist.items;
        if (items != null && !items.isEmpty()) {
            for (PlaylistItem item : items) {
                PContentDetails contentDetails = item.contentDetails;
                if (contentDetails != null) {
                    String videoId = contentDetails.videoId;
                    if (!TextUtils.isEmpty(videoId)) {
                        videoIds.add(videoId);
                    }
                }
            }
        }
        return videoIds;
    }

    /**
     * Saves nothing when the feed gives no entries, so existing rows stay as they are.
     */
    private void inputKindVideosFromXml(DataRepository repo, int kindId,
                                        String uniqueId, boolean isChannel) throws IOException {
        List<YoutubeVideoEntity> videoList = getVideoListFromXml(kindId, uniqueId, isChannel);
        if (!videoList.isEmpty()) {
            inputKindVideos(repo, kindId, videoList);
        }
    }

    private List<YoutubeVideoEntity> getVideoListFromXml(int kindId,
                                                         String uniqueId, boolean isChannel) throws IOException {
        String channelRssUrl = RemoteConfig.getYoutubeChannelRssUrl();
        String playlistRssUrl = RemoteConfig.getYoutubePlaylistRssUrl();
        // The remote URL template gets uniqueId as its format argument, with the channel or
        // playlist template chosen by isChannel.
        String url = String.format(isChannel ? channelRssUrl : playlistRssUrl, uniqueId);
        Document document = getHtmlDocument(url);
        XmlParser xmlParser = new XmlParser();
        return xmlParser.getVideoListFromXml(kindId, document);
    }

    private List<YoutubeVideoEntity> getVideoList(int kindId, Video video) {
        List<YoutubeVideoEntity> videoEntityList = new ArrayList<>();
        // The pattern groups digits in threes, e.g. 1234567 formats as 1,234,567.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###,###");
        List<Item> items = video.items;
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                // Each item is converted inside its own try, so an item with a null snippet or a
                // bad date is dropped while the rest are kept.
                try {
                    String date = item.snippet.publishedAt;
                    String liveEvent = item.snippet.liveBroadcastContent;
                    long dateMillis = MyDateUtils.parseTimestampToMillis(date, true);
                    boolean isLive = false;
                    // Only the value "live" in any case marks a video as live; "upcoming" or
                    // "none" leave it false.
                    if (!TextUtils.isEmpty(liveEvent)) isLive = liveEvent.equalsIgnoreCase("live");
                    String channel = "";
                    String channelId = "";
                    // The channel title is taken only when the channel id is present, so both
                    // fields are either filled or both "".
                    if (!TextUtils.isEmpty(item.snippet.channelId)) {
                        channel = item.snippet.channelTitle;
                        channelId = item.snippet.channelId;
                    }
                    String duration = "";
                    if (item.contentDetails != null) {
                        duration = MyDateUtils.formatDuration(item.contentDetails.duration);
                        if (!TextUtils.isEmpty(duration)) {
                            // The split pattern matches a colon; if the first segment starts with
                            // 0, one leading character is cut: "05:30" becomes "5:30", "00:45"
                            // becomes "0:45".
                            String[] res = TextUtils.split(duration, "\\:");
                            if (res != null && res.length > 0 && res[0].startsWith("0")) {
                                duration = duration.substring(1);
                            }
                        }
                    }
                    // A live video shows "LIVE" in place of any computed duration.
                    if (isLive) duration = "LIVE";
                    String viewCount = "";
                    if (item.statistics != null) {
                        viewCount = item.statistics.viewCount;
                        if (!TextUtils.isEmpty(viewCount)) {
                            // If formatting fails, views keeps the raw count string from the API.
                            try {
                                viewCount = AppUtils.formatViewCount(formatter, viewCount);
                            } catch (Exception e) {
                                if (BuildConfig.DEBUG) e.printStackTrace();
                            }
                        }
                    }
                    String thumb = "";
                    // The largest thumbnail wins in the order maxres, standard, high; with none of
                    // these the URL stays "".
                    if (item.snippet.thumbnails != null) {
                        if (item.snippet.thumbnails.maxres != null) {
                            thumb = item.snippet.thumbnails.maxres.url;
                        } else if (item.snippet.thumbnails.standard != null) {
                            thumb = item.snippet.thumbnails.standard.url;
                        } else if (item.snippet.thumbnails.high != null) {
                            thumb = item.snippet.thumbnails.high.url;
                        }
                    }
                    YoutubeVideoEntity videoEntity = new YoutubeVideoEntity();
                    videoEntity.kindId = kindId;
                    videoEntity.videoId = item.id;
                    videoEntity.title = item.snippet.title;
                    videoEntity.channel = channel;
                    videoEntity.channelId = channelId;
                    videoEntity.date = date;
                    videoEntity.dateMillis = dateMillis;
                    // The live flag is stored as an int, 1 for live and 0 otherwise.
                    videoEntity.isLive = isLive ? 1 : 0;
                    videoEntity.duration = duration;
                    videoEntity.views = viewCount;
                    videoEntity.thumbUrl = thumb;
                    videoEntityList.add(videoEntity);
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            }
        }
        return videoEntityList;
    }

    /**
     * Splits the list into inserts for unseen (kindId, videoId) pairs and updates for existing
     * ones. An update keeps the stored row id and duration and takes title, channel, channel id,
     * date, live flag, views and thumbnail from the fresh entity.
     */
    private void inputKindVideos(DataRepository repo, int kindId, List<YoutubeVideoEntity> videoList) {
        if (!videoList.isEmpty()) {
            List<YoutubeVideoEntity> newVideoList = new ArrayList<>();
            List<YoutubeVideoEntity> oldVideoList = new ArrayList<>();
            for (YoutubeVideoEntity video : videoList) {
                // Existence is checked per video by (kindId, videoId), one count query each, plus
                // a second lookup for those found.
                if (!isKindVideoExists(repo, video)) {
                    newVideoList.add(video);
                } else {
                    // A count above zero makes this row present; if the count query threw, the
                    // video was already classed as new and goes to the insert list.
                    YoutubeVideoEntity v = repo.getYoutubeVideoByKindIdAndVideoId(video.kindId, video.videoId);
                    YoutubeVideoEntity oldVideo = new YoutubeVideoEntity();
                    oldVideo.id = v.id;
                    oldVideo.kindId = v.kindId;
                    oldVideo.videoId = v.videoId;
                    oldVideo.title = video.title;
                    oldVideo.channel = video.channel;
                    oldVideo.channelId = video.channelId;
                    oldVideo.date = video.date;
                    oldVideo.dateMillis = video.dateMillis;
                    oldVideo.isLive = video.isLive;
                    oldVideo.duration = v.duration;
                    oldVideo.views = video.views;
                    oldVideo.thumbUrl = video.thumbUrl;
                    oldVideoList.add(oldVideo);
                }
            }
            if (!newVideoList.isEmpty()) {
                // Returns one row id per inserted entity; its length is the count in the debug
                // log.
                long[] rowIds = repo.insertYoutubeVideos(newVideoList);
                if (BuildConfig.DEBUG) {
                    Timber.d("%s new kindId-%s video(s) inserted! IDs= %s", String.valueOf(rowIds.length),
                            kindId, Arrays.toString(rowIds));
                }
            }
            if (!oldVideoList.isEmpty()) {
                // Returns how many rows the update changed.
                int result = repo.updateYoutubeVideos(oldVideoList);
                if (BuildConfig.DEBUG) {
                    Timber.d("%s kindId-%s video(s) updated!", String.valueOf(result), kindId);
                }
            }
        }
    }

    /**
     * True when at least one row has this kind id and video id; a failing query is treated as no
     * match.
     */
    private boolean isKindVideoExists(DataRepository repo, YoutubeVideoEntity video) {
        try {
            return repo.getNumYoutubeVideosByKind(video.kindId, video.videoId) > 0;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the RSS URL with Jsoup; ignoreContentType makes it parse the response whatever its
     * content type, redirects are followed, and the request gives up after 30 seconds with an
     * IOException that ends the work as failed.
     */
    private Document getHtmlDocument(String url) throws IOException {
        return Jsoup.connect(url)
                .ignoreContentType(true)
                .userAgent(RemoteConfig.getRandomOrDefaultUserAgent(mContext))
                .followRedirects(true)
                .timeout((int) TimeUnit.SECONDS.toMillis(30))
                .get();
    }
}
