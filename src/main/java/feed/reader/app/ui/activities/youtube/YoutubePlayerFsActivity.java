/*
 * Plays a YouTube video inside a WebView by wrapping the bundle's URL in an iframe embed page and
 * loading it under a YouTube base URL, with a fullscreen video mode driven by the chrome client.
 * WebView callbacks go through weakly held client classes into private activity methods. Those
 * methods block requests that match a remote list, cancel navigation and hide the progress
 * overlay. A JavaScript bridge reports player states back to the activity: start loads an
 * interstitial ad, end shows it, and embed errors open the video in a custom tab. The ad provider
 * is picked by RemoteConfig; a back press can show an ad first, and a shared-preference listener
 * finishes the activity once the ad closes.
 */
package feed.reader.app.ui.activities.youtube;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.parser.ParserHelper;
import feed.reader.app.ui.activities.BaseActivity;
import feed.reader.app.ui.activities.DeepLinkActivity;
import feed.reader.app.ui.view.VideoEnabledWebChromeClient;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import timber.log.Timber;

public class YoutubePlayerFsActivity extends BaseActivity {

    private static final String TAG = YoutubePlayerFsActivity.class.getSimpleName();

    /**
     * Window state captured on entering fullscreen and put back on leaving it; these values are
     * only meaningful after at least one enter.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalNavBarColor;
    private int mOriginalOrientation;

    /**
     * Chrome client that swaps the WebView's video into the fullscreen layout; it also gets the
     * first chance to consume back presses.
     */
    private VideoEnabledWebChromeClient mWebChromeClient;
    private FrameLayout mWebViewContainer;
    private FrameLayout mProgressLayout;
    private WebView mWebView;

    /**
     * Lets the offline toast in onReceiveError show at most once per activity; it is cleared only
     * when an error arrives while offline.
     */
    private boolean mCheckIsConnected = true;
    /**
     * Set when an embed error sent the video to a custom tab, so that returning to this activity
     * through onRestart leaves it.
     */
    private boolean mIsErrorHandled;

    /**
     * Extras taken from the "i_bundle" intent entry. The intent must carry it, or mBundle is null
     * and the next read in onCreate throws.
     */
    private Bundle mBundle;

    /**
     * Tells this screen that the caller already has an interstitial loaded, so
     * isLoadInterstitialAd skips loading one here.
     */
    private boolean mIsInterstitialLoaded;

    private InterstitialAd mAdMobInterstitialAd;
    /**
     * Lets onVideoStarted trigger only one ad load; it becomes true again only through the
     * "on_interstitial_ad_failed" preference key.
     */
    private boolean mLoadInterstitialAd = true;
    /**
     * True when the last video end actually showed an ad; onVideoStarted clears it.
     */
    private boolean mIsAdShownFromOnVideoEnded = false;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    /**
     * Marks that a back press started an ad, so the ad-closed preference event finishes the
     * activity instead of returning to the video.
     */
    private boolean mIsBackPress = false;

