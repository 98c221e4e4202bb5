/*
 * Refreshes stored feeds in the background through WorkManager, picking feeds by input data (one
 * feed, one category, or all), downloading each feed with OkHttp and parsing it as WordPress JSON
 * or XML. A download that fails, or is answered with 403, is retried with Jsoup. When a settings
 * bundle for the feed URL is enabled and the feed is not JSON, each entry's own page is fetched
 * and its content is pulled out with CSS queries. Every path ends in insertParsedEntries, which
 * merges with existing rows, then trims the table and reapplies read and bookmark flags by URL.
 * The one worker instance is shared by callbacks on several OkHttp and executor threads, so the
 * insert step is synchronized.
 */
package feed.reader.app.service.feed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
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
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.model.streaming.StreamData;
import feed.reader.app.parser.JsonParser;
import feed.reader.app.parser.ParserHelper;
import feed.reader.app.parser.XmlParser;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.ModuleUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class FeedSyncWorker extends Worker {

    private static final String TAG = FeedSyncWorker.class.getSimpleName();

    /**
     * Unique work names get the feed or category id appended, so each feed and each category has
     * its own queue slot.
     */
    private static final String FEED_REFRESH_WORK_NAME = "feed_refresh_work_name";
    private static final String CAT_FEEDS_REFRESH_WORK_NAME = "cat_feeds_refresh_work_name";

    /**
     * Public so callers can observe the work by tag; like the work names, the tags get an id
     * suffix.
     */
    public static final String TAG_FEED_REFRESH_WORK = "tag_feed_refresh_work";
    public static final String TAG_CAT_FEEDS_REFRESH_WORK = "tag_cat_feeds_refresh_work";

    /**
     * Starts as the constructor's context; doWork falls back to the application context if it is
     * null, and casts it to MyApplication.
     */
    private Context mContext;
    /**
     * Counts insert batches that set the scroll-to-top preference; it belongs to this worker
     * instance, so the limit resets on every run.
     */
    private int mCount = 1;

    public FeedSyncWorker(@NonNull Context context,
                          @NonNull WorkerParameters params) {
        super(context, params);

        mContext = context;
    }

    /**
     * Enqueues a refresh for the feeds of one category id. REPLACE means a new request for the
     * same id replaces a pending or running one instead of queueing behind it.
     */
    public static void refreshCatFeedsWork(Context context, int catId, boolean isCategory) {
        // These keys are read back in doWork; is_category decides whether cat_id selects feeds or
        // is only used for the refreshed flag.
        Data data = new Data.Builder()
                .putInt("cat_id", catId)
                .putBoolean("is_category", isCategory)
                .build();

        OneTimeWorkRequest refreshWork = new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                .setInputData(data)
                .addTag(TAG_CAT_FEEDS_REFRESH_WORK + catId)
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(
                        CAT_FEEDS_REFRESH_WORK_NAME + catId,
                        ExistingWorkPolicy.REPLACE,
                        refreshWork).enqueue();
    }

    /**
     * Enqueues a refresh of a single feed, with the same replace-per-id rule as
     * refreshCatFeedsWork.
     */
    public static void refreshFeedWork(Context context, int feedId) {
        Data data = new Data.Builder()
                .putInt("feed_id", feedId)
                .build();

        OneTimeWorkRequest refreshWork = new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                .setInputData(data)
                .addTag(TAG_FEED_REFRESH_WORK + feedId)
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(
                        FEED_REFRESH_WORK_NAME + feedId,
                        ExistingWorkPolicy.REPLACE,
                        refreshWork).enqueue();
    }

    /**
     * Returns failure only when the repository yields no feeds. Every other path, including caught
     * exceptions, returns success, even while asynchronous calls are still pending.
     */
    @NonNull
    @Override
    public Result doWork() {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("doWork() activity = %s", TAG);
        }

        try {
            if (mContext == null) {
                mContext = getApplicationContext();
            }
            MyApplication application = (MyApplication) mContext;
            DataRepository mRepository = application.getRepository();

            // Missing keys default to -1 and false, so a request with no input data falls through
            // to fetching every feed.
            int catId = getInputData().getInt("cat_id", -1);
            int feedId = getInputData().getInt("feed_id", -1);
            boolean isCategory = getInputData().getBoolean("is_category", false);

            // One client is shared by every feed in this run, and its dispatcher allows at most
            // three enqueued calls in flight at once; the synchronous call is not counted against
            // that limit.
            OkHttpClient okHttpClient = NetworkUtils.getOkHttpClient(true, 15, 20);
            okHttpClient.dispatcher().setMaxRequests(3);

            List<FeedEntity> feeds;

            // is_category takes precedence; a positive feed_id is only checked when it is false.
            if (isCategory) {
                feeds = mRepository.getFeedsForFetchByCategory(catId);
            } else {
                if (feedId > 0) {
                    feeds = mRepository.getFeedsForFetch(feedId);
                } else {
                    feeds = mRepository.getFeedsForFetch();
                }
            }

            if (feeds == null || feeds.isEmpty()) {
                return Result.failure();
            }

            if (BuildConfig.DEBUG) {
                Timber.d("doWork() catId = %s, isCategory = %s", catId, isCategory);
            }

            boolean isTaskDone = true;

            // The catch inside the loop lets one bad feed, for example an unparsable URL making
            // getRequest throw, be skipped without stopping the rest.
            for (FeedEntity feed : feeds) {
                try {
                    final String feedUrl = feed.feedUrl;
                    if (!TextUtils.isEmpty(feedUrl)) {
                        // Rewrites the entity's URL in memory before fetching; later steps encode
                        // and request this rewritten value and use it to look up the bundle.
                        feed.feedUrl = AppUtils.getWordPressUrlWithFieldsParam(feedUrl);

                        // Only the first feed with a non-empty URL is fetched on this thread, and
                        // the refreshed flag is set after that fetch. Every later feed is enqueued
                        // and finishes after doWork has returned.
                        if (isTaskDone) {
                            isTaskDone = false;

                            fetchSynchronously(mRepository, okHttpClient, feed);

                            // When neither id was given, catId is still -1 here, so the category
                            // flag is written for -1.
                            if (feedId > 0) {
                                PrefUtils.setIsFeedRefreshed(mContext, feedId, true);
                            } else {
                                PrefUtils.setIsCategoryRefreshed(mContext, catId, true);
                            }
                        } else {
                            fetchAsynchronously(mRepository, okHttpClient, feed);
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return Result.success();
    }

    /**
     * Runs the request on the calling thread and parses the response at once. Only an IOException
     * leads to the Jsoup retry; other exceptions reach doWork's per-feed catch.
     */
    private void fetchSynchronously(final DataRepository mRepository,
                                    final OkHttpClient okHttpClient,
                                    final FeedEntity feed) {
        try {
            // The allowed set keeps URL delimiters and '%' unescaped, so an already-escaped
            // sequence is not escaped again, while a space becomes %20, as in "a b" to "a%20b".
            final String feedUrl = Uri.encode(feed.feedUrl, "@=&*+-_.,:!?()/~'%");
            Response response = getResponse(okHttpClient, feedUrl);
            onResponse(response, mRepository, feed);
        } catch (IOException e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            // false runs the Jsoup retry on this thread, since doWork is already in the
            // background.
            fetchWithJSoup(mRepository, feed, false);
        }
    }

    /**
     * Same flow as fetchSynchronously, but through the shared client's dispatcher queue. The
     * callbacks run on OkHttp threads, so the Jsoup retry is handed to the network executor.
     */
    private void fetchAsynchronously(final DataRepository mRepository,
                                     final OkHttpClient okHttpClient,
                                     final FeedEntity feed) {

        final String feedUrl = Uri.encode(feed.feedUrl, "@=&*+-_.,:!?()/~'%");
        Request request = getRequest(feedUrl);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).e("onFailure() error = %s, URL = %s", e.getMessage(), feedUrl);
                    e.printStackTrace();
                }

                fetchWithJSoup(mRepository, feed, true);
            }

            @Override
            public void onResponse(Call call, Response response) {
                FeedSyncWorker.this.onResponse(response, mRepository, feed);
            }
        });
    }

    /**
     * Parses a feed response and stores its entries. It is reached from both fetch paths, so it
     * may run on the worker thread or on an OkHttp thread.
     */
    private void onResponse(Response response,
                            DataRepository mRepository,
                            final FeedEntity feed) {
        try {
            if (BuildConfig.DEBUG) {
                Timber.d("isSuccessful = %s, feedUrl = %s",
                        response.isSuccessful(),
                        response.request().url().url());
            }

            // A 403 starts the Jsoup retry on the executor and then also exits through the
            // unsuccessful-response return below.
            if (!response.isSuccessful() && response.code() == 403) {
                fetchWithJSoup(mRepository, feed, true);
            }

            if (!response.isSuccessful()) {
                return;
            }

            // isJson is stored as an int, and only 1 selects the WordPress JSON parser.
            final boolean isJson = feed.isJson == 1;

            try {
                List<EntryEntity> entries;

                if (isJson) {
                    JsonParser parser = new JsonParser();
                    entries = parser.getEntriesFromWordPressJson(mContext,
                            feed,
                            Objects.requireNonNull(response.body()).byteStream());
                } else {
                    XmlParser parser = new XmlParser();
                    entries = parser.getEntriesFromXml(mContext, feed,
                            Objects.requireNonNull(response.body()).byteStream());
                }

                // The bundle is keyed by the feed URL after the WordPress rewrite in doWork. JSON
                // feeds always take the direct insert.
                Bundle bundle = AppUtils.getBruteForceBundle(feed.feedUrl);
                if (bundle != null && bundle.getBoolean("is_enabled") && !isJson) {
                    bruteForceFeed(mRepository, feed, entries, bundle);
                } else {
                    insertParsedEntries(mRepository, entries);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("onResponse(a) error= %s class= %s",
                            e.getMessage(),
                            e.getClass().getSimpleName());
                }
            } finally {
                // Closes the byte stream, and the finally below closes the body. Each close has
                // its own catch, so a failure in one does not skip the other.
                try {
                    Objects.requireNonNull(response.body()).byteStream().close();
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                        Timber.e("onResponse(b) error = %s class = %s",
                                e.getMessage(),
                                e.getClass().getSimpleName());
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("onResponse(c) error = %s class = %s",
                        e.getMessage(),
                        e.getClass().getSimpleName());
            }
        } finally {
            try {
                Objects.requireNonNull(response.body()).close();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("onResponse(d) error= %s class= %s",
                            e.getMessage(),
                            e.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Chooses the thread for the Jsoup retry: a fresh AppExecutors network executor when called
     * from a callback, or the current thread otherwise.
     */
    private void fetchWithJSoup(final DataRepository mRepository,
                                final FeedEntity feed,
                                boolean isBackground) {
        if (isBackground) {
            new AppExecutors().networkIO().execute(() -> fetchWithJSoup(mRepository, feed));
        } else {
            fetchWithJSoup(mRepository, feed);
        }
    }

    /**
     * Mirrors onResponse but parses a Jsoup Document instead of a byte stream, and feeds the
     * result to the same bundle check and insert step.
     */
    private void fetchWithJSoup(final DataRepository mRepository, final FeedEntity feed) {
        try {
            final boolean isJson = feed.isJson == 1;

            final String feedUrl = Uri.encode(feed.feedUrl, "@=&*+-_.,:!?()/~'%");
            // Jsoup ignores the content type here, so XML or JSON bodies are accepted too.
            Document document = getHtmlDocument(feedUrl);

            List<EntryEntity> entries;

            if (isJson) {
                JsonParser parser = new JsonParser();
                entries = parser.getEntriesFromWordPressJson(mContext, feed, document);
            } else {
                XmlParser parser = new XmlParser();
                entries = parser.getEntriesFromXml(mContext, feed, document);
            }

            // Find entries contents manually
            Bundle bundle = AppUtils.getBruteForceBundle(feed.feedUrl);
            if (bundle != null && bundle.getBoolean("is_enabled") && !isJson) {
                bruteForceFeed(mRepository, feed, entries, bundle);
            } else {
                insertParsedEntries(mRepository, entries);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps up to num_entries of the newest parsed entries, deletes the stored rows for the others
     * by URL, and enqueues one page request per kept entry. The parsed entries are never inserted
     * here; rows are written only when a page response yields content.
     */
    private void bruteForceFeed(final DataRepository mRepository,
                                final FeedEntity feed,
                                List<EntryEntity> parsedEntries,
                                final Bundle bundle) {
        if (parsedEntries == null) {
            return;
        }

        try {
            // An empty list returns before any delete, so stored entries are left alone.
            if (parsedEntries.isEmpty()) {
                return;
            }

            // Entries to be fetched
            List<EntryEntity> entriesToBeFetched = parsedEntries;

            // Example: 25 parsed entries with num_entries 10 gives 10 kept URLs and 15 URLs passed
            // to deleteEntriesByUrls. When 10 or fewer are parsed, nothing is sorted or deleted.
            final int numEntries = entriesToBeFetched.size();
            final int bruteForceNumEntries = bundle.getInt("num_entries", 10);

            // Get limited number of entries from the list (latest entries)
            if (numEntries > bruteForceNumEntries) {
                // Sorts newest first by dateMillis; entries without a date (zero) come last.
                Collections.sort(entriesToBeFetched, (entry1, entry2) ->
                        Long.compare(entry2.dateMillis, entry1.dateMillis));

                // subList is a view of the sorted parsedEntries list, so the loop below over
                // parsedEntries still sees every entry.
                entriesToBeFetched = entriesToBeFetched.
                        subList(0, bruteForceNumEntries);
            }

            // Membership is by URL, so a URL that appears in both a kept and a dropped entry is
            // not deleted.
            List<String> entryUrls = new ArrayList<>();
            for (EntryEntity entry : entriesToBeFetched) {
                entryUrls.add(entry.url);
            }

            // Delete old entries whose contents have not been brute force parsed
            List<String> oldEntryUrls = new ArrayList<>();
            for (EntryEntity oldEntry : parsedEntries) {
                if (!entryUrls.contains(oldEntry.url)) {
                    oldEntryUrls.add(oldEntry.url);
                }
            }

            if (!oldEntryUrls.isEmpty()) {
                mRepository.deleteEntriesByUrls(oldEntryUrls);
            }

            // Each entry gets its own request and callback. A failure in one only skips that
            // entry, and failed requests are only logged, with no retry.
            for (final EntryEntity entry : entriesToBeFetched) {
                try {
                    // Number of parallel requests
                    final int numFetchAtOnce = bundle.getInt("num_fetch_at_once", 3);

                    // Uses the same escaping rule as the feed URL, then the bundle may rewrite the
                    // result.
                    String entryUrl = Uri.encode(entry.url, "@=&*+-_.,:!?()/~'%");

                    // Modify the URL
                    try {
                        String urlProtocol = bundle.getString("url_protocol");
                        ArrayList<String> urlRemove = bundle.getStringArrayList("url_remove");

                        // new URL only checks the form here; a malformed URL throws, and the empty
                        // catch then sends the encoded URL unchanged.
                        URL url = new URL(entryUrl);

                        if (!TextUtils.isEmpty(urlProtocol)) {
                            if (!Objects.equals(urlProtocol, url.getProtocol())) {
                                String urlProtocolString = String.format("%s://", url.getProtocol());
                                entryUrl = String.format("%s://%s", urlProtocol, entryUrl.substring(urlProtocolString.length()));
                            }
                        }

                        // Each url_remove string is removed wherever it occurs, in list order, so
                        // an earlier removal can change what a later one matches.
                        if (urlRemove != null && !urlRemove.isEmpty()) {
                            for (String replace : urlRemove) {
                                entryUrl = entryUrl.replace(replace, "");
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }

                    // A user agent is picked for each entry and sent as an explicit header on that
                    // entry's client.
                    final String userAgent = RemoteConfig.getRandomOrDefaultUserAgent(mContext);

                    ArrayList<String> headers = new ArrayList<>();
                    headers.add(String.format(Locale.US, "User-Agent: %s", userAgent));

                    Bundle networkBundle = new Bundle();
                    networkBundle.putStringArrayList("headers", headers);
                    networkBundle.putLong("connection_timeout", 15);
                    networkBundle.putLong("read_timeout", 20);

                    // A new client is built for every entry with timeouts of 15 and 20, and its
                    // dispatcher limit is set from num_fetch_at_once, defaulting to 3.
                    OkHttpClient httpClient = NetworkUtils.getOkHttpClient(networkBundle);
                    httpClient.dispatcher().setMaxRequests(numFetchAtOnce);

                    Request request = getRequest(entryUrl);

                    Call call = httpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (BuildConfig.DEBUG) {
                                Timber.tag(TAG).e("bruteForceFeed(a) onFailure() error= %s," +
                                                " URL= %s",
                                        e.getMessage(),
                                        call.request().url().uri().toString());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            FeedSyncWorker.this.onBruteForceResponse(response,
                                    mRepository,
                                    entry,
                                    feed,
                                    bundle);
                        }
                    });
                } catch (final Exception e) {
                    if (BuildConfig.DEBUG) {
                        Timber.tag(TAG).e("bruteForceFeed(b) error= %s", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (final Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("bruteForceFeed(c) error= %s", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one fetched article page into an entry. It keeps the parsed entry's metadata, replaces
     * the content with the page's selected HTML, and stores the result through
     * insertParsedEntries.
     */
    private void onBruteForceResponse(Response response,
                                      DataRepository mRepository,
                                      final EntryEntity entry,
                                      FeedEntity feed,
                                      Bundle bundle) {
        try {
            List<EntryEntity> entries = new ArrayList<>();

            // Taken from the response's request, which for OkHttp is the final request after
            // redirects, so the stored URL can differ from the parsed entry's URL.
            final String url = response.request().url().uri().toString();

            if (BuildConfig.DEBUG) {
                Timber.d("bruteForceFeed() isSuccessful() = %s, code = %s, message = %s, url = %s",
                        response.isSuccessful(),
                        response.code(),
                        response.message(),
                        url);
            }

            if (!response.isSuccessful()) {
                return;
            }

            // Without a content query nothing is extracted, and the entry stays deleted if
            // bruteForceFeed removed it earlier.
            String contentCssQuery = bundle.getString("css_query", "");
            if (TextUtils.isEmpty(contentCssQuery)) {
                return;
            }

            String source = AppUtils.getStringFromInputStream(
                    Objects.requireNonNull(response.body()).byteStream());

            // An empty base URI is passed, so relative links in the page are not resolved against
            // the page address by Jsoup.
            Document doc = Jsoup.parse(source, "", Parser.htmlParser());

            try {
                // Elements matching remove_css_query are removed before the content query runs.
                // Any error from the select is ignored, and the document is used as it is.
                String removeElementsCssQuery = bundle.getString("remove_css_query", "");
                doc.select(removeElementsCssQuery).remove();
            } catch (Exception e) {
                // Ignore
            }

            Elements ele = doc.select(contentCssQuery);
            if (ele.isEmpty()) {
                return;
            }

            // The thumbnail is looked for only among images inside the selected content, with the
            // page URL passed for resolving it.
            Elements els = ParserHelper.parseDocHTML(ele);
            String content = els.html();

            Elements thumbElements = els.select("img");
            String thumbUrl = ParserHelper.imageParser(thumbElements, url);

            // When the page content has no usable image, the parsed entry's thumbnail is kept and
            // also put in front of the content as an image tag.
            if (TextUtils.isEmpty(thumbUrl)) {
                if (!TextUtils.isEmpty(entry.thumbUrl)) {
                    thumbUrl = entry.thumbUrl;

                    String img = ParserHelper.imageTag(thumbUrl);

                    content = img + content;
                }
            }

            // A fresh entity is built instead of editing the parsed one. Feed-level flags come
            // from the feed, and date, read and bookmark state come from the parsed entry.
            EntryEntity newEntry = new EntryEntity();
            newEntry.feedId = feed.id;
            newEntry.postId = entry.postId;
            newEntry.feedTitle = feed.title;
            newEntry.isShowInHome = feed.isShowInHome;
            newEntry.isHidden = feed.isHidden;
            newEntry.isVisitWebsite = feed.isVisitWebsite;
            newEntry.isOpenInBrowser = feed.isOpenInBrowser;
            newEntry.title = entry.title;
            newEntry.author = entry.author;
            newEntry.date = entry.date;
            newEntry.dateMillis = entry.dateMillis;
            newEntry.url = url;
            newEntry.content = content;
            newEntry.excerpt = entry.excerpt;
            newEntry.isUnread = entry.isUnread;
            newEntry.isBookmarked = entry.isBookmarked;
            newEntry.thumbUrl = thumbUrl;

            // When this preference is false, the title plus content is checked against the word
            // list from RemoteConfig, and a match drops the entry.
            boolean isInSafeCountry = PrefUtils.isSafeCountry(mContext);
            if (isInSafeCountry) {
                entries.add(newEntry);
            } else {
                String allText = "";

                if (!TextUtils.isEmpty(entry.title)) {
                    allText = entry.title;
                }
                if (!TextUtils.isEmpty(content)) {
                    allText += content;
                }

                String blockIfList = RemoteConfig.getAppUnsafeWordsJson();
                // The title and content are concatenated with no separator, so a listed word could
                // also match across their boundary.
                boolean isBlockedContent = AppUtils.stringContainsItemFromList(allText,
                        blockIfList);
                if (!isBlockedContent) {
                    entries.add(newEntry);
                }
            }

            // Called even when the list is empty; insertParsedEntries then does nothing.
            insertParsedEntries(mRepository, entries);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("bruteForceFeed() error= %s", e.getMessage());
                e.printStackTrace();
            }
        } finally {
            try {
                // Each close is attempted separately, and both run whichever early return or
                // exception ended the try block.
                Objects.requireNonNull(Objects.requireNonNull(response)
                                .body())
                        .byteStream()
                        .close();
            } catch (Exception ex) {
                if (BuildConfig.DEBUG) {
                    ex.printStackTrace();
                }
            }

            try {
                Objects.requireNonNull(Objects.requireNonNull(response).body()).close();
            } catch (Exception ex) {
                if (BuildConfig.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Null or empty input does nothing. Trimming and syncing run only after a non-empty batch.
     * Feed and page callbacks on several threads run it one at a time.
     */
    private synchronized void insertParsedEntries(DataRepository mRepository, List<EntryEntity> entries) {
        // For each entry: check the country rule on the raw content, apply stream data, then
        // update it if a row with this feed id and URL exists, otherwise insert it unless a row
        // with the same title and date already exists.
        if (entries != null && !entries.isEmpty()) {
            List<EntryEntity> entriesToBeInserted = new ArrayList<>();
            List<EntryEntity> entriesToBeUpdated = new ArrayList<>();

            for (EntryEntity entry : entries) {
                // Computed before updateEntryIfStreamDataExists rewrites the content, so the rule
                // reads the stream data from the content as it arrived.
                boolean isBlockedCountry = isCountryBlocked(entry);

                updateEntryIfStreamDataExists(entry);

                EntryEntity e;
                // For an existing row the stored id, feed id, post id, dates, URL and read and
                // bookmark flags are kept, while title, content, thumbnail and feed flags come
                // from the new entry, so a refresh does not reset what the user has read or saved.
                if (isEntryUrlExists(mRepository, entry)) {
                    e = mRepository.getEntryByFeedIdAndUrl(entry.feedId, entry.url);

                    EntryEntity entryEntity = new EntryEntity();
                    entryEntity.id = e.id;
                    entryEntity.feedId = e.feedId;
                    entryEntity.postId = e.postId;
                    entryEntity.feedTitle = entry.feedTitle;
                    entryEntity.isShowInHome = entry.isShowInHome;
                    entryEntity.isHidden = entry.isHidden;
                    entryEntity.isVisitWebsite = entry.isVisitWebsite;
                    entryEntity.isOpenInBrowser = entry.isOpenInBrowser;
                    entryEntity.title = entry.title;
                    entryEntity.author = entry.author;
                    entryEntity.date = e.date;
                    entryEntity.dateMillis = e.dateMillis;
                    entryEntity.streamData = entry.streamData;
                    entryEntity.content = entry.content;
                    entryEntity.url = e.url;
                    entryEntity.excerpt = entry.excerpt;
                    entryEntity.isUnread = e.isUnread;
                    entryEntity.isBookmarked = e.isBookmarked;
                    entryEntity.thumbUrl = entry.thumbUrl;

                    // A restricted entry that is already stored is deleted by URL instead of
                    // updated; a new restricted entry is simply skipped.
                    if (isBlockedCountry) {
                        // Delete entry from the database
                        mRepository.deleteEntryByUrl(e.url);
                    } else {
                        entriesToBeUpdated.add(entryEntity);
                    }
                } else if (!isEntryTitleDateExists(mRepository, entry)) {
                    if (!isBlockedCountry) {
                        // Adding only if the country is not blocked
                        entriesToBeInserted.add(entry);
                    }
                }
            }

            if (!entriesToBeInserted.isEmpty()) {
                // List of row IDs for the newly inserted items
                List<Long> rowsIds = mRepository.insertEntries(entriesToBeInserted);

                // Scroll to the top of the entries list
                if (mCount <= RemoteConfig.getNumCountToScrollToTop()) {
                    // mCount starts at 1, so with a limit of 2 the first two insert batches set
                    // the preference and later ones do not.
                    mCount++;
                    PrefUtils.setScrollEntryListToTop(mContext);
                }

                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).d("%s new feed entries inserted! IDs = %s",
                            String.valueOf(rowsIds.size()),
                            Arrays.toString(rowsIds.toArray()));
                }
            }

            if (!entriesToBeUpdated.isEmpty()) {
                int numItemsUpdated = mRepository.updateEntries(entriesToBeUpdated);
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).d("%s feed entries updated!", String.valueOf(numItemsUpdated));
                }
            }

            // Runs after each non-empty batch, even if nothing was inserted or updated.
            trimAndSyncData(mRepository);
        }
    }

    /**
     * Mutates the entry in place. It sets streamData from the raw content before the content
     * itself is replaced, and an exception partway leaves the fields changed so far.
     */
    private void updateEntryIfStreamDataExists(EntryEntity e) {
        try {
            StreamData streamData = getStreamData(e.content);

            e.title = ModuleUtils.getTitle(streamData, e.title);
            e.streamData = ParserHelper.getStreamData(e.content);
            e.content = ModuleUtils.getContent(streamData, e.content);
            e.thumbUrl = ModuleUtils.getThumb(streamData, e.thumbUrl);
        } catch (Exception ex) {
            if (BuildConfig.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any exception while reading the stream data is treated as not restricted.
     */
    private boolean isCountryBlocked(EntryEntity e) {
        try {
            StreamData streamData = getStreamData(e.content);
            return ModuleUtils.isCountryRestricted(mContext, streamData);
        } catch (Exception ex) {
            if (BuildConfig.DEBUG) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the content holds no stream data JSON or the JSON cannot be mapped to
     * StreamData.
     */
    private StreamData getStreamData(String content) {
        try {
            String streamDataJson = ParserHelper.getStreamData(content);
            if (!TextUtils.isEmpty(streamDataJson)) {
                return new Gson().fromJson(streamDataJson, StreamData.class);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("getStreamData() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Blocks until the server answers; the caller must close the returned response body.
     */
    private Response getResponse(OkHttpClient okHttpClient, String feedUrl) throws IOException {
        Request request = getRequest(feedUrl);
        return okHttpClient.newCall(request).execute();
    }

    /**
     * HttpUrl.parse yields null for a string it cannot parse, and requireNonNull then throws a
     * NullPointerException instead of building a request.
     */
    private Request getRequest(String feedUrl) {
        return new Request.Builder()
                .url(Objects.requireNonNull(HttpUrl.parse(feedUrl)))
                .build();
    }

    /**
     * Follows redirects and allows 10 seconds. It returns whatever the server sends parsed as a
     * Jsoup document, and throws IOException on network failure or an error status.
     */
    private Document getHtmlDocument(String feedUrl) throws IOException {
        final String userAgent = RemoteConfig.getRandomOrDefaultUserAgent(mContext);
        return Jsoup.connect(feedUrl)
                .ignoreContentType(true)
                .userAgent(userAgent)
                .followRedirects(true)
                .timeout((int) TimeUnit.SECONDS.toMillis(10))
                .get();
    }

    /**
     * A repository error counts as zero, so the entry is then treated as not yet stored.
     */
    private boolean isEntryUrlExists(DataRepository mRepository, EntryEntity entry) {
        int count = 0;

        try {
            count = mRepository.getNumEntriesByFeed(entry.feedId, entry.url);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return count > 0;
    }

    /**
     * Matches on feed id, title and date string, and a repository error counts as not found.
     */
    private boolean isEntryTitleDateExists(DataRepository mRepository, EntryEntity entry) {
        int count = 0;

        try {
            count = mRepository.getNumEntriesByFeed(entry.feedId, entry.title, entry.date);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return count > 0;
    }

    /**
     * Trims first, then reapplies flags, so flags are only rewritten on rows that survive the
     * trim.
     */
    private void trimAndSyncData(DataRepository repository) {
        deleteExcessEntries(repository);
        updateReadAndBookmarkedEntries(repository);
    }

    /**
     * Keeps the first offset ids in the order getEntriesIds returns them and deletes the rest.
     * Example: offset 100 with 130 ids gives n = 99, so indices 100 to 129, 30 ids, are deleted.
     */
    private void deleteExcessEntries(DataRepository mRepository) {
        int offset = PrefUtils.getItemsStorageLimit(mContext);

        try {
            List<Integer> ids = mRepository.getEntriesIds();
            if (ids != null && !ids.isEmpty()) {
                // At or below the limit nothing is deleted. An offset of zero or less would make
                // every id fall past n.
                if (ids.size() > offset) {
                    int n = offset - 1;
                    List<Integer> entryIds = new ArrayList<>();
                    int entryId;
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > n) {
                            entryId = ids.get(i);
                            entryIds.add(entryId);
                        }
                    }
                    mRepository.deleteEntriesByIds(entryIds);
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies read and bookmarked state to every row that shares a URL, so a reinserted or
     * duplicated entry shows the same state as the row the repository reports as read or
     * bookmarked.
     */
    private void updateReadAndBookmarkedEntries(DataRepository mRepository) {
        try {
            List<String> readEntriesUrls = mRepository.getReadEntriesUrls();
            if (readEntriesUrls != null && !readEntriesUrls.isEmpty()) {
                // Unread is written as 0 and bookmark as 1; read rows and bookmarked rows are
                // handled by separate queries and updates.
                mRepository.updateEntriesUnreadByUrl(0, readEntriesUrls);
            }

            List<String> bookmarkedEntriesUrls = mRepository.getBookmarkedEntriesUrls();
            if (bookmarkedEntriesUrls != null && !bookmarkedEntriesUrls.isEmpty()) {
                mRepository.updateEntriesBookmarkByUrl(1, bookmarkedEntriesUrls);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

}
