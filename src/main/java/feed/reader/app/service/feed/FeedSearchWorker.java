/*
 * Runs a keyword search over the feeds the repository returns for search, as a background
 * WorkManager job. searchWork enqueues one unique request carrying the query and an optional feed
 * id. doWork then walks the feeds in order, builds a Google-blog or WordPress search URL for each,
 * and fetches it with OkHttp. A 403 or an IOException hands that feed to a Jsoup fetch on a
 * network executor instead. Both paths parse JSON into search entries, and insertParsedEntries
 * splits them into inserts, updates and deletions. A preference trigger read before the loop and
 * again before each feed stops the loop and clears stored results once the two readings differ.
 */
package feed.reader.app.service.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.model.streaming.StreamData;
import feed.reader.app.parser.JsonParser;
import feed.reader.app.parser.ParserHelper;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.ModuleUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import timber.log.Timber;

public class FeedSearchWorker extends Worker {

    private static final String TAG = FeedSearchWorker.class.getSimpleName();

    /**
     * Attached to every request built by searchWork; WorkManager can look up or cancel work by
     * this tag.
     */
    public static final String TAG_FEED_SEARCH_WORK = "tag_x_feed_search_work";
    /**
     * Unique work name; with REPLACE, a new search cancels any pending or running search under
     * this name and takes its place.
     */
    private static final String FEED_SEARCH_WORK_NAME = "feed_x_search_work_name";

    /**
     * doWork casts this to MyApplication to reach the repository, so it must be that application
     * object; a null value is replaced by the application context first.
     */
    private Context mContext;

