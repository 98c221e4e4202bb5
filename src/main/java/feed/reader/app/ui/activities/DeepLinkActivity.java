/*
 * Turns an incoming link into an in-app article screen, or opens it in YouTube, a web view or a
 * custom tab. onCreate asks Firebase Dynamic Links for the link; if that yields nothing, throws or
 * fails, getDeepLinkOnFailure reads the ACTION_VIEW intent data instead. Either path strips two
 * custom scheme prefixes and hands the string to GetPostData. GetPostData scrapes the page on a
 * network executor for a WordPress post id or a Blogger blog id, fetches that post's JSON and
 * stores its first entry through the repository. Back on the UI thread it opens
 * EntryDetailActivity with a Bundle, or opens the link externally when none came back.
 */
package feed.reader.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.parser.JsonParser;
import feed.reader.app.ui.activities.feed.EntryDetailActivity;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class DeepLinkActivity extends BaseActivity {

    private static final String TAG = DeepLinkActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; onPostExecute passes its negation as "is_go_home"
     * and then resets it to false, so a true value affects only the next entry screen opened.
     */
    public static boolean mIsGoBack = false;

    /**
     * Made visible when GetPostData starts and hidden again in onPostExecute.
     */
    private ProgressBar mProgressBar;

    @Override
    protected Class<?> getExtendingClass() {
        return DeepLinkActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading_center);
        mProgressBar = findViewById(R.id.progress);

        // Clearing only the light-status-bar bit with AND-NOT keeps every other system UI flag as
        // it was, so the status bar icons draw light over the loading layout.
        Window w = getWindow();
        View decorView = w.getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        // Both listeners are registered with this activity, so Firebase drops them when the
        // activity stops; the failure listener and the empty-link case both fall through to
        // getDeepLinkOnFailure.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, data -> {
                    try {
                        Uri deepLink = data.getLink();
                        if (deepLink != null && !TextUtils.isEmpty(deepLink.toString())) {
                            String deepUrl = deepLink.toString();
                            // The YouTube prefix is checked before the app prefix, and each is
                            // removed only when it starts the string; a link with neither prefix
                            // passes through unchanged.
                            String youtubeScheme = getString(R.string.scheme_youtube) + "://";
                            if (deepUrl.startsWith(youtubeScheme)) {
                                deepUrl = deepUrl.substring(youtubeScheme.length());
                            }

                            String appScheme = getString(R.string.scheme_my_app) + "://";
                            if (deepUrl.startsWith(appScheme)) {
                                deepUrl = deepUrl.substring(appScheme.length());
                            }

                            if (BuildConfig.DEBUG) {
                                Timber.tag(TAG).d("onSuccess() deepUrl = %s", deepUrl);
                            }

                            // Called on the main thread despite its name; it shows the progress
                            // bar and moves the real work to a network executor itself.
                            new GetPostData(DeepLinkActivity.this, deepUrl).doInBackground();
                        } else {
                            getDeepLinkOnFailure();
                        }
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                            Timber.tag(TAG).e("onSuccess() error= %s", e.getMessage());
                        }
                        getDeepLinkOnFailure();
                    }
                })
                .addOnFailureListener(this, e -> {
                    if (BuildConfig.DEBUG) {
                        Timber.tag(TAG).e("onFailure() error= %s", e.getMessage());
                    }
                    getDeepLinkOnFailure();
                });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The external targets (YouTube, web view, custom tab) leave this activity in place;
        // coming back to it sends the user home rather than back to the spinner.
        goHome(this);
    }

    /**
     * Fallback source for the link: the ACTION_VIEW data of the launch intent, prefix-stripped the
     * same way as in onCreate. An empty result or any exception goes home instead.
     */
    private void getDeepLinkOnFailure() {
        try {
            String deepLink = getDeepLink();
            if (!TextUtils.isEmpty(deepLink)) {

                String youtubeScheme = getString(R.string.scheme_youtube) + "://";
                if (deepLink.startsWith(youtubeScheme)) {
                    deepLink = deepLink.substring(youtubeScheme.length());
                }

                String appScheme = getString(R.string.scheme_my_app) + "://";
                if (deepLink.startsWith(appScheme)) {
                    deepLink = deepLink.substring(appScheme.length());
                }

                new GetPostData(DeepLinkActivity.this, deepLink).doInBackground();
            } else {
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).e("getDeepLinkOnFailure() no link found");
                }
                goHome(this);
            }
        } catch (Exception er) {
            if (BuildConfig.DEBUG) {
                er.printStackTrace();
                Timber.tag(TAG).e("getDeepLinkOnFailure() error= %s", er.getMessage());
            }
            goHome(this);
        }
    }

    /**
     * The action is compared case-insensitively; a null intent, any other action, or null or empty
     * data all yield "", which the caller treats as no link.
     */
    private String getDeepLink() {
        String deepLink = "";
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
            Uri intentData = intent.getData();
            if (intentData != null && !TextUtils.isEmpty(intentData.toString())) {
                deepLink = intentData.toString();

                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).d("getDeepLink() intentData= %s", intentData.toString());
                }
            }
        }
        return deepLink;
    }

    /**
     * Holds the activity only through a WeakReference, and each stage re-checks that it still
     * exists and is not finishing before touching it.
     */
    private static class GetPostData {
        private final WeakReference<DeepLinkActivity> mActivity;
        private final String mDeepLink;

        public GetPostData(DeepLinkActivity activity, String deepLink) {
            mActivity = new WeakReference<>(activity);
            mDeepLink = deepLink;
        }

        /**
         * Runs on the caller's thread; getBundle runs on the networkIO executor and its result is
         * posted back with runOnUiThread only while the activity is still alive. Exceptions at
         * either level are only logged.
         */
        public void doInBackground() {
            try {
                DeepLinkActivity activity = mActivity.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                if (activity.mProgressBar != null) {
                    activity.mProgressBar.setVisibility(View.VISIBLE);
                }

                AppExecutors executors = new AppExecutors();
                executors.networkIO().execute(() -> {
                    try {
                        Bundle bundle = getBundle();
                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> onPostExecute(bundle));
                        }
                    } catch (Exception e1) {
                        if (BuildConfig.DEBUG) {
                            e1.printStackTrace();
                            Timber.tag(TAG).e("doInBackground(1) error= %s", e1.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("doInBackground(2) error= %s", e.getMessage());
                }
            }
        }

        /**
         * A non-empty Bundle opens EntryDetailActivity without animation and finishes this
         * activity. A null or empty Bundle means no stored entry, so the raw link goes to YouTube,
         * to the custom web view, or to Chrome Custom Tabs, chosen by RemoteConfig.
         */
        private void onPostExecute(Bundle bundle) {
            DeepLinkActivity activity = mActivity.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            if (activity.mProgressBar != null) {
                activity.mProgressBar.setVisibility(View.GONE);
            }

            try {
                if (bundle != null && !bundle.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("i_bundle", bundle);
                    intent.putExtra("is_go_home", !mIsGoBack);
                    // Resetting right after reading makes the flag one-shot.
                    mIsGoBack = false;
                    intent.putExtra("is_single_layout", true);
                    intent.setClass(activity, EntryDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    if (AppUtils.isYoutubeVideo(mDeepLink)) {
                        Bundle youtubeBundle = new Bundle();
                        youtubeBundle.putString("b_url", mDeepLink);
                        AppUtils.openYouTube(activity, youtubeBundle);
                    } else {
                        if (RemoteConfig.isUseCustomWebView()) {
                            Bundle webViewBundle = new Bundle();
                            webViewBundle.putString("b_url", mDeepLink);
                            AppUtils.customWebView(activity, webViewBundle);
                        } else {
                            AppUtils.chromeCustomTabs(activity, mDeepLink);
                        }
                    }
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).e("onPostExecute() error = %s", e.getMessage());
                    e.printStackTrace();
                }
                // If starting any of the targets throws, the user is sent home rather than left on
                // the loading screen.
                activity.goHome(activity);
            }
        }

        /**
         * Runs on the network thread. Returns null for YouTube links, when the page yields neither
         * id, when the fetch or parse fails, or on any exception such as a MalformedURLException
         * from new URL. When a Blogger blog id is present it is used before any post id.
         */
        private Bundle getBundle() {
            Bundle bundle = null;
            try {
                DeepLinkActivity activity = mActivity.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return null;
                }

                Context context = activity.getApplicationContext();

                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).i("getBundle() mDeepLink = %s", mDeepLink);
                }

                if (AppUtils.isYoutubeVideo(mDeepLink)) {
                    return null;
                }

                URL url = new URL(mDeepLink);
                String sourceUrl;
                String hostName = url.getHost();
                Response response;
                DataRepository repository = ((MyApplication) context).getRepository();
                OkHttpClient okHttpClient = NetworkUtils.getOkHttpClient(true, 10L, 10L);
                String googleBlogId = "";
                String postId = null;

                // A separate HTML fetch of the link itself; it happens before the API request
                // because the ids it finds choose which API to call.
                Bundle tempBundle = getPostBundleFromDeepLink();
                if (!tempBundle.isEmpty()) {
                    googleBlogId = tempBundle.getString("google_blog_id");
                    postId = tempBundle.getString("post_id");
                }

                if (!TextUtils.isEmpty(googleBlogId)) {
                    String path = url.getPath();
                    String bloggerApiKey = RemoteConfig.getBloggerApiKey();
                    Uri.Builder builder = new Uri.Builder();
                    // Blogger posts/bypath lookup: the link's path goes in as a query value, which
                    // Uri.Builder percent-encodes, so "/p/post.html" becomes
                    // path=%2Fp%2Fpost.html. The API version and key come from RemoteConfig, and
                    // fetchBodies=true asks for the post content as well.
                    builder.scheme("https")
                            .authority("www.googleapis.com")
                            .appendPath("blogger")
                            .appendPath(RemoteConfig.getBloggerJsonAPIVersion())
                            .appendPath("blogs")
                            .appendPath(googleBlogId)
                            .appendPath("posts")
                            .appendPath("bypath")
                            .appendQueryParameter("path", path)
                            .appendQueryParameter("fetchBodies", "true")
                            .appendQueryParameter("key", bloggerApiKey);

                    Uri uri = builder.build();
                    sourceUrl = uri.toString();
                    response = getResponse(okHttpClient, sourceUrl);
                    bundle = getEntryFeed(context, response, repository, true);

                    if (BuildConfig.DEBUG) {
                        String logMessage = "getBundle()";
                        logMessage += String.format(" isSuccessful = %s", response.isSuccessful());

                        logMessage += String.format("\nsourceUrl = %s", sourceUrl);
                        Timber.tag(TAG).i("%s", logMessage);
                    }
                } else if (!TextUtils.isEmpty(postId)) {
                    String scheme = url.getProtocol();
                    sourceUrl = String.format("%s://%s/wp-json/wp/v2/posts?_embed&include=%s", scheme, hostName, postId);
                    response = getResponse(okHttpClient, sourceUrl);
                    bundle = getEntryFeed(context, response, repository, false);

                    if (BuildConfig.DEBUG) {
                        String logMessage = "getBundle()";
                        logMessage += String.format(" isSuccessful = %s", response.isSuccessful());

                        logMessage += String.format("\nsourceUrl = %s", sourceUrl);
                        Timber.tag(TAG).i("%s", logMessage);
                    }
                }

            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("getBundle() error = %s", e.getMessage());
                }
            }

            return bundle;
        }

        /**
         * Tries three sources in order, stopping at the first hit: a shortlink "?p=" value, a
         * "postid-" body class, then a Blogger blog id from the service.post link. "is_module" is
         * put first, so the Bundle is non-empty whenever the page loads; on any exception it
         * returns whatever was stored so far.
         */
        private Bundle getPostBundleFromDeepLink() {
            Bundle bundle = new Bundle();
            try {
                String postId = null;

                Document document = Jsoup.connect(mDeepLink).get();

                String streamDataCssQuery = RemoteConfig.getStreamDataCssQuery();
                Elements articleEls = document.select(streamDataCssQuery);
                // True when the RemoteConfig CSS selector matches anything on the page; getBundle
                // reads only post_id and google_blog_id.
                boolean isModule = !articleEls.isEmpty();
                bundle.putBoolean("is_module", isModule);

                Element elShortLink = document.selectFirst("link[rel=shortlink]");
                if (elShortLink != null && elShortLink.hasAttr("href")) {
                    String shortLink = elShortLink.attr("href");
                    if (BuildConfig.DEBUG) {
                        Timber.tag(TAG).d("shortLink= %s", shortLink);
                    }
                    if (!TextUtils.isEmpty(shortLink) && shortLink.contains("/?p=")) {
                        // The "/?p=" check guarantees at least one "=", so index 1 exists;
                        // ".../?p=123" splits into [".../?p", "123"] and yields "123".
                        String[] sStrings = TextUtils.split(shortLink, "=");
                        if (!TextUtils.isEmpty(sStrings[1])) {
                            postId = sStrings[1];
                            bundle.putString("post_id", postId);
                        }
                    }
                }

                if (TextUtils.isEmpty(postId)) {
                    Element body = document.body();
                    Set<String> bodyClasses = body.classNames();
                    if (!bodyClasses.isEmpty()) {
                        for (String bodyClass : bodyClasses) {
                            // Class "postid-123" gives "123"; classNames is a set, so the first
                            // match found by iteration wins.
                            if (bodyClass.startsWith("postid-")) {
                                String sPostId = bodyClass.replace("postid-", "");
                                if (!TextUtils.isEmpty(sPostId)) {
                                    postId = sPostId;
                                    bundle.putString("post_id", postId);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (TextUtils.isEmpty(postId)) {
                    Element elFeedUrl = document.selectFirst("link[rel=service.post]");
                    if (elFeedUrl != null && elFeedUrl.hasAttr("href")) {
                        String feedUrl = elFeedUrl.attr("href");
                        if (BuildConfig.DEBUG) {
                            Timber.tag(TAG).i("feedUrl = %s", feedUrl);
                        }
                        if (!TextUtils.isEmpty(feedUrl) && feedUrl.contains("feeds/") && feedUrl.contains("/posts")) {
                            // Takes the text between "feeds/" and the next "/posts":
                            // ".../feeds/987/posts/default" gives i just after "feeds/" and j at
                            // "/posts", so the id is "987".
                            int i = feedUrl.indexOf("feeds/") + "feeds/".length();
                            int j = feedUrl.indexOf("/posts", i);
                            String googleBlogId = feedUrl.substring(i, j);
                            if (!TextUtils.isEmpty(googleBlogId)) {
                                bundle.putString("google_blog_id", googleBlogId);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("getPostBundleFromDeepLink() error= %s", e.getMessage());
                }
            }
            return bundle;
        }

        /**
         * Returns null when the response is unsuccessful, the parser returns no entries, or any
         * step throws. Only the first parsed entry is used. The feed looked up by the fixed URL
         * supplies both the feed passed to the parser and the category id put into the Bundle.
         */
        private Bundle getEntryFeed(Context context, Response response, DataRepository repository, boolean isBlogger) {
            Bundle bundle = null;
            try {
                if (!response.isSuccessful()) {
                    // The outer finally still closes the body on this early return.
                    return null;
                }

                try {
                    FeedEntity feedEntity = repository.getFeedByUrl("https://deeplink.example/feed");
                    JsonParser parser = new JsonParser();
                    List<EntryEntity> entries;
                    if (isBlogger) {
                        entries = parser.getEntryFromGoogleJson(context, feedEntity, Objects.requireNonNull(response.body()).byteStream());
                    } else {
                        entries = parser.getEntriesFromWordPressJson(context, feedEntity, Objects.requireNonNull(response.body()).byteStream());
                    }
                    if (entries != null && !entries.isEmpty()) {
                        // Reusing a stored entry with the same URL stops repeated opens of one
                        // link from inserting duplicate rows; otherwise the entry is inserted and
                        // re-read by its row id to get the stored id.
                        EntryEntity entryEntity = repository.getEntryByUrl(entries.get(0).url);
                        if (entryEntity == null) {
                            int rowId = repository.insertEntry(entries.get(0));
                            entryEntity = repository.getEntryById(rowId);
                        }
                        if (entryEntity != null) {
                            bundle = new Bundle();
                            bundle.putInt("cat_id", feedEntity.categoryId);
                            bundle.putInt("entry_id", entryEntity.id);
                            bundle.putString("post_id", entryEntity.postId);
                            bundle.putString("title", entryEntity.title);
                            bundle.putString("thumb_url", entryEntity.thumbUrl);
                            bundle.putString("b_url", entryEntity.url);
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        Timber.tag(TAG).e("getEntryFeed() error= %s", e.getMessage());
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        // The stream is closed here and the whole body again in the outer finally,
                        // so the connection is released whichever path is taken.
                        Objects.requireNonNull(response.body()).byteStream().close();
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ignored) {
                if (BuildConfig.DEBUG) {
                    ignored.printStackTrace();
                }
            } finally {
                try {
                    Objects.requireNonNull(response.body()).close();
                } catch (Exception ignored) {
                    if (BuildConfig.DEBUG) {
                        ignored.printStackTrace();
                    }
                }
            }
            return bundle;
        }

        /**
         * Blocking execute, so it must not run on the main thread; the caller owns the Response
         * and must close its body, which getEntryFeed does.
         */
        private Response getResponse(OkHttpClient okHttpClient, String sourceUrl) throws IOException {
            Request request = getRequest(sourceUrl);
            return okHttpClient.newCall(request).execute();
        }

        private Request getRequest(String sourceUrl) {
            // HttpUrl.parse returns null for an unparseable URL; requireNonNull turns that into an
            // exception that getBundle catches and logs.
            return new Request.Builder().url(Objects.requireNonNull(HttpUrl.parse(sourceUrl))).build();
        }
    }
}
