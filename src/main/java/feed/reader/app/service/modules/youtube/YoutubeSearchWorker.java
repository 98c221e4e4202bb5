/*
 * Runs a YouTube keyword search in the background with WorkManager and stores the videos it finds
 * in the local database. searchWork and loadMoreWork queue this worker under two separate unique
 * names, each with REPLACE, so a newer request of one kind replaces the pending one of that kind,
 * while a search and a load-more never cancel each other. doWork makes two API calls. The first is
 * a search whose page token is kept in preferences between runs; the second is a details lookup
 * for the returned video ids, whose items getVideoList turns into entities for DataRepository. A
 * first-page search that yields nothing ends as a failure whose output data carries an
 * is_search_with_webview flag.
 */
package feed.reader.app.service.modules.youtube;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.api.youtube.YoutubeRestClient;
import feed.reader.app.api.youtube.model.search.SearchItem;
import feed.reader.app.api.youtube.model.search.SearchItemId;
import feed.reader.app.api.youtube.model.search.YoutubeSearch;
import feed.reader.app.api.youtube.model.videos.Item;
import feed.reader.app.api.youtube.model.videos.Thumbnails;
import feed.reader.app.api.youtube.model.videos.Video;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * The input keys search_query and is_load_more are written by the two static enqueue methods and
 * read back in doWork. The public tags let callers look up or observe each kind of request
 * separately.
 */
public class YoutubeSearchWorker extends Worker {
    private static final String TAG = YoutubeSearchWorker.class.getSimpleName();

    /**
     * These unique-work names are used only by beginUniqueWork; the public tags below are attached
     * to the requests separately.
     */
    private static final String VIDEO_SEARCH_WORK_NAME = "video_search_work";
    private static final String LOAD_MORE_WORK_NAME = "search_load_more_work";
    public static final String VIDEO_SEARCH_WORK = "tag_video_search_work";
    public static final String LOAD_MORE_WORK = "tag_search_load_more_work";

    public YoutubeSearchWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void searchWork(final Context context, final String query) {
        Data data = new Data.Builder()
                .putString("search_query", query)
                .putBoolean("is_load_more", false)
                .build();
        OneTimeWorkRequest searchWork = new OneTimeWorkRequest.Builder(YoutubeSearchWorker.class)
                .setInputData(data)
                .addTag(VIDEO_SEARCH_WORK)
                .build();
        // REPLACE cancels any unfinished request under this name, so only the newest first-page
        // search runs instead of queuing behind older ones.
        WorkManager.getInstance(context)
                .beginUniqueWork(VIDEO_SEARCH_WORK_NAME, ExistingWorkPolicy.REPLACE, searchWork)
                .enqueue();
    }

