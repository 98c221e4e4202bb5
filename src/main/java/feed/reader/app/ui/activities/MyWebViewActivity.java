/*
 * Shows one web page inside a WebView, taking its URL and sharing data from a Bundle in the
 * launching Intent, and places banner and interstitial ads around it using providers named by
 * RemoteConfig keys. Two WebViewClient subclasses hold the activity weakly and forward page events
 * to private handlers. These handlers block listed request URLs, send intent, deep and chosen app
 * links to other activities, and keep the Bundle and action bar titles in step with the page on
 * screen. A shared-preference listener, registered in onResume and removed in onDestroy, links ad
 * events back to the page: the keys written when an interstitial opens, closes or fails decide
 * whether to stop the page, finish, reload or open a URL that was held back. Entering or leaving
 * full-screen video writes a temporary-hide-ad flag, and that same listener then swaps the top and
 * bottom banners for a fullscreen banner and back again.
 */
package feed.reader.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.view.VideoEnabledWebChromeClient;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * A swipe on the refresh layout reloads the page currently shown through onRefresh, so pages the
 * user navigated to are refreshed in place rather than replaced by the launch URL.
 */
public class MyWebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used only as the Timber log tag, and every log call that uses it is inside a debug-build
     * check.
     */
    private static final String TAG = MyWebViewActivity.class.getSimpleName();
    private WebView mWebView;
    /**
     * Holds the keys "b_url", "title", "thumb_url", "post_id" and "is_interstitial_loaded".
     * updateVisitedLinkHistory overwrites the first three on each navigation, so share,
     * open-in-browser and the saved instance state all refer to the page now on screen.
     */
    private Bundle mBundle;
    /**
     * Three banner slots (top, bottom, fullscreen) with one field per provider. Each load call
     * fills only the field of the provider named by that slot's config key, and the matching
     * destroy method releases whatever is set.
     */
    private AdView mAdMobAdViewBannerTop;
    private com.facebook.ads.AdView mFacebookAdViewBannerTop;
    private IronSourceBannerLayout mIronSourceBannerLayoutTop;
    private AdView mAdMobAdViewBannerBottom;
    private com.facebook.ads.AdView mFacebookAdViewBannerBottom;
    private IronSourceBannerLayout mIronSourceBannerLayoutBottom;
    private AdView mAdMobAdViewBannerFullscreen;
    private com.facebook.ads.AdView mFacebookAdViewBannerFullscreen;
    private IronSourceBannerLayout mIronSourceBannerFullscreen;
    /**
     * Set in the load callback and cleared when the ad shows or fails to load, so being non-null
     * is the test for a ready ad in isInterstitialAdLoaded.
     */
    private InterstitialAd mAdMobInterstitialAd;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;
    /**
     * Holds only the interstitial auto-load timer. autoLoadInterstitialWithDelay clears and
     * replaces it each time, so no more than one auto-load post is pending.
     */
    private Handler mInterstitialAdHandler;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private VideoEnabledWebChromeClient mWebChromeClient;
    private ProgressBar mProgressBar;
    private AppBarLayout mAppBarLayout;
    private NestedScrollView mNestedScrollView;
    private ActionBar mActionBar;
    /**
     * Filled when an interstitial is shown in place of opening a link or a download, and read by
     * the "on_interstitial_ad_closed" branch of mPrefListener to carry out that action after the
     * ad closes.
     */
    private String mPendingDownloadUrl, mPendingOpenInBrowserUrl;
    /**
     * Captured when full-screen video starts and written back when it ends, so the exit branch
     * depends on an enter having run first.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalNavBarColor;
    private int mOriginalOrientation;
    /**
     * Read from the launch bundle. While true, isLoadInterstitialAd refuses to load, and the
     * refused call resets it to false. For example, if the activity is launched with true, the
     * load in onCreate is skipped and the flag is cleared, so the timed retry from
     * autoLoadInterstitialWithDelay can load an ad.
     */
    private boolean mIsInterstitialLoaded;
    /**
     * Set by the up button and by the last back press. While true, an interstitial that opens
     * blanks the page, and one that closes finishes the activity instead of resuming it.
     */
    private boolean mIsFinish = false;
    /**
     * Comes from the Intent extra or the saved state. When true, back goes to goHome and no
     * interstitial is loaded.
     */
    private boolean mIsGoHome;

    /**
     * Ad code reports interstitial events and full-screen state through shared-preference keys,
     * and this listener turns those keys into actions on the page and on the banners.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
            mPrefListener = (sharedPreferences, key) -> {
        // Any changed key outside these four is dropped before the switch runs.
        final String[] filter = {
                "is_temporary_hide_ad",
                "on_interstitial_ad_opened",
                "on_interstitial_ad_closed",
                "on_interstitial_ad_failed",
        };
        final List<String> list = Arrays.asList(filter);
        if (list.contains(key)) {
            switch (key) {
                case "is_temporary_hide_ad":
                    // True means full-screen video has started (see setOnToggledFullscreen below).
                    // The top and bottom banners are removed and the fullscreen banner is loaded,
                    // after the config delay only when a banner slot uses ironSource.
                    if (PrefUtils.isTemporaryHideAd(this)) {
                        destroyBannerTop();
                        destroyBannerBottom();
                        loadBannerFullscreen(isIronSource());
                    } else {
                        destroyBannerFullscreen();
                        long millis = RemoteConfig.getOnShowBannerDelayMillis();
                        // TimeUnit.MILLISECONDS.toMillis returns its argument unchanged, so a
                        // config value of 1500 gives a 1500 ms post.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!isDestroyed()
                                    && !isFinishing()
                                    && !PrefUtils.isTemporaryHideAd(this)) {
                                // Passes false because the wait has already happened here; with
                                // false, loadBannerAd posts with zero delay.
                                loadBannerAd(false);
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(millis));
                    }
                    break;
                case "on_interstitial_ad_opened":
                    // While an ad covers the page, a closing activity loads about:blank so the
                    // page stops playing and running, and an open activity only stops the current
                    // load, which the closed branch later reloads.
                    if (mWebView != null) {
                        if (isFinish()) {
                            mWebView.loadUrl("about:blank");
                        } else {
                            mWebView.stopLoading();
                        }
                    }
                    break;
                case "on_interstitial_ad_closed":
                    // The activity was closing when the ad opened, so it finishes 50 ms after the
                    // ad closes. The state is checked again because the activity may already be
                    // finishing by the time the post runs.
                    if (isFinish()) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!isDestroyed() && !isFinishing()) {
                                finish();
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(50L));
                    } else {
                        // Restarts the auto-load timer first, then resumes the action the ad
                        // interrupted in this order: a held browser URL, then a held download URL,
                        // and otherwise a reload of the page that was stopped when the ad opened.
                        autoLoadInterstitialWithDelay(this);
                        if (!TextUtils.isEmpty(mPendingOpenInBrowserUrl)) {
                            openInAppBrowser(mPendingOpenInBrowserUrl);
                        } else if (!TextUtils.isEmpty(mPendingDownloadUrl)) {
                            AppUtils.chromeCustomTabs(this, mPendingDownloadUrl);
                            mPendingDownloadUrl = null;
                        } else {
                            // Reached after an interstitial shown from onPageStarted, whose load
                            // was stopped in the opened branch, so reloading finishes that page.
                            loadData(true);
                        }
                    }
                    break;
                // A failed ad only schedules the next load attempt; the page is left as it is.
                case "on_interstitial_ad_failed":
                    autoLoadInterstitialWithDelay(this);
                    break;
            }
        }
    };

    /**
     * Attached in onResume and detached in onStop. An empty URL is ignored. With an interstitial
     * ready, the URL is held and the ad is shown, and the closed branch opens the URL later;
     * otherwise the URL goes straight to AppUtils.chromeCustomTabs. Exceptions are swallowed and
     * printed only in debug builds.
     */
    private final DownloadListener
            mDownloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (isInterstitialAdLoaded()) {
                mPendingDownloadUrl = url;
                showInterstitialAd(this);
            } else {
                AppUtils.chromeCustomTabs(this, url);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected Class<?> getExtendingClass() {
        // Gives BaseActivity this concrete class.
        return MyWebViewActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the inflated views pick up the
        // theme.
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_webview);

        // Clear SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        final Window window = getWindow();
        // ANDing with the complement of the flag turns off only the light-status-bar bit and keeps
        // every other visibility bit already set.
        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() &
                        ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Block Screen shots
        if (!BuildConfig.DEBUG) {
            // FLAG_SECURE also keeps window content out of non-secure displays and the recent-apps
            // preview. Debug builds skip it.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Check if this is a tablet
        if (AppUtils.isTablet(this)) {
            // Only tablets are allowed to rotate freely; phones keep whatever orientation the
            // manifest sets.
            setRequestedOrientation(ActivityInfo.
                    SCREEN_ORIENTATION_FULL_SENSOR);
        }

        mAppBarLayout = findViewById(R.id.appbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar is optional in the layout; without it, getSupportActionBar may return
            // null, which the next check handles.
            setSupportActionBar(toolbar);
        }
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            // The up button shows a close icon, and pressing it goes to the android.R.id.home
            // branch of onOptionsItemSelected.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_clear_24);
        }

        // ## Extract Bundle
        if (savedInstanceState == null) {
            // On first launch the bundle comes from the Intent extras. After recreation it comes
            // from the saved state, which holds the URL and title of the page last visited rather
            // than the launch values.
            final Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                mBundle = intent.getBundleExtra("i_bundle");
                mIsGoHome = intent.getBooleanExtra("is_go_home", false);
            }
        } else {
            mBundle = savedInstanceState.getBundle("key_bundle");
            mIsGoHome = savedInstanceState.getBoolean("is_go_home", false);
        }

        // ## Interstitial already loaded flag
        if (mBundle != null) {
            // When true, this activity does not load its own interstitial on its first attempt;
            // see isLoadInterstitialAd.
            mIsInterstitialLoaded = mBundle.getBoolean("is_interstitial_loaded", false);
        }

        // VideoEnabledWebChromeClient swaps between these two layouts when a page enters or leaves
        // full-screen video.
        final View nonVideoLayout = findViewById(R.id.nonVideoFullscreenLayout);
        final ViewGroup videoLayout = findViewById(R.id.videoFullscreenLayout);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mNestedScrollView = findViewById(R.id.nestedScrollView);
        mWebView = findViewById(R.id.myWebView);
        mProgressBar = findViewById(R.id.progress_bar);

        // AppUtils.getSwipeRefreshColor with true gives the spinner colors and with false gives
        // the spinner background.
        mSwipeRefreshLayout.setColorSchemeResources(AppUtils.
                getSwipeRefreshColor(this, true));
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.
                getSwipeRefreshColor(this, false));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // ## SET-UP FOR WebView
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        mWebView.setHapticFeedbackEnabled(false);
        final WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are on for page scripts. Pinch zoom works with the on-screen
        // zoom buttons hidden. A wide viewport with overview mode shows the page zoomed out to fit
        // the width. Media needs a user gesture, so videos do not autoplay.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        // Remote debugging of page content is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // VideoEnabledWebChromeClient
        mWebChromeClient = new VideoEnabledWebChromeClient(
                nonVideoLayout,
                videoLayout) {
            // Progress runs from 0 to 100. At 100 the bar is hidden and the swipe spinner is
            // stopped by onRefreshComplete; any lower value keeps the bar visible.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(progress);
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                        onRefreshComplete();
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // The callback receives true when a page video enters full screen and false when it
        // leaves.
        mWebChromeClient.setOnToggledFullscreen(fullscreen -> {
            if (fullscreen) {
                // Enter fullscreen video mode
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mOriginalNavBarColor = getWindow().getNavigationBarColor();
                mOriginalOrientation = getRequestedOrientation();
                // Immersive mode hides both the status bar and the navigation bar; they return
                // only briefly when the user swipes from an edge.
                int newSystemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // FLAG_FULLSCREEN
                // FLAG_KEEP_SCREEN_ON
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // FLAG_KEEP_SCREEN_ON keeps the display awake while the video plays.
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
                getWindow().setNavigationBarColor(Color.BLACK);
                // Auto rotate
                setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                // Restore original window state
                // FLAG_FULLSCREEN
                // FLAG_KEEP_SCREEN_ON
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                // Restores the values captured on entry; if an exit were ever reported without an
                // entry, these fields would still hold their default value of 0.
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                getWindow().setNavigationBarColor(mOriginalNavBarColor);
                setRequestedOrientation(mOriginalOrientation);
            }
            // Writing this flag triggers the "is_temporary_hide_ad" branch of mPrefListener, which
            // swaps the banners to match the video state.
            PrefUtils.setTemporaryHideAd(this, fullscreen);
        });
        mWebView.setWebChromeClient(mWebChromeClient);

        // Custom WebViewClient handles navigation and resource interception
        mWebView.setWebViewClient(AppUtils.hasNougat() ?
                new MyWebViewClientNougatAndAbove(this) :
                new MyWebViewClientOLD(this));

        // Load data on WebView
        loadData(false);
        // Load Banner Ad
        loadBannerAd(isIronSource());
        // Load interstitial ad
        loadInterstitialAd(this);
        autoLoadInterstitialWithDelay(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved bundle includes the URL and title updates made while browsing, so recreation
        // reopens the last page shown.
        outState.putBundle("key_bundle", mBundle);
        outState.putBoolean("is_go_home", mIsGoHome);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            if (v.getId() == R.id.myWebView) {
                if (mWebView == null) return;
                final WebView.HitTestResult result = mWebView.getHitTestResult();
                // getExtra is null when nothing with a URL was hit, for example plain text, and no
                // items are added in that case.
                if (result.getExtra() == null) return;
                final String resultExtra = result.getExtra().trim();
                if (TextUtils.isEmpty(resultExtra)) return;
                // hit the image
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // Item ids 1, 2 and 3 fix the order of the items. Each listener returns false,
                    // so the selection is not reported as consumed.
                    MenuItem openInBrowser = menu.add(Menu.NONE, 1, Menu.NONE,
                            getString(R.string.browse_open_in_browser));
                    openInBrowser.setOnMenuItemClickListener(item -> {
                        if (!TextUtils.isEmpty(resultExtra)) {
                            AppUtils.chromeCustomTabs(this, resultExtra);
                        }
                        return false;
                    });
                    MenuItem saveImage = menu.add(Menu.NONE, 2, Menu.NONE,
                            getString(R.string.save));
                    // Hands the image URL to AppUtils.chromeCustomTabs.
                    saveImage.setOnMenuItemClickListener(item -> {
                        if (TextUtils.isEmpty(resultExtra)) {
                            return false;
                        }
                        AppUtils.chromeCustomTabs(this, resultExtra);
                        return false;
                    });
                    MenuItem shareImage = menu.add(Menu.NONE, 3, Menu.NONE,
                            getString(R.string.share));
                    shareImage.setOnMenuItemClickListener(item -> {
                        if (TextUtils.isEmpty(resultExtra)) {
                            return false;
                        }
                        String title = "";
                        String thumbUrl = "";
                        try {
                            // The page title and thumbnail are used only when the image URL equals
                            // the current page URL; otherwise both stay empty. The try block also
                            // covers a null mBundle.
                            String webViewUrl = mBundle.getString("b_url", "");
                            if (resultExtra.equals(webViewUrl)) {
                                title = mBundle.getString("title", "");
                                thumbUrl = mBundle.getString("thumb_url", "");
                            }
                        } catch (Exception ignored) {
                            /* Nothing to do here */
                        }
                        // The arguments are, in order: post id (null here), title, URL, thumbnail,
                        // the URL again, and the app's own link scheme.
                        final Bundle bundle = AppUtils.createShareBundle(null,
                                title,
                                resultExtra,
                                thumbUrl,
                                resultExtra,
                                getString(R.string.scheme_my_app));
                        bundle.putBoolean("show_report_button", false);
                        final ShareDialogFragment dialogFragment = ShareDialogFragment.newInstance(bundle);
                        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
                        return false;
                    });
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the share, refresh and open-in-browser items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Share is the only menu icon tinted here.
        MenuItem menuItemShare = menu.findItem(R.id.menu_share);
        if (menuItemShare != null) {
            AppUtils.tintMenuItemIcon(this, menuItemShare);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button marks the activity as closing. If an interstitial shows, finishing is left
        // to the closed branch of mPrefListener; otherwise the activity finishes at once.
        if (item.getItemId() == android.R.id.home) {
            mIsFinish = true;
            if (showInterstitialAd(this)) {
                return true;
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            // Shares the page now shown. post_id keeps its launch value, because navigation
            // updates only the title, URL and thumbnail keys.
            final Bundle bundle = AppUtils.createShareBundle(
                    mBundle.getString("post_id", null),
                    mBundle.getString("title"),
                    mBundle.getString("b_url"),
                    mBundle.getString("thumb_url"),
                    mBundle.getString("b_url"),
                    getString(R.string.scheme_my_app));
            bundle.putBoolean("show_report_button", false);
            final ShareDialogFragment dialogFragment = ShareDialogFragment.newInstance(bundle);
            dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
            return true;
        }
        if (item.getItemId() == R.id.menu_refresh) {
            loadData(true);
            return true;
        }
        if (item.getItemId() == R.id.menu_open_in_browser) {
            // Opens the current page URL outside the WebView, falling back to about:blank if the
            // key is missing.
            AppUtils.chromeCustomTabs(this, mBundle.getString(
                    "b_url", "about:blank"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * isReload true reloads whatever page the WebView now shows; false loads the bundle's "b_url"
     * key, with about:blank when it is missing.
     */
    private void loadData(boolean isReload) {
        if (mWebView != null) {
            if (isReload) {
                mWebView.reload();
            } else {
                mWebView.loadUrl(mBundle.getString("b_url", "about:blank"));
            }
        }
    }

    /**
     * A null or empty title becomes an empty string, while the subtitle is passed through as it
     * is.
     */
    public void setActionBarTitles(String title, String subTitle) {
        if (mActionBar != null) {
            mActionBar.setTitle(!TextUtils.isEmpty(title) ? title : "");
            mActionBar.setSubtitle(subTitle);
        }
    }

    /**
     * Expands the app bar with animation and scrolls the content to the top. It runs before
     * in-WebView navigation and before going back, so a new page does not start scrolled down.
     */
    public void resetAppBarLayoutScroll() {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, true);
        }
        if (mNestedScrollView != null) {
            mNestedScrollView.scrollTo(0, 0);
        }
    }

    /**
     * All three conditions must hold: no subscription, no interstitial already loaded at launch,
     * and not in go-home mode.
     */
    private boolean isLoadInterstitialAd() {
        return !PrefUtils.hasSubscription(this) && !mIsInterstitialLoaded && !mIsGoHome;
    }

    // Auto-load Interstitial Ad delay
    private void autoLoadInterstitialWithDelay(Activity activity) {
        final long delayInMinutes = RemoteConfig.getInterstitialAutoLoadDelayMinutes();
        // ## Refresh Handler
        // First, remove all callbacks
        resetInterstitialAdHandler();
        // Second, create new Handler
        mInterstitialAdHandler = new Handler();
        mInterstitialAdHandler.postDelayed(() -> {
            if (!isInterstitialAdLoaded()) {
                loadInterstitialAd(activity);
            }
        }, TimeUnit.MINUTES.toMillis(delayInMinutes));
    }

    /**
     * Chooses the provider from the config string. A value that matches none of the three cases
     * loads nothing. When loading is refused, the else branch clears mIsInterstitialLoaded, so
     * only the first attempt is blocked by the launch flag.
     */
    private void loadInterstitialAd(Activity activity) {
        if (isLoadInterstitialAd()) {
            String defaultInterstitialAds = RemoteConfig.getDefaultInterstitialAdsWebView();
            switch (defaultInterstitialAds) {
                case "admob":
                    InterstitialAd.load(
                            this,
                            AdUtils.getAdMobInterstitialAdUnit(
                                    RemoteConfig.getAdMobInterstitialIdWebView()
                            ),
                            new AdRequest.Builder().build(),
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    // Readiness comes from this field: it is set here and cleared
                                    // on failure, so isInterstitialAdLoaded follows the latest
                                    // load result.
                                    mAdMobInterstitialAd = interstitialAd;
                                    AdUtils.onAdMobInterstitialAdLoaded(activity);
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    mAdMobInterstitialAd = null;
                                    AdUtils.onAdMobInterstitialAdFailedToLoad(activity, loadAdError);
                                }
                            });
                    break;
                case "facebook":
                    // ## Destroy Interstitial Ad if not null
                    if (mFacebookInterstitialAd != null) {
                        mFacebookInterstitialAd.destroy();
                        mFacebookInterstitialAd = null;
                    }

                    mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(this,
                            RemoteConfig.getFacebookInterstitialIdWebView());
                    AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);
                    break;
                case "ironSource":
                    // The SDK keeps this ad itself, so no field is stored; readiness is checked
                    // through IronSource.isInterstitialReady.
                    AdUtils.loadIronSourceInterstitialAd(this);
                    break;
            }
        } else {
            mIsInterstitialLoaded = false;
        }
    }

    /**
     * Checks readiness only for the provider configured right now; an unknown value counts as not
     * loaded.
     */
    public boolean isInterstitialAdLoaded() {
        String defaultInterstitialAds = RemoteConfig.getDefaultInterstitialAdsWebView();
        switch (defaultInterstitialAds) {
            case "admob":
                return mAdMobInterstitialAd != null;
            case "facebook":
                return mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded();
            case "ironSource":
                return IronSource.isInterstitialReady();
        }
        return false;
    }

    /**
     * Returns true when a show call was made for a ready ad; for the "facebook" case it returns
     * the result of show(). Callers use false to go ahead with their own action immediately.
     */
    private boolean showInterstitialAd(Activity activity) {
        String defaultInterstitialAds = RemoteConfig.getDefaultInterstitialAdsWebView();
        switch (defaultInterstitialAds) {
            case "admob":
                if (mAdMobInterstitialAd != null) {
                    // The callback must be set before show so that the showed, dismissed and
                    // failed events reach AdUtils.
                    mAdMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            mAdMobInterstitialAd = null;
                            AdUtils.onAdMobInterstitialAdShowed(activity);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            AdUtils.onAdMobInterstitialAdDismissed(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Called when ad fails to show.
                            AdUtils.onAdMobInterstitialAdFailedToShow(activity, adError);
                        }
                    });
                    mAdMobInterstitialAd.show(activity);
                    return true;
                }
                break;
            case "facebook":
                if (mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded()) {
                    return mFacebookInterstitialAd.show();
                }
                break;
            case "ironSource":
                if (IronSource.isInterstitialReady()) {
                    // An empty placement falls back to the SDK's default interstitial placement.
                    String placement = RemoteConfig.getIronSourceInterstitialIdWebView();
                    if (!TextUtils.isEmpty(placement)) {
                        IronSource.showInterstitial(placement);
                    } else {
                        IronSource.showInterstitial();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Only the "facebook" interstitial needs an explicit destroy here; the AdMob object is just a
     * field that is dropped.
     */
    private void destroyInterstitialAd() {
        // ## Destroy FacebookInterstitialAd
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }

    /**
     * Posts on the calling thread's looper and skips the load if the activity is finishing or
     * destroyed by then. isDelay false posts with zero delay.
     */
    private void loadBannerAd(boolean isDelay) {
        final long millis = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler().postDelayed(() -> {
            if (!isDestroyed() && !isFinishing()) {
                loadBannerAdTop();
                loadBannerAdBottom();
            }
        }, isDelay ? TimeUnit.MILLISECONDS.toMillis(millis) : 0);
    }

    /**
     * True when any of the three banner slot keys equals "ironSource".
     */
    private boolean isIronSource() {
        return "ironSource".equals(RemoteConfig.getDefaultBannerAdsWebViewTop()) ||
                "ironSource".equals(RemoteConfig.getDefaultBannerAdsWebView()) ||
                "ironSource".equals(RemoteConfig.getDefaultBannerAdsFullscreenWebView());
    }

    /**
     * Subscribers get no top banner. Tablets get the taller size (BANNER_HEIGHT_90 or LARGE),
     * other devices the 50-height or BANNER size. The last AdUtils argument is false here and true
     * in loadBannerAdBottom, which is the only difference between the two methods apart from the
     * config key and the field.
     */
    private void loadBannerAdTop() {
        if (!PrefUtils.hasSubscription(this)) {
            String defaultBannerAds = RemoteConfig.getDefaultBannerAdsWebViewTop();
            switch (defaultBannerAds) {
                case "admob":
                    mAdMobAdViewBannerTop = new AdView(this);
                    String bannerAdIdAdmob = RemoteConfig.getAdMobBannerIdWebView();
                    AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerTop,
                            bannerAdIdAdmob, false);
                    break;
                case "facebook":
                    String bannerAdIdFacebook = RemoteConfig.getFacebookBannerIdWebView();
                    com.facebook.ads.AdSize bannerSize = AppUtils.isTablet(this) ?
                            AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    mFacebookAdViewBannerTop = new com.facebook.ads.AdView(this, bannerAdIdFacebook, bannerSize);
                    AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerTop, false);
                    break;
                case "ironSource":
                    String bannerAdIdIronSource = RemoteConfig.getIronSourceBannerIdWebView();
                    final ISBannerSize adBannerSize = AppUtils.isTablet(this) ?
                            ISBannerSize.LARGE : ISBannerSize.BANNER;
                    mIronSourceBannerLayoutTop = IronSource.createBanner(this, adBannerSize);
                    AdUtils.loadIronSourceBannerAd(this,
                            mIronSourceBannerLayoutTop, bannerAdIdIronSource, false);
                    break;
            }
        }
    }

    /**
     * Releases whichever top banner exists and empties the bannerLayoutTop container, so any views
     * left in the layout are removed too.
     */
    public void destroyBannerTop() {
        if (mAdMobAdViewBannerTop != null) {
            mAdMobAdViewBannerTop.destroy();
            mAdMobAdViewBannerTop = null;
        }
        if (mFacebookAdViewBannerTop != null) {
            mFacebookAdViewBannerTop.destroy();
            mFacebookAdViewBannerTop = null;
        }
        if (mIronSourceBannerLayoutTop != null) {
            IronSource.destroyBanner(mIronSourceBannerLayoutTop);
        }
        RelativeLayout relativeLayoutBannerContainer = findViewById(R.id.bannerLayoutTop);
        if (relativeLayoutBannerContainer != null) {
            relativeLayoutBannerContainer.removeAllViews();
        }
    }

    /**
     * Same flow as loadBannerAdTop, but it reads the bottom-slot config key and passes true as the
     * last AdUtils argument.
     */
    private void loadBannerAdBottom() {
        if (!PrefUtils.hasSubscription(this)) {
            String defaultBannerAds = RemoteConfig.getDefaultBannerAdsWebView();
            switch (defaultBannerAds) {
                case "admob":
                    mAdMobAdViewBannerBottom = new AdView(this);
                    String bannerAdIdAdmob = RemoteConfig.getAdMobBannerIdWebView();
                    AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerBottom,
                            bannerAdIdAdmob, true);
                    break;
                case "facebook":
                    String bannerAdIdFacebook = RemoteConfig.getFacebookBannerIdWebView();
                    com.facebook.ads.AdSize bannerSize = AppUtils.isTablet(this) ?
                            AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    mFacebookAdViewBannerBottom = new com.facebook.ads.AdView(this, bannerAdIdFacebook, bannerSize);
                    AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerBottom, true);
                    break;
                case "ironSource":
                    String bannerAdIdIronSource = RemoteConfig.getIronSourceBannerIdWebView();
                    final ISBannerSize adBannerSize = AppUtils.isTablet(this) ?
                            ISBannerSize.LARGE : ISBannerSize.BANNER;
                    mIronSourceBannerLayoutBottom = IronSource.createBanner(this, adBannerSize);
                    AdUtils.loadIronSourceBannerAd(this,
                            mIronSourceBannerLayoutBottom, bannerAdIdIronSource, true);
                    break;
            }
        }
    }

    /**
     * Mirror of destroyBannerTop for the bottom slot and the bannerLayoutBottom container.
     */
    public void destroyBannerBottom() {
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.destroy();
            mAdMobAdViewBannerBottom = null;
        }
        if (mFacebookAdViewBannerBottom != null) {
            mFacebookAdViewBannerBottom.destroy();
            mFacebookAdViewBannerBottom = null;
        }
        if (mIronSourceBannerLayoutBottom != null) {
            IronSource.destroyBanner(mIronSourceBannerLayoutBottom);
        }
        RelativeLayout relativeLayoutBannerContainer = findViewById(R.id.bannerLayoutBottom);
        if (relativeLayoutBannerContainer != null) {
            relativeLayoutBannerContainer.removeAllViews();
        }
    }

    /**
     * Any pending post is skipped if the activity is finishing or destroyed by the time it fires,
     * or if hiding was turned off in the meantime.
     */
    private void loadBannerFullscreen(boolean isDelay) {
        final long millis = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isDestroyed() && !isFinishing() && PrefUtils.isTemporaryHideAd(this)) {
                loadBannerFullscreen();
            }
        }, isDelay ? TimeUnit.MILLISECONDS.toMillis(millis) : 0);
    }

    /**
     * Uses its own config key and ad IDs, and always the standard 50-height or BANNER size,
     * whatever the device type.
     */
    private void loadBannerFullscreen() {
        if (!PrefUtils.hasSubscription(this)) {
            String defaultBannerAds = RemoteConfig.getDefaultBannerAdsFullscreenWebView();
            switch (defaultBannerAds) {
                case "admob":
                    mAdMobAdViewBannerFullscreen = new AdView(this);
                    String bannerAdIdAdmob = RemoteConfig.getAdMobBannerIdFullscreen();
                    AdUtils.loadAdMobBannerAdFullscreen(this,
                            mAdMobAdViewBannerFullscreen, bannerAdIdAdmob);
                    break;
                case "facebook":
                    String bannerAdIdFacebook = RemoteConfig.getFacebookBannerIdFullscreen();
                    com.facebook.ads.AdSize bannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
                    mFacebookAdViewBannerFullscreen = new com.facebook.ads.AdView(this,
                            bannerAdIdFacebook, bannerSize);
                    AdUtils.loadFacebookBannerAdFullscreen(this, mFacebookAdViewBannerFullscreen);
                    break;
                case "ironSource":
                    String bannerAdIdIronSource = RemoteConfig.getIronSourceBannerIdFullscreen();
                    mIronSourceBannerFullscreen = IronSource.createBanner(this, ISBannerSize.BANNER);
                    AdUtils.loadIronSourceBannerAdFullscreen(this,
                            mIronSourceBannerFullscreen, bannerAdIdIronSource);
                    break;
            }
        }
    }

    /**
     * Any exception during teardown is swallowed and printed only in debug builds, so a failed
     * destroy does not stop the banner swap.
     */
    private void destroyBannerFullscreen() {
        try {
            // ## Destroy AdMobFullscreen
            if (mAdMobAdViewBannerFullscreen != null) {
                mAdMobAdViewBannerFullscreen.destroy();
                mAdMobAdViewBannerFullscreen = null;
            }
            // ## Destroy BannerFullscreen
            if (mFacebookAdViewBannerFullscreen != null) {
                mFacebookAdViewBannerFullscreen.destroy();
                mFacebookAdViewBannerFullscreen = null;
            }
            // ## Destroy IronSourceBannerFullscreen
            if (mIronSourceBannerFullscreen != null) {
                IronSource.destroyBanner(mIronSourceBannerFullscreen);
            }
            RelativeLayout relativeLayoutBannerContainer = findViewById(R.id.bannerLayoutFullscreen);
            if (relativeLayoutBannerContainer != null) {
                relativeLayoutBannerContainer.removeAllViews();
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the preference listener and resumes the AdMob banners, the ironSource SDK and the
     * WebView. Context-menu registration and the download listener are attached here and removed
     * again in onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        // PrefUtils
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);
        // Banner Ad
        if (mAdMobAdViewBannerTop != null) {
            mAdMobAdViewBannerTop.resume();
        }
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.resume();
        }
        if (mAdMobAdViewBannerFullscreen != null) {
            mAdMobAdViewBannerFullscreen.resume();
        }
        IronSource.onResume(this);
        // WebView
        if (mWebView != null) {
            mWebView.onResume();
            registerForContextMenu(mWebView);
            mWebView.setDownloadListener(mDownloadListener);
        }
    }

    /**
     * AdMob banners are paused before super.onPause, while ironSource and the WebView are paused
     * after it.
     */
    @Override
    public void onPause() {
        // Banner Ad
        if (mAdMobAdViewBannerTop != null) {
            mAdMobAdViewBannerTop.pause();
        }
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.pause();
        }
        if (mAdMobAdViewBannerFullscreen != null) {
            mAdMobAdViewBannerFullscreen.pause();
        }
        super.onPause();
        IronSource.onPause(this);
        // WebView
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching here means long presses and downloads are not handled while the activity is
        // not visible; onResume attaches them again.
        if (mWebView != null) {
            unregisterForContextMenu(mWebView);
            mWebView.setDownloadListener(null);
        }
    }

    /**
     * The preference listener is removed first, so preference changes no longer reach this
     * activity while its ads and timer are torn down.
     */
    @Override
    protected void onDestroy() {
        // Remove Preference Change Listener
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        // Destroy Ads
        destroyBannerTop();
        destroyBannerBottom();
        destroyBannerFullscreen();
        destroyInterstitialAd();
        resetInterstitialAdHandler();

        super.onDestroy();

        // Destroy WebView
        try {
            if (mWebView != null) {
                // The chrome client is removed before about:blank is loaded, so the progress
                // callback no longer touches the progress bar or refresh views during teardown.
                // Setting the field to null lets later null checks skip the WebView.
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
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.tag(TAG).e("onDestroy() error = %s", e.getMessage());
            }
        }
    }

    /**
     * Back is handled in this order: leave full-screen video if the chrome client takes the press,
     * go home in go-home mode, step back through WebView history, and otherwise close the
     * activity, possibly after an interstitial.
     */
    @Override
    public void onBackPressed() {
        // ## The VideoEnabledWebChromeClient
        if (mWebChromeClient == null || !mWebChromeClient.onBackPressed()) {
            if (mIsGoHome) {
                goHome(this);
            } else {
                if (mWebView != null && mWebView.canGoBack()) {
                    // The app bar is reset before going back, so the previous page is not shown
                    // half-scrolled.
                    resetAppBarLayoutScroll();
                    mWebView.goBack();
                } else {
                    // Marks the activity as closing before trying the ad, so the closed branch of
                    // mPrefListener finishes the activity once the ad is dismissed.
                    mIsFinish = true;
                    if (RemoteConfig.isShowInterstitialAdOnBackPressed()) {
                        if (showInterstitialAd(this)) {
                            return;
                        }
                    }
                    super.onBackPressed();
                    // Called only when the activity really leaves through back, after
                    // super.onBackPressed has started finishing it.
                    AppUtils.onActivityEnterExit(this);
                }
            }
        }
    }

    private boolean isFinish() {
        return mIsFinish;
    }

    // Remove pending interstitial auto-load callbacks
    private void resetInterstitialAdHandler() {
        if (mInterstitialAdHandler != null) {
            mInterstitialAdHandler.removeCallbacksAndMessages(null);
            mInterstitialAdHandler = null;
        }
    }

    /**
     * The spinner is stopped 250 ms after loading reaches 100, and the field is checked again when
     * the post runs.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 250);
        }
    }

    /**
     * Called only from the closed branch of mPrefListener. If another interstitial is ready, the
     * URL stays held and that ad is shown; otherwise the URL is opened and the held value is
     * cleared.
     */
    private void openInAppBrowser(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("openInAppBrowser() url = %s", url);
        }
        if (isInterstitialAdLoaded()) {
            mPendingOpenInBrowserUrl = url;
            showInterstitialAd(this);
        } else {
            AppUtils.chromeCustomTabs(this, url);
            mPendingOpenInBrowserUrl = null;
        }
    }

    /**
     * Tries to show an interstitial at each page start while the activity is alive. If one shows,
     * the opened and closed keys stop this load and reload the page afterwards.
     */
    private void onPageStarted(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onPageStarted() URL = %s", url);
        }

        // Show Interstitial Ad
        showInterstitialAd(this);
    }

    /**
     * Called from doUpdateVisitedHistory and onPageFinished. The title may still be empty early in
     * a load, and the thumbnail is cleared because it belonged to the launch page.
     */
    private void updateVisitedLinkHistory(WebView view, String url) {
        String title = view.getTitle();
        // Update mBundle
        mBundle.putString("title", title);
        mBundle.putString("b_url", url);
        mBundle.putString("thumb_url", "");
        // Update ActionBarTitles
        String host = url;
        try {
            URL handle = new URL(url);
            host = handle.getHost();
            if (host.startsWith("www.")) {
                host = host.substring("www.".length());
            }
        } catch (Exception ignored) {
            /* NOTHING */
        }
        setActionBarTitles(title, host);
    }

    /**
     * WebView calls this off the UI thread, and the method reads only RemoteConfig and AppUtils. A
     * request matched by AppUtils.stringContainsItemFromList against the remote list gets an empty
     * text/plain response, so it never loads. Returning null, including after any exception, lets
     * WebView load the request normally.
     */
    private WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        try {
            // Create Empty Input Stream
            final ByteArrayInputStream successEmptyInputStream =
                    new ByteArrayInputStream("".getBytes());
            // WebViewDisallowUrlsList
            final String urlRequest = request.getUrl().toString();
            final String webViewDisallowUrlsJson = RemoteConfig.getWebViewDisallowUrlsJson();
            if (!TextUtils.isEmpty(webViewDisallowUrlsJson)) {
                if (AppUtils.stringContainsItemFromList(urlRequest, webViewDisallowUrlsJson)) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8", successEmptyInputStream);
                }
            }
        } catch (Exception ignored) {/* NOTHING */}
        return null;
    }

    /**
     * Returns true when the URL has been handed to another activity, and false to let the WebView
     * load it in place.
     */
    private boolean shouldOverrideUrlLoading(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("shouldOverrideUrlLoading() url = %s", url);
        }
        // Extract host name
        String host = "";
        // For schemes java.net.URL has no handler for, such as intent:, the host stays empty, so
        // only the prefix checks below can match those URLs.
        try {
            URL handle = new URL(url);
            host = handle.getHost();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        // Handle intent links and app deep links
        try {
            String dynamicLinksDomainJson = RemoteConfig.getAppDynamicLinksDomainJson();
            if (url.startsWith("intent:") ||
                    AppUtils.stringContainsItemFromList(host, dynamicLinksDomainJson)) {
                DeepLinkActivity.mIsGoBack = true;
                // The URL is parsed as an intent: link. Adding BROWSABLE and clearing the
                // component and selector means it can resolve only through browsable intent
                // filters, not a named component. A parse or launch failure is caught, and the URL
                // then goes on to the checks below.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            }

            // Links with the app's own scheme are sent only to this application's package.
            if (url.startsWith(getString(R.string.scheme_my_app))) {
                DeepLinkActivity.mIsGoBack = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                intent.setPackage(BuildConfig.APPLICATION_ID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // host.contains also matches subdomains. Each branch first tries a preferred app package
        // and switches to a second package if the first cannot resolve the intent. If
        // startActivity throws, for example because neither package is installed, the error is
        // caught and the link falls through to load in the WebView.
        if (host.contains("instagram.com") ||
                host.contains("twitter.com") ||
                url.startsWith("whatsapp://") ||
                url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (host.contains("instagram.com")) {
                    intent.setPackage("com.instagram.android");
                    if (!AppUtils.canResolveIntent(intent, this)) {
                        intent.setPackage("com.instagram.lite");
                    }
                } else if (host.contains("twitter.com")) {
                    intent.setPackage("com.twitter.android");
                    if (!AppUtils.canResolveIntent(intent, this)) {
                        intent.setPackage("com.twitter.android.lite");
                    }
                } else if (url.startsWith("whatsapp://")) {
                    intent.setPackage("com.whatsapp");
                    if (!AppUtils.canResolveIntent(intent, this)) {
                        intent.setPackage("com.whatsapp.w4b");
                    }
                } else if (url.startsWith("mailto:")) {
                    // The SENDTO intent carries the whole link, so the address and any parameters
                    // in url are passed on.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("shouldOverrideUrlLoading() error = %s", e.getMessage());
                }
            }
        }

        // Reached only for links that stay in the WebView, so the new page starts with the app bar
        // expanded.
        resetAppBarLayoutScroll();
        return false;
    }

    /**
     * Only logs, and only in debug builds; the client calls this for every resource the page
     * loads.
     */
    private void onLoadResource(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onLoadResource() url = %s", url);
        }
    }

    private void onPageFinished(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onPageFinished() url = %s", url);
        }
    }

    private void onReceiveError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Load javascript on WebView error
        try {
            // Any script built from the remote JSON list runs in the page after a load error; an
            // empty result runs nothing. Exceptions are caught so that debug logging below still
            // runs.
            String onWebViewErrorScript = AppUtils.jsonItemListToString(
                    RemoteConfig.getWebViewErrorJavascriptJson());
            if (!TextUtils.isEmpty(onWebViewErrorScript)) {
                view.evaluateJavascript(onWebViewErrorScript, null);
            }
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).i("onReceivedError() script = %s", onWebViewErrorScript);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // Error details are built and logged only in debug builds.
        if (BuildConfig.DEBUG) {
            final int errorCode = error.getErrorCode();
            final String url = request.getUrl().toString();
            // Gather error details
            String logMsg = "";
            logMsg += String.format("\nerrorCode = %s", errorCode);
            logMsg += String.format("\nerrorMsg = %s", error.getDescription());
            logMsg += String.format("\nfailingHost = %s", request.getUrl().getHost());
            logMsg += String.format("\nfailingUrl = %s", url);
            Timber.tag(TAG).e("onReceivedError() %s", logMsg);
        }
    }

    /**
     * Used on Nougat and above. Holding the activity through a WeakReference keeps the WebView's
     * client from keeping a destroyed activity alive. Each callback forwards only while the
     * activity is alive and otherwise falls back to the default WebViewClient behavior.
     */
    private static class MyWebViewClientNougatAndAbove extends WebViewClient {

        private final WeakReference<MyWebViewActivity> mActivity;

        MyWebViewClientNougatAndAbove(MyWebViewActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        // WebView: Intercepts Resource Requests
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                return activity.shouldInterceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // The request form gives a Uri, which is turned into a string so both clients
                // share one handler.
                return activity.shouldOverrideUrlLoading(request.getUrl().toString());
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onLoadResource(url);
            }
            super.onLoadResource(view, url);
        }

        /**
         * Runs on each history change, including back navigation, so the bundle and titles follow
         * the page shown.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.updateVisitedLinkHistory(view, url);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Here super runs before the activity handler, while the older client runs it
            // afterwards; the activity work is the same in both orders.
            super.onPageFinished(view, url);

            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.updateVisitedLinkHistory(view, url);
                activity.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onReceiveError(view, request, error);
            }
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Used below Nougat, where the String form of shouldOverrideUrlLoading is the override that
     * WebView calls. Its other callbacks forward in the same way as MyWebViewClientNougatAndAbove.
     */
    private static class MyWebViewClientOLD extends WebViewClient {

        private final WeakReference<MyWebViewActivity> mActivity;

        MyWebViewClientOLD(MyWebViewActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        // WebView: Intercepts Resource Requests
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                return activity.shouldInterceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // The URL arrives as a string on these versions and is passed on unchanged.
                return activity.shouldOverrideUrlLoading(url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.onLoadResource(url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.updateVisitedLinkHistory(view, url);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // As in the Nougat client, the title and URL are updated again when loading
                // finishes, because the title may not have been set at the history update.
                activity.updateVisitedLinkHistory(view, url);
                activity.onPageFinished(url);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            MyWebViewActivity activity = mActivity.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // Forwards the error so the configured error script and the debug log run for
                // these versions as well.
                activity.onReceiveError(view, request, error);
            }
            super.onReceivedError(view, request, error);
        }
    }
}