    /**
     * Reports this concrete class to BaseActivity.
     */
    @Override
    protected Class<?> getExtendingClass() {
        return YoutubePlayerFsActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle must be read before the WebView is built, because loadData at the end of
        // onCreate needs its "b_url".
        setContentView(R.layout.activity_player_youtube_web_fs);
        mBundle = getIntent().getBundleExtra("i_bundle");
        mIsInterstitialLoaded = mBundle.getBoolean("is_interstitial_loaded", false);

        View nonVideoLayout = findViewById(R.id.nonVideoFullscreenLayout);
        ViewGroup videoLayout = findViewById(R.id.videoFullscreenLayout);
        mProgressLayout = findViewById(R.id.progressContainer);
        mWebViewContainer = findViewById(R.id.webViewContainer);
        // The WebView is built with the application context and added in code. Clearing the
        // container first leaves this WebView as its only child, which onDestroy relies on when it
        // detaches it.
        mWebView = new WebView(getApplicationContext());
        mWebViewContainer.removeAllViews();
        mWebViewContainer.addView(mWebView);

        // Enable cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        // Enable third party cookies on Lollipop and above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the iframe player API and for the MyJsInterface bridge that
        // reports player states.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);

        // Enable auto-play
        settings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setHapticFeedbackEnabled(false);

        // In release builds, long presses are swallowed so that no text selection or context menu
        // appears over the player.
        if (!BuildConfig.DEBUG) {
            // Disable long press for text selection and draw context menu
            mWebView.setOnLongClickListener(view -> true);
        }

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        mWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return false;
            }
        };

        // Entering fullscreen saves the current UI flags, navigation bar colour and orientation,
        // then goes immersive, keeps the screen on and allows rotation. Leaving clears those
        // window flags and restores the saved values, so an enter must come before an exit.
        mWebChromeClient.setOnToggledFullscreen(fullscreen -> {
            if (fullscreen) {
                // Hide the status bar.
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                // This is for devices running Android version 5.0 or higher (API 21 or higher)
                mOriginalNavBarColor = getWindow().getNavigationBarColor();
                mOriginalOrientation = getRequestedOrientation();
                // This is to enable immersive fullscreen mode.
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                // This is for devices running Android version 5.0 or higher (API 21 or higher)
                getWindow().setNavigationBarColor(Color.BLACK);
                // Full sensor orientation lets a fullscreen video rotate to any side, whatever the
                // activity's normal orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                // Show the status bar.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                getWindow().setNavigationBarColor(mOriginalNavBarColor);
                setRequestedOrientation(mOriginalOrientation);
            }
            // Keeps a temporary ad-hiding preference in step with fullscreen, so it is true while
            // a video fills the screen.
            PrefUtils.setTemporaryHideAd(this, fullscreen);
        });

        mWebView.setWebChromeClient(mWebChromeClient);
        JsInterface jsInterface = new JsInterface(this);
        // The name "MyJsInterface" is the global the page's script must call; a rename on either
        // side breaks the player-state reports.
        mWebView.addJavascriptInterface(jsInterface, "MyJsInterface");
        // Both client classes forward to the same private handlers and differ only in which
        // shouldOverrideUrlLoading overload they override.
        mWebView.setWebViewClient(AppUtils.hasNougat() ? new MyWebViewClientNougatAndAbove(this) : new MyWebViewClientOLD(this));

        loadData();
    }

    /**
     * Shows the progress overlay, turns the bundle's "b_url" into an embed URL with the player
     * API, and loads the generated page.
     */
    private void loadData() {
        onPageLoadingStarted();
        String youtubeUrl = mBundle.getString("b_url");
        youtubeUrl = AppUtils.buildYouTubeIFrameEmbedUrlWithAPI(youtubeUrl);
        loadIFrameData(youtubeUrl);
    }

    private void loadIFrameData(String youtubeUrl) {
        Timber.tag(TAG).d("loadIFrameData() url = %s", youtubeUrl);
        String html = ParserHelper.createYoutubeIFrameVideoHtml(youtubeUrl);

        // The generated HTML is parsed again only to paint the iframe's wrapping div black, so its
        // edges match the WebView's black background.
        Document contentDoc = Jsoup.parse(html, "", Parser.htmlParser());
        Element iFrame = contentDoc.body().selectFirst("iframe");
        // Styling applies only when the first iframe sits directly inside a div; any other layout
        // is loaded unchanged.
        if (iFrame != null && iFrame.hasParent() && iFrame.parent().tagName().equals("div")) {
            iFrame.parent().attr("style", "background-color: #000;");
        }
        html = contentDoc.html();
        // A YouTube base URL gives the inline page a YouTube origin rather than a blank one when
        // the embedded player loads.
        String baseUrl = "https://www.youtube.com/";

        if (mWebView != null) {
            mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Reacts to two preference keys used as ad events. "on_interstitial_ad_closed" finishes the
     * activity only when the ad came from a back press, 50 ms later on the main looper and only if
     * the activity is still live. "on_interstitial_ad_failed" re-arms mLoadInterstitialAd so the
     * next video start tries to load again.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        String[] filter = {"on_interstitial_ad_closed", "on_interstitial_ad_failed"};
        if (Arrays.asList(filter).contains(key)) {
            switch (key) {
                case "on_interstitial_ad_closed": {
                    if (isBackPress()) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!isDestroyed() && !isFinishing()) {
                                finish();
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(50));
                    }
                    break;
                }
                case "on_interstitial_ad_failed": {
                    mLoadInterstitialAd = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * After a custom tab took over an unembeddable video, coming back runs the normal back path,
     * which may show an ad before closing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mIsErrorHandled) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume but removed only in onDestroy, so ad-closed
        // events are also heard while the activity is paused.
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);
        AppUtils.cancelNotification(this);
        if (mWebView != null) {
            // Resuming and pausing the WebView along with the activity pauses and resumes its page
            // while the activity is in the background.
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener goes first so that no ad event can call finish on an activity that is
        // already being destroyed.
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        destroyInterstitialAd();
        super.onDestroy();

        // The WebView is detached from its container before it is destroyed. Loading about:blank
        // stops the player, and the field is nulled so later null checks skip it. Any exception is
        // swallowed and logged only in debug builds.
        try {
            if (mWebViewContainer != null) {
                if (mWebView != null) {
                    mWebViewContainer.removeAllViews();
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.setWebChromeClient(null);
                    mWebView.loadUrl("about:blank");
                    mWebView.onPause();
                    mWebView.removeAllViews();
                    mWebView.destroyDrawingCache();
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("onDestroy() error = %s", e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If the chrome client consumes the press, nothing else happens. Otherwise the flag is set
        // before any ad shows, because the ad-closed listener reads it to decide whether to
        // finish.
        if (mWebChromeClient == null || !mWebChromeClient.onBackPressed()) {
            mIsBackPress = true;
            // When an ad shows, the activity stays open; it finishes later through the ad-closed
            // preference event.
            if (RemoteConfig.isShowInterstitialAdOnBackPressed() && showInterstitialAd(this)) {
                return;
            }
            super.onBackPressed();
            AppUtils.onActivityEnterExit(this);
        }
    }

    private boolean isBackPress() {
        return mIsBackPress;
    }

    /**
     * Loads an interstitial on the first start, and after any failed load, so it is ready for
     * onVideoEnded or a back press.
     */
    private void onVideoStarted() {
        if (mLoadInterstitialAd) {
            mLoadInterstitialAd = false;
            loadInterstitialAd(this, getIntent());
        }
        if (mIsAdShownFromOnVideoEnded) {
            // reset back to false once a video starts again
            mIsAdShownFromOnVideoEnded = false;
        }
    }

    private void onVideoEnded() {
        // Records whether an ad really showed when the video ended, which is true only if
        // showInterstitialAd made a show call.
        mIsAdShownFromOnVideoEnded = showInterstitialAd(this);
    }

    /**
     * Readiness per provider key: a non-null AdMob ad, a loaded Facebook ad, or the ironSource
     * SDK's own readiness. Any other key counts as not loaded.
     */
    private boolean isInterstitialAdLoaded() {
        switch (RemoteConfig.getDefaultInterstitialAdsYouTubePlayer()) {
            case "admob": {
                return mAdMobInterstitialAd != null;
            }
            case "facebook": {
                return mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded();
            }
            case "ironSource": {
                return IronSource.isInterstitialReady();
            }
            default: {
                return false;
            }
        }
    }

    /**
     * True only when there is no subscription, the sender was not DeepLinkActivity, the caller had
     * not already loaded an ad, and no ad is ready yet. For example, activity_name
     * "DeepLinkActivity" makes the local value false, so this returns false and nothing loads.
     */
    private boolean isLoadInterstitialAd(Intent intent) {
        String senderActivityName = intent.getStringExtra("activity_name");
        boolean isLoadInterstitialAd = !Objects.equals(senderActivityName, DeepLinkActivity.class.getSimpleName())
                && !mIsInterstitialLoaded;
        return PrefUtils.hasSubscription(this) || !isLoadInterstitialAd || isInterstitialAdLoaded() ? false : true;
    }

    /**
     * Starts one asynchronous load for the provider RemoteConfig names. Any exception is
     * swallowed, so a failed start leaves mLoadInterstitialAd false until a failure event re-arms
     * it.
     */
    private void loadInterstitialAd(Activity activity, Intent intent) {
        try {
            if (isLoadInterstitialAd(intent)) {
                switch (RemoteConfig.getDefaultInterstitialAdsYouTubePlayer()) {
                    case "admob": {
                        String adMobInterstitialId = RemoteConfig.getAdMobInterstitialIdYoutube();
                        String adUnitId = AdUtils.getAdMobInterstitialAdUnit(adMobInterstitialId);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // The callback stores the loaded ad in mAdMobInterstitialAd, which
                        // isInterstitialAdLoaded and showInterstitialAd check, and clears it on
                        // failure.
                        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mAdMobInterstitialAd = interstitialAd;
                                AdUtils.onAdMobInterstitialAdLoaded(activity);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                mAdMobInterstitialAd = null;
                                AdUtils.onAdMobInterstitialAdFailedToLoad(activity, loadAdError);
                            }
                        });
                        break;
                    }
                    case "facebook": {
                        // Any earlier Facebook ad is destroyed before a new one replaces it, so at
                        // most one instance is held.
                        if (mFacebookInterstitialAd != null) {
                            mFacebookInterstitialAd.destroy();
                            mFacebookInterstitialAd = null;
                        }
                        String facebookInterstitialId = RemoteConfig.getFacebookInterstitialIdYouTube();
                        mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, facebookInterstitialId);
                        AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);
                        break;
                    }
                    case "ironSource": {
                        AdUtils.loadIronSourceInterstitialAd(this);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when a show call was made for the configured provider. AdMob and ironSource
     * return true once their show call runs; Facebook returns whatever its show() reports. Every
     * other case returns false.
     */
    private boolean showInterstitialAd(Activity activity) {
        switch (RemoteConfig.getDefaultInterstitialAdsYouTubePlayer()) {
            case "admob": {
                if (mAdMobInterstitialAd != null) {
                    // The callback is attached before show so the shown event can null the
                    // reference, which keeps isInterstitialAdLoaded from reporting a used ad as
                    // ready.
                    mAdMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            // Set the ad reference to null, so don't show the ad a second time.
                            mAdMobInterstitialAd = null;
                            AdUtils.onAdMobInterstitialAdShowed(activity);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdUtils.onAdMobInterstitialAdDismissed(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            AdUtils.onAdMobInterstitialAdFailedToShow(activity, adError);
                        }
                    });
                    mAdMobInterstitialAd.show(activity);
                    return true;
                }
                break;
            }
            case "facebook": {
                if (mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded()) {
                    return mFacebookInterstitialAd.show();
                }
                break;
            }
            case "ironSource": {
                if (IronSource.isInterstitialReady()) {
                    // A non-empty remote placement picks the ironSource placement; an empty one
                    // falls back to the default interstitial.
                    String placement = RemoteConfig.getIronSourceInterstitialIdYouTube();
                    if (!TextUtils.isEmpty(placement)) {
                        IronSource.showInterstitial(placement);
                    } else {
                        IronSource.showInterstitial();
                    }
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Only the Facebook ad is destroyed here; the AdMob reference is simply dropped with the
     * activity.
     */
    private void destroyInterstitialAd() {
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }

    private void onPageLoadingStarted() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onPageLoadingComplete() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity weakly so the WebView does not keep a finished activity alive. Each
     * callback forwards only while the activity is neither finishing nor destroyed, and otherwise
     * uses WebViewClient's default behaviour.
     */
    private static class MyWebViewClientNougatAndAbove extends WebViewClient {

        private final WeakReference<YoutubePlayerFsActivity> mActivity;

        MyWebViewClientNougatAndAbove(YoutubePlayerFsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // filterWebViewRequest
                return activity.shouldInterceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // Passes the request URL as a string so both client classes share one handler.
                return activity.shouldOverrideUrlLoading(request.getUrl().toString());
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onLoadResource(url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onPageFinished();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onReceiveError(view, request, error);
            }
            super.onReceivedError(view, request, error);
        }

    }

    /**
     * Same forwarding as the Nougat client, but it overrides the String-URL overload of
     * shouldOverrideUrlLoading used on older platforms.
     */
    private static class MyWebViewClientOLD extends WebViewClient {

        private final WeakReference<YoutubePlayerFsActivity> mActivity;

        MyWebViewClientOLD(YoutubePlayerFsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                return activity.shouldInterceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                return activity.shouldOverrideUrlLoading(url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onLoadResource(url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onPageFinished();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onReceiveError(view, request, error);
            }
            super.onReceivedError(view, request, error);
        }

    }

    /**
     * Blocks a resource by returning an empty text/plain response when its URL matches an entry in
     * the remote disallow list. Returning null lets the WebView fetch normally, which happens when
     * the list is empty, nothing matches or anything throws.
     */
    private WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        try {
            ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
            String url = request.getUrl().toString();
            String remoteDisallowUrlsJson = RemoteConfig.getWebViewDisallowUrlsJson();
            if (!TextUtils.isEmpty(remoteDisallowUrlsJson)) {
                if (AppUtils.stringContainsItemFromList(url, remoteDisallowUrlsJson)) {
                    return new WebResourceResponse("text/plain", "UTF-8", EMPTY);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Every navigation request that reaches the client is cancelled, so the loaded player page is
     * never replaced by a followed link.
     */
    private boolean shouldOverrideUrlLoading(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("shouldOverrideUrlLoading() url = %s", url);
        }
        return true;
    }

    /**
     * Hides the overlay as soon as a resource URL containing "googlevideo" or "videoplayback"
     * loads, which can happen before onPageFinished fires.
     */
    private void onLoadResource(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onLoadResource() url = %s", url);
        }
        if (url.contains("googlevideo") || url.contains("videoplayback")) {
            onPageLoadingComplete();
        }
    }

    /**
     * Page completion is a second path that hides the progress overlay if no video resource did.
     */
    private void onPageFinished() {
        onPageLoadingComplete();
    }

    /**
     * Runs for each failed resource. In release builds it keeps the background black and long
     * presses blocked. It toasts once if the device is offline, and logs the details only in debug
     * builds.
     */
    private void onReceiveError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!BuildConfig.DEBUG) {
            view.setBackgroundColor(Color.BLACK);
            view.setOnLongClickListener(view1 -> true);
        }

        if (mCheckIsConnected && !NetworkUtils.isConnected(this)) {
            mCheckIsConnected = false;
            String errorMsg = getString(R.string.error_msg_not_network_connection);
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }

        if (BuildConfig.DEBUG) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            String msg = String.format("\nerrorCode = %s", errorCode);
            msg += String.format("\nerrorMsg = %s", error.getDescription());
            msg += String.format("\nfailingHost = %s", request.getUrl().getHost());
            msg += String.format("\nfailingUrl = %s", failingUrl);
            Timber.tag(TAG).e("onReceivedError() %s", msg);
        }
    }

    /**
     * Bridge exposed to the page as MyJsInterface; it holds the activity weakly for the same
     * reason the clients do.
     */
    private static class JsInterface {

        private final WeakReference<YoutubePlayerFsActivity> mActivity;

        JsInterface(YoutubePlayerFsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void notifyUI(int state, String errorMessage) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    if (state == -100) { // -100 state is for error message notification
                        if (!TextUtils.isEmpty(errorMessage)) {
                            // y_video_no_embed: 101 & 150 same error
                            if (errorMessage.contains("101") || errorMessage.contains("150")) {
                                // The video id is recovered from the original bundle URL, not from
                                // the embed URL built in loadData.
                                String url = activity.mBundle.getString("b_url");
                                String videoId = AppUtils.getYoutubeVideoId(url);
                                // Only a non-empty id of exactly 11 characters that is not
                                // "live_stream" is reopened. Setting mIsErrorHandled first makes
                                // onRestart close this screen when the user comes back.
                                if (!TextUtils.isEmpty(videoId) && !videoId.equalsIgnoreCase("live_stream") && videoId.length() == 11) {
                                    activity.mIsErrorHandled = true;
                                    startVideo(videoId);
                                }
                            }
                        }
                    } else {
                        // State 0 calls onVideoEnded, which may show an ad, and state 1 calls
                        // onVideoStarted, which may load one. Other states are ignored.
                        switch (state) {
                            case 0: {
                                activity.onVideoEnded();
                                break;
                            }
                            case 1: {
                                activity.onVideoStarted();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Rebuilds a youtu.be short link from the id and opens it in a custom tab, checking again
         * that the activity is still live.
         */
        private void startVideo(String videoId) {
            YoutubePlayerFsActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                String url = String.format("https://youtu.be/%s", videoId);
                AppUtils.chromeCustomTabs(activity, url);
            }
        }

    }

}