    /**
     * Takes the same input as searchWork except that is_load_more is true. Its own unique name
     * means a load-more never replaces a pending first-page search, nor the other way round.
     */
    public static void loadMoreWork(final Context context, final String query) {
        Data data = new Data.Builder()
                .putString("search_query", query)
                .putBoolean("is_load_more", true)
                .build();
        OneTimeWorkRequest searchWork = new OneTimeWorkRequest.Builder(YoutubeSearchWorker.class)
                .setInputData(data)
                .addTag(LOAD_MORE_WORK)
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(LOAD_MORE_WORK_NAME, ExistingWorkPolicy.REPLACE, searchWork)
                .enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            // Casts the application context to MyApplication; if the cast fails, the
            // ClassCastException lands in the catch block and fails the work.
            DataRepository repo = ((MyApplication) context).getRepository();
            Data data = getInputData();
            String query = data.getString("search_query");
            boolean isLoadMore = data.getBoolean("is_load_more", false);
            // Holds the token saved by setNextPageToken after the previous successful search; it
            // is empty after the last page.
            String nextPageToken = PrefUtils.getYoutubeNextPageToken(context);
            int maxResults = 20;
            String apiKey = RemoteConfig.getApiAndroidDeveloperKey();
            String regionCode = AppUtils.getCountryCode(context);
            // If no country code can be found, the request falls back to the US region.
            if (TextUtils.isEmpty(regionCode))
                regionCode = "US";

            List<String> videoIds = null;

            Response<YoutubeSearch> response;
            // A load-more pages forward only when a token is stored. With an empty token it
            // repeats the first-page request, and a first search ignores any stored token.
            if (isLoadMore && !TextUtils.isEmpty(nextPageToken)) {
                response = YoutubeRestClient.getYoutubeInterface()
                        .getSearchedVideos(query, apiKey, regionCode, nextPageToken, maxResults)
                        .execute();
            } else {
                response = YoutubeRestClient.getYoutubeInterface()
                        .getSearchedVideos(query, apiKey, regionCode, maxResults)
                        .execute();
            }

            if (BuildConfig.DEBUG) {
                String more = "";
                if (isLoadMore)
                    more = "(More)";
                Timber.tag(TAG).i("doWork(YoutubeSearch) %s isSuccessful = %s \nurl = %s",
                        more, response.isSuccessful(), response.raw().request().url().uri().toString());
            }

            YoutubeSearch search;
            // The assignment in the condition runs only after isSuccessful() is true, so a failed
            // search response never changes the stored token.
            if (response.isSuccessful() && (search = response.body()) != null) {
                setNextPageToken(context, search.nextPageToken);
                videoIds = getSearchedVideoIds(search);
            }
            // All ids go out as one comma-separated value, e.g. [a, b, c] becomes "a,b,c", so a
            // single details call covers the whole result page.
            if (videoIds != null && !videoIds.isEmpty()) {
                String searchedIds = TextUtils.join(",", videoIds);
                Response<Video> videoResponse = YoutubeRestClient.getYoutubeInterface()
                        .getVideoDetails(searchedIds, apiKey)
                        .execute();
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).i("doWork(video) isSuccessful = %s \nurl = %s",
                            videoResponse.isSuccessful(), videoResponse.raw().request().url().uri().toString());
                }
                Video video;
                if (videoResponse.isSuccessful()) {
                    if ((video = videoResponse.body()) != null) {
                        List<YoutubeSearchEntity> entityList = getVideoList(video);
                        // An empty list means the response had no items or every item threw during
                        // conversion.
                        if (!entityList.isEmpty()) {
                            repo.insertYoutubeSearchedVideos(entityList);
                        } else {
                            // Each dead end below fails only a first-page search, with the webview
                            // flag as output. A load-more that finds nothing falls through to
                            // success instead.
                            if (!isLoadMore)
                                return Result.failure(searchWithWebView());
                        }
                    } else {
                        if (!isLoadMore)
                            return Result.failure(searchWithWebView());
                    }
                } else {
                    if (!isLoadMore)
                        return Result.failure(searchWithWebView());
                }
            } else {
                if (!isLoadMore)
                    return Result.failure(searchWithWebView());
            }

        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.tag(TAG).e("doWork() error = %s", e.getMessage());
            }
            // Exceptions end here, including I/O errors thrown by execute(). The searching flag is
            // cleared, and the failure carries no output data, so no webview fallback is
            // signalled.
            PrefUtils.setIsYoutubeSearching(getApplicationContext(), false);
            return Result.failure();
        }
        // Reached after an insert, or after a load-more that found nothing.
        PrefUtils.setIsYoutubeSearching(getApplicationContext(), false);
        return Result.success();
    }

    /**
     * This flag is returned only inside Result.failure, so success results never carry it.
     */
    private Data searchWithWebView() {
        return new Data.Builder().putBoolean("is_search_with_webview", true).build();
    }

    /**
     * An empty or null token, meaning the last page, is stored as "", so the next load-more falls
     * back to the first-page request. A non-empty token is written only when it differs from the
     * stored one, ignoring case.
     */
    private void setNextPageToken(Context context, String nextPageToken) {
        String oldNextPageToken = PrefUtils.getYoutubeNextPageToken(context);
        if (!TextUtils.isEmpty(nextPageToken)) {
            if (!oldNextPageToken.equalsIgnoreCase(nextPageToken))
                PrefUtils.setYoutubeNextPageToken(context, nextPageToken);
        } else {
            PrefUtils.setYoutubeNextPageToken(context, "");
        }
    }

    /**
     * Keeps the result order and skips items that have no id object or an empty videoId. Returns
     * an empty list, never null, when there are no items.
     */
    private List<String> getSearchedVideoIds(YoutubeSearch search) {
        List<String> ids = new ArrayList<>();
        List<SearchItem> items = search.items;
        if (items != null && !items.isEmpty()) {
            for (SearchItem item : items) {
                SearchItemId itemId = item.id;
                if (itemId != null) {
                    String videoId = itemId.videoId;
                    if (!TextUtils.isEmpty(videoId)) {
                        ids.add(videoId);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Builds one entity per details item, formatting view counts through a single DecimalFormat
     * shared by all items. An item that throws, for example one with a null snippet, is dropped
     * while the rest are kept.
     */
    private List<YoutubeSearchEntity> getVideoList(Video video) {
        List<YoutubeSearchEntity> videoList = new ArrayList<>();

        String viewCount;
        String videoId;
        String title;
        String channelName;
        String channelId;
        String dateString;
        long dateMillis;
        String duration;
        boolean isLive;
        String liveBroadcastContent;
        String thumbUrl;

        DecimalFormat formatter = new DecimalFormat("#,###,###,###,###");

        List<Item> items = video.items;
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                try {
                    YoutubeSearchEntity videoEntity = new YoutubeSearchEntity();

                    // The per-item variables are declared outside the loop, so they are reset here
                    // to keep values from the previous item out of this one.
                    duration = "";
                    isLive = false;
                    channelName = "";
                    channelId = "";
                    viewCount = "";
                    thumbUrl = "";

                    dateString = item.snippet.publishedAt;
                    liveBroadcastContent = item.snippet.liveBroadcastContent;
                    dateMillis = MyDateUtils.parseTimestampToMillis(dateString, true);
                    if (!TextUtils.isEmpty(liveBroadcastContent) && liveBroadcastContent.equalsIgnoreCase("live")) {
                        isLive = true;
                    }
                    // The channel title is taken only together with a non-empty channel id;
                    // otherwise both stay empty.
                    if (!TextUtils.isEmpty(item.snippet.channelId)) {
                        channelName = item.snippet.channelTitle;
                        channelId = item.snippet.channelId;
                    }

                    if (item.contentDetails != null) {
                        duration = MyDateUtils.formatDuration(item.contentDetails.duration);
                        if (!TextUtils.isEmpty(duration)) {
                            String[] split;
                            // TextUtils.split takes a regex, and "\\:" matches a literal colon.
                            // Only the first character of the whole string is removed: "05:30"
                            // becomes "5:30", while "10:05" is left unchanged.
                            if ((split = TextUtils.split(duration, "\\:")) != null && split.length > 0) {
                                // Drop the leading zero of the first time unit
                                if (split[0].startsWith("0")) {
                                    duration = duration.substring(1);
                                }
                            }
                        }
                    }

                    // Live status overrides any parsed duration.
                    if (isLive) {
                        duration = "LIVE";
                    }

                    if (item.statistics != null) {
                        viewCount = item.statistics.viewCount;
                        if (!TextUtils.isEmpty(viewCount)) {
                            // If formatting throws, the raw API string assigned just above is
                            // kept.
                            try {
                                viewCount = AppUtils.formatViewCount(formatter, viewCount);
                            } catch (Exception e) {
                                if (BuildConfig.DEBUG) e.printStackTrace();
                            }
                        }
                    }

                    if (item.snippet.thumbnails != null) {
                        Thumbnails thumbnails = item.snippet.thumbnails;
                        // Prefers the largest size offered, first maxres, then standard, then
                        // high. No other size is checked, so without these three thumbUrl stays
                        // empty.
                        if (thumbnails.maxres != null)
                            thumbUrl = thumbnails.maxres.url;
                        else if (thumbnails.standard != null)
                            thumbUrl = thumbnails.standard.url;
                        else if (thumbnails.high != null)
                            thumbUrl = thumbnails.high.url;
                    }

                    videoId = item.id;
                    title = item.snippet.title;
                    videoEntity.videoId = videoId;
                    videoEntity.title = title;
                    videoEntity.channel = channelName;
                    videoEntity.channelId = channelId;
                    videoEntity.date = dateString;
                    videoEntity.dateMillis = dateMillis;
                    // The live state is stored as 1 or 0 rather than as a boolean.
                    videoEntity.isLive = isLive ? 1 : 0;
                    videoEntity.duration = duration;
                    videoEntity.views = viewCount;
                    videoEntity.thumbUrl = thumbUrl;
                    videoList.add(videoEntity);

                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("getVideoList() error = %s", e.getMessage());
                    }
                }
            }
        }
        return videoList;
    }
}