    public FeedSearchWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mContext = context;
    }

    public static void searchWork(@NonNull Context context, @NonNull String searchQuery,
            @Nullable Bundle args) {
        Data.Builder builder = new Data.Builder();
        builder.putString("search_query", searchQuery);
        // The feed id is copied only from a non-empty bundle; a bundle without the key yields 0
        // from getInt, which doWork treats like no feed because it acts only on ids above 0.
        if (args != null && !args.isEmpty()) {
            builder.putInt("feed_id", args.getInt("feed_id"));
        }
        Data data = builder.build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FeedSearchWorker.class)
                .setInputData(data)
                .addTag(TAG_FEED_SEARCH_WORK).build();

        WorkManager.getInstance(context)
                .beginUniqueWork(FEED_SEARCH_WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        oneTimeWorkRequest)
                .enqueue();
    }

    /**
     * Every path returns success, including when all feeds fail, so WorkManager never retries this
     * work.
     */
    @NonNull
    @Override
    public Result doWork() {

        if (BuildConfig.DEBUG) Timber.tag(TAG).d("doWork() activity = %s", TAG);

        try {

            if (mContext == null) {
                mContext = getApplicationContext();
            }

            // A context that is not MyApplication throws here, lands in the outer catch, and the
            // run ends with no search.
            DataRepository repository = ((MyApplication) mContext).getRepository();

            String searchQuery = getInputData().getString("search_query");
            // -1 marks "no preferred feed"; only ids above 0 reorder the list.
            int feedId = getInputData().getInt("feed_id", -1);

            OkHttpClient okHttpClient = NetworkUtils.getOkHttpClient(true, 15L, 20L);
            okHttpClient.dispatcher().setMaxRequests(3);

            List<FeedEntity> feedForSearchList = repository.getFeedsForSearch();
            // With no searchable feeds nothing is fetched and stored results stay as they were.
            if (feedForSearchList == null || feedForSearchList.isEmpty()) {
                return Result.success();
            }

            // Moves the searchable feed matching the chosen feed's siteUrl to the front: every
            // entry with that siteUrl is removed, then the match is inserted at index 0. Example:
            // [A, B, C] with the match C becomes [C, A, B]. If the feed lookup returns null, the
            // resulting exception is caught and the order stays unchanged.
            if (feedId > 0) {
                try {
                    FeedEntity feed = repository.getFeedById(feedId);
                    FeedEntity feedForSearch = repository.getFeedForSearchBySiteUrl(feed.siteUrl);
                    if (feedForSearch != null) {
                        Iterator<FeedEntity> iterator = feedForSearchList.iterator();
                        while (iterator.hasNext()) {
                            String siteUrl = iterator.next().siteUrl;
                            if (siteUrl.equals(feedForSearch.siteUrl)) {
                                iterator.remove();
                            }
                        }
                        feedForSearchList.add(0, feedForSearch);
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            }

            // Snapshot compared before each feed; Objects.equals also treats two null readings as
            // unchanged.
            String cancelWorkerTriggerA = PrefUtils.getCancelWorkerTrigger(mContext);
            boolean isFirstFeed = true;
            for (FeedEntity feed : feedForSearchList) {
                try {
                    // A changed trigger means this search was cancelled; drop its results
                    String cancelWorkerTriggerB = PrefUtils.getCancelWorkerTrigger(mContext);
                    if (!Objects.equals(cancelWorkerTriggerA, cancelWorkerTriggerB)) {
                        repository.deleteAllEntrySearchResult();
                        break;
                    }
                    fetchSynchronously(repository, okHttpClient, feed, searchQuery);
                    // The scroll flag is set once, after the first feed whose fetch returns
                    // without throwing, whether or not it produced entries.
                    if (isFirstFeed) {
                        isFirstFeed = false;
                        PrefUtils.setScrollEntryListToTop(mContext);
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            }

        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }

        return Result.success();
    }

    private void fetchSynchronously(@NonNull DataRepository repository,
            @NonNull OkHttpClient okHttpClient, @NonNull FeedEntity feed,
            @NonNull String searchQuery) {
        try {

            // A non-empty googleBlogId selects the Google JSON URL and parser; every other feed
            // uses the WordPress ones.
            boolean isGoogleJson = !TextUtils.isEmpty(feed.googleBlogId);
            String searchURL = isGoogleJson ? AppUtils.buildGoogleBlogPostSearchUrl(searchQuery, feed) :
                    AppUtils.buildWordPressPostSearchUrl(searchQuery, feed);

            if (BuildConfig.DEBUG) Timber.tag(TAG).d("searchURL = %s", searchURL);

            // execute() blocks, so feeds are searched one after another in list order.
            Response response = getResponse(okHttpClient, searchURL);
            // Forbidden: retry in the background through Jsoup
            if (!response.isSuccessful() && response.code() == 403) {
                new AppExecutors().networkIO().execute(() ->
                        fetchWithJSoup(repository, feed, searchQuery));
            }
            // Called on a 403 as well; onResponse skips parsing for unsuccessful responses but
            // still closes the body.
            onResponse(response, repository, feed);

        } catch (IOException e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            // Timeouts and connection failures also fall back to Jsoup; the fallback runs
            // asynchronously and may finish after doWork has returned.
            new AppExecutors().networkIO().execute(() ->
                    fetchWithJSoup(repository, feed, searchQuery));
        }
    }

    /**
     * Parses only successful responses; the outer finally closes the body on every path, including
     * when the body is null or parsing throws.
     */
    private void onResponse(@NonNull Response response, @NonNull DataRepository repository,
            @NonNull FeedEntity feed) {
        try {
            if (response.isSuccessful()) {

                boolean isGoogleJson = !TextUtils.isEmpty(feed.googleBlogId);

                try {
                    JsonParser parser = new JsonParser();
                    // requireNonNull turns a missing body into an exception that the inner catch
                    // logs, so no entries are stored for this feed.
                    List<EntrySearchEntity> parsedList = isGoogleJson ?
                            parser.getSearchEntriesFromGoogleJson(
                                    mContext,
                                    feed,
                                    Objects.requireNonNull(response.body()).byteStream()
                            ) :
                            parser.getSearchEntriesFromWordPressJson(
                                    mContext,
                                    feed,
                                    Objects.requireNonNull(response.body()).byteStream()
                            );

                    insertParsedEntries(repository, parsedList);

                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                        Timber.e("onResponse() error = %s class = %s", e.getMessage(),
                                e.getClass().getSimpleName());
                    }
                } finally {
                    try {
                        Objects.requireNonNull(response.body()).byteStream().close();
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        } finally {
            try {
                Objects.requireNonNull(response.body()).close();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the same search URL and downloads it with Jsoup; the parser overloads then read the
     * JSON from the Document instead of a stream.
     */
    private void fetchWithJSoup(@NonNull DataRepository repository, @NonNull FeedEntity feed,
            @NonNull String searchQuery) {
        try {

            boolean isGoogleJson = !TextUtils.isEmpty(feed.googleBlogId);
            String searchURL = isGoogleJson ? AppUtils.buildGoogleBlogPostSearchUrl(searchQuery, feed) :
                    AppUtils.buildWordPressPostSearchUrl(searchQuery, feed);

            if (BuildConfig.DEBUG) Timber.tag(TAG).d("searchURL = %s", searchURL);

            Document document = getHtmlDocument(searchURL);
            JsonParser parser = new JsonParser();
            List<EntrySearchEntity> parsedList = isGoogleJson ?
                    parser.getSearchEntriesFromGoogleJson(mContext, feed, document) :
                    parser.getSearchEntriesFromWordPressJson(mContext, feed, document);
            insertParsedEntries(repository, parsedList);

        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Null or empty input does nothing. Each entry is matched first by feedId and URL, then by
     * feedId, title and date; only entries matching neither and not country-restricted are
     * inserted. Entries matching by title and date but not by URL are neither inserted nor
     * updated.
     */
    private void insertParsedEntries(@NonNull DataRepository repository,
            @Nullable List<EntrySearchEntity> parsedEntries) {
        if (parsedEntries != null && !parsedEntries.isEmpty()) {
            List<EntrySearchEntity> newList = new ArrayList<>();
            List<EntrySearchEntity> oldList = new ArrayList<>();

            for (EntrySearchEntity oldEntry : parsedEntries) {
                // Checked before updateEntryIfStreamDataExists, because that call can rewrite
                // content, which this check reads.
                boolean blockedCountry = isCountryBlocked(oldEntry);
                updateEntryIfStreamDataExists(oldEntry);
                if (!isEntryUrlExists(repository, oldEntry)) {
                    if (!isEntryTitleDateExists(repository, oldEntry)) {
                        if (!blockedCountry) {
                            newList.add(oldEntry);
                        }
                    }
                } else {
                    // update...
                    EntrySearchEntity newEntry = repository.getSearchEntryByFeedIdAndUrl(oldEntry.feedId, oldEntry.url);
                    // Keeps the stored id, feedId, url, date, dateMillis, isUnread, isBookmarked
                    // and timeStamp, so read and bookmark state survive; the other fields take the
                    // freshly parsed values.
                    EntrySearchEntity updateEntry = new EntrySearchEntity();
                    updateEntry.id = newEntry.id;
                    updateEntry.feedId = newEntry.feedId;
                    updateEntry.feedTitle = oldEntry.feedTitle;
                    updateEntry.isShowInHome = oldEntry.isShowInHome;
                    updateEntry.isHidden = oldEntry.isHidden;
                    updateEntry.isVisitWebsite = oldEntry.isVisitWebsite;
                    updateEntry.isOpenInBrowser = oldEntry.isOpenInBrowser;
                    updateEntry.title = oldEntry.title;
                    updateEntry.author = oldEntry.author;
                    updateEntry.date = newEntry.date;
                    updateEntry.dateMillis = newEntry.dateMillis;
                    updateEntry.streamData = oldEntry.streamData;
                    updateEntry.content = oldEntry.content;
                    updateEntry.url = newEntry.url;
                    updateEntry.thumbUrl = oldEntry.thumbUrl;
                    updateEntry.excerpt = oldEntry.excerpt;
                    updateEntry.isUnread = newEntry.isUnread;
                    updateEntry.isBookmarked = newEntry.isBookmarked;
                    updateEntry.timeStamp = newEntry.timeStamp;

                    // A stored entry that is now restricted is deleted instead of updated.
                    if (blockedCountry) {
                        repository.deleteEntrySearchResultByUrl(newEntry.url);
                    } else {
                        oldList.add(updateEntry);
                    }
                }
            }

            if (!newList.isEmpty()) {
                // Inserted as one batch; the returned list holds the new row ids.
                List<Long> newEntryIds = repository.insertEntrySearchResult(newList);
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).d("%s new feed entrie(s) inserted! IDs = %s",
                            String.valueOf(newEntryIds.size()), Arrays.toString(newEntryIds.toArray()));
                }
            }

            if (!oldList.isEmpty()) {
                // Updated as one batch; the return value is the count of changed rows.
                int updatedRow = repository.updateSearchResult(oldList);
                if (BuildConfig.DEBUG) Timber.tag(TAG).d("%s feed entrie(s) updated!",
                        String.valueOf(updatedRow));
            }
        }
    }

    /**
     * Replaces title, content and thumbnail from embedded stream data, each falling back to the
     * current value. An exception partway leaves the earlier fields already changed.
     */
    private void updateEntryIfStreamDataExists(EntrySearchEntity entry) {
        try {
            StreamData streamData = getStreamData(entry.content);
            entry.title = ModuleUtils.getTitle(streamData, entry.title);
            // Must run before content is replaced, since the raw stream data string is read from
            // the original content.
            entry.streamData = ParserHelper.getStreamData(entry.content);
            entry.content = ModuleUtils.getContent(streamData, entry.content);
            entry.thumbUrl = ModuleUtils.getThumb(streamData, entry.thumbUrl);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    private boolean isCountryBlocked(EntrySearchEntity entry) {
        try {
            StreamData streamData = getStreamData(entry.content);
            return ModuleUtils.isCountryRestricted(mContext, streamData);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the text has no embedded stream data or Gson cannot parse it; callers pass
     * that null on to ModuleUtils.
     */
    private StreamData getStreamData(String str) {
        try {
            String streamData = ParserHelper.getStreamData(str);
            if (!TextUtils.isEmpty(streamData)) {
                return new Gson().fromJson(streamData, StreamData.class);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("getStreamData() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    private Response getResponse(@NonNull OkHttpClient okHttpClient, @NonNull String url) throws IOException {
        return okHttpClient.newCall(getRequest(url)).execute();
    }

    /**
     * HttpUrl.parse returns null for a malformed URL, and requireNonNull then throws a
     * NullPointerException rather than an IOException, so the Jsoup fallback is skipped and the
     * loop's catch handles it.
     */
    private Request getRequest(@NonNull String url) {
        return new Request.Builder()
                .url(Objects.requireNonNull(HttpUrl.parse(url)))
                .build();
    }

    private Document getHtmlDocument(@NonNull String url) throws IOException {
        // ignoreContentType lets Jsoup accept a JSON response instead of rejecting a non-HTML
        // type; the timeout is 10 seconds, that is 10000 ms.
        return Jsoup.connect(url).
                ignoreContentType(true).
                userAgent(RemoteConfig.getRandomOrDefaultUserAgent(mContext)).
                timeout((int) TimeUnit.SECONDS.toMillis(10)).
                get();
    }

    /**
     * A failed lookup counts as "not found", so the entry goes on to the title and date check.
     */
    private boolean isEntryUrlExists(DataRepository repository, EntrySearchEntity entry) {
        try {
            return repository.getNumSearchEntriesByFeed(entry.feedId, entry.url) > 0;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return false;
    }

    /**
     * Also "not found" on failure, which sends the entry toward insertion unless it is restricted.
     */
    private boolean isEntryTitleDateExists(DataRepository repository, EntrySearchEntity entry) {
        try {
            return repository.getNumSearchEntriesByFeed(entry.feedId, entry.title, entry.date) > 0;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return false;
    }

}
