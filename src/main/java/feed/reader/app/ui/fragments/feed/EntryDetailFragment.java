/*
 * Shows one stored feed entry in a WebView: the entry is read from the repository on a disk
 * thread, turned into a themed HTML page with Jsoup and remote-config rules, and loaded into the
 * WebView on the UI thread. Link taps, long presses, downloads and YouTube resource loads from
 * that page are sent to deep links, external apps, a custom in-app browser, Custom Tabs or another
 * entry detail screen, often after the host activity shows an interstitial. When the footer
 * scrolls into view a native or rectangle ad is loaded, and related entries fill a list below the
 * article. The theme colors, the entry's stream data JSON and the pending URL fields are state
 * shared by these paths.
 */
package feed.reader.app.ui.fragments.feed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.model.MyItems;
import feed.reader.app.model.streaming.StreamData;
import feed.reader.app.parser.ParserHelper;
import feed.reader.app.ui.activities.DeepLinkActivity;
import feed.reader.app.ui.activities.feed.EntryDetailActivity;
import feed.reader.app.ui.activities.feed.EntryDetailsActivity;
import feed.reader.app.ui.adapter.feed.EntryListRelatedAdapter;
import feed.reader.app.ui.enums.CustomSocial;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.view.RecyclerEmptyErrorView;
import feed.reader.app.ui.view.VideoEnabledWebChromeClient;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * Hosted by EntryDetailActivity or EntryDetailsActivity; the interstitial helpers below do nothing
 * with any other host. It also receives taps on related entries from the adapter.
 */
public class EntryDetailFragment extends Fragment implements EntryListRelatedAdapter.RelatedEntryEventListener {
    private static final String TAG = EntryDetailFragment.class.getSimpleName();
    /**
     * Shared by every instance, but only used on the UI thread as the output buffer of
     * getGlobalVisibleRect, so its contents are never read.
     */
    private static final Rect mDummyRect = new Rect();
    private int mEntryId;
    /**
     * Null until LoadData has run; it is passed to the share bundle so a shared link can carry the
     * post id.
     */
    private String mPostId = null;
    private String mTitle, mUrl, mThumbUrl;
    /**
     * Mirrors the entry's isBookmarked column: 1 means bookmarked, any other value means not
     * bookmarked.
     */
    private int mIsBookmarked;
    /**
     * mIsSingleLayout decides whether opening marks the entry read and whether images matching the
     * thumbnail are removed; mIsGoHome is passed on to any entry detail screen opened from here.
     */
    private boolean mIsSingleLayout, mIsGoHome;
    private LinearLayout mFooterLayout, mSocialButtonsContainer;
    private TextView mRecommended;
    private WebView mWebView;
    private RecyclerEmptyErrorView mRecyclerView;
    /**
     * mBaseUrl holds scheme plus host of the current page and is compared as a prefix in the
     * context menu; mStreamDataJson is the raw stream data of the entry and is parsed again by
     * every getter that needs it.
     */
    private String mCssOverride, mBaseUrl = "", mStreamDataJson;
    /**
     * Theme colors as "#RRGGBB" strings, used to write the CSS override and the media background
     * style; they start empty so the CSS is never built from null.
     */
    private String mBgHexColor = "", mTextHexColor = "", mHeaderHexColor = "", mSubHeaderHexColor = "",
            mFeedTitleHexColor = "", mLinkHexColor = "", mButtonHexColor = "",
            mBtnBorderHexColor = "", mMediaBgHexColor = "";

    private AppExecutors mAppExecutors;
    private VideoEnabledWebChromeClient mWebChromeClient;
    /**
     * Window state captured on entering fullscreen video and put back on leaving it.
     */
    private int mOriginalSystemUiVisibility, mOriginalNavBarColor, mOriginalOrientation;

    /**
     * Stays false until the footer first becomes visible, so initNativeOrRectangleAd runs at most
     * once per view creation.
     */
    private boolean mIsNativeOrRectBannerAdInitialized;
    private NativeAd mAdMobNativeAd;
    private com.facebook.ads.NativeAd mFacebookNativeAd;
    private AdView mAdMobAdViewRectangleBanner;
    private com.facebook.ads.AdView mFacebookAdViewRectangleBanner;
    private IronSourceBannerLayout mIronSourceAdViewRectangleBanner;
    private EntryListRelatedAdapter mAdapter;
    /**
     * URLs waiting for an interstitial to close: openInAppBrowser or the download listener stores
     * one before showing the ad, and the preference listener opens it when the close event
     * arrives.
     */
    private String mPendingOpenInBrowserUrl, mPendingDownloadUrl;
    /**
     * Set when an interstitial opens and consumed by the next openInAppBrowser call, so the custom
     * WebView can be told an ad was just shown.
     */
    private boolean mInterstitialAdJustShown;
    /**
     * The host activities and ad code signal through shared preference keys; this listener reacts
     * only to the four keys in the filter and ignores every other key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (dSP, key) -> {
        String[] filter = {"global_refresh",
                "entry_detail_font_size",
                "on_interstitial_ad_opened",
                "on_interstitial_ad_closed"
        };
        if (Arrays.asList(filter).contains(key)) {
            switch (key) {
                case "global_refresh":
                case "entry_detail_font_size":
                    // Font size and global refresh both need the HTML rebuilt, because the font
                    // size is written into the CSS override.
                    reloadEntryDetail();
                    break;
                case "on_interstitial_ad_opened":
                    mInterstitialAdJustShown = true;
                    // The page is reloaded when an ad opens, which rebuilds the WebView content
                    // from scratch.
                    reloadEntryDetail();
                    break;
                case "on_interstitial_ad_closed":
                    // A pending browser URL wins over a pending download; openInAppBrowser clears
                    // its own pending field once it opens the URL directly.
                    if (!TextUtils.isEmpty(mPendingOpenInBrowserUrl)) {
                        openInAppBrowser(mPendingOpenInBrowserUrl);
                    }
                    else if (!TextUtils.isEmpty(mPendingDownloadUrl)) {
                        // The download URL is handed to Custom Tabs and then cleared so a later ad
                        // close does not open it a second time.
                        AppUtils.chromeCustomTabs(requireActivity(), mPendingDownloadUrl);
                        mPendingDownloadUrl = null;
                    }
                    break;
            }
        }
    };
    /**
     * WebView download requests are never saved here; the URL is opened in Custom Tabs, either at
     * once or after the interstitial closes.
     */
    private final DownloadListener mDownloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        try {
            if (TextUtils.isEmpty(url))
                return;
            if (BuildConfig.DEBUG) Timber.tag(TAG).i("downloadUrl = %s", url);
            // With an interstitial ready the URL is parked in mPendingDownloadUrl and opened from
            // the preference listener when the ad closes.
            if (isInterstitialLoaded(requireActivity())) {
                mPendingDownloadUrl = url;
                showInterstitialAd(requireActivity());
            }
            else {
                AppUtils.chromeCustomTabs(requireActivity(), url);
            }
        }
        catch (Exception e) {
            // requireActivity throws once the fragment is detached, so a late download callback
            // ends here and is dropped.
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    };

    public EntryDetailFragment() {
    }

    /**
     * The entry id in the arguments is the only input; everything else is read from the database
     * or the activity intent.
     */
    public static EntryDetailFragment newInstance(int entryId) {
        EntryDetailFragment frag = new EntryDetailFragment();
        Bundle b = new Bundle();
        b.putInt("entry_id", entryId);
        frag.setArguments(b);
        return frag;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected receive the toolbar's bookmark,
        // share, refresh and browser items.
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_entry_detail, container, false);
        mAppExecutors = new AppExecutors();
        // After recreation the id and colors come from the saved state rather than the arguments.
        if (savedInstanceState != null) {
            mEntryId = savedInstanceState.getInt("entry_id");
            mIsGoHome = savedInstanceState.getBoolean("is_go_home");
            mBgHexColor = savedInstanceState.getString("mBgHexColor", "");
            mTextHexColor = savedInstanceState.getString("mTextHexColor", "");
            mHeaderHexColor = savedInstanceState.getString("mHeaderHexColor", "");
            mSubHeaderHexColor = savedInstanceState.getString("mSubHeaderHexColor", "");
            mFeedTitleHexColor = savedInstanceState.getString("mFeedTitleHexColor", "");
            mLinkHexColor = savedInstanceState.getString("mLinkHexColor", "");
            mButtonHexColor = savedInstanceState.getString("mButtonHexColor", "");
            mBtnBorderHexColor = savedInstanceState.getString("mBtnBorderHexColor", "");
            mMediaBgHexColor = savedInstanceState.getString("mMediaBgHexColor", "");
        }
        else {
            mEntryId = requireArguments().getInt("entry_id");
        }
        // read layout flags from the activity intent
        Intent intent = requireActivity().getIntent();
        // Read on every creation, so when the intent has extras its is_go_home value replaces the
        // one restored from the saved state.
        if (intent != null && intent.getExtras() != null) {
            mIsSingleLayout = intent.getBooleanExtra("is_single_layout", false);
            mIsGoHome = intent.getBooleanExtra("is_go_home", false);
        }
        // These two views live in the activity layout, not in the fragment's, and the chrome
        // client swaps between them when a video goes fullscreen.
        View nonVideoLayout = requireActivity().findViewById(R.id.nonVideoFullscreenLayout);
        ViewGroup videoLayout = requireActivity().findViewById(R.id.videoFullscreenLayout);
        NestedScrollView scrollView = view.findViewById(R.id.nested_scroll_view);
        mWebView = view.findViewById(R.id.detailWebView);
        mIsNativeOrRectBannerAdInitialized = false;
        // Registered before mFooterLayout is assigned, hence the null check; on each scroll it
        // tests whether any part of the footer is on screen.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // load the ad once the footer becomes visible
            if (mFooterLayout != null) {
                boolean isFooterVisibleToUser = mFooterLayout.getGlobalVisibleRect(mDummyRect);
                if (isFooterVisibleToUser && !mIsNativeOrRectBannerAdInitialized) {
                    mIsNativeOrRectBannerAdInitialized = true;
                    if (BuildConfig.DEBUG) {
                        Timber.tag("AdMob_ads").i("initNativeOrRectangleAd() <---------");
                        Timber.tag("facebook_ads").i("initNativeOrRectangleAd() <---------");
                        Timber.tag("ironSource_ads").i("initNativeOrRectangleAd() <---------");
                    }
                    initNativeOrRectangleAd();
                }
            }
        });
        mFooterLayout = view.findViewById(R.id.footerLayout);
        mRecommended = view.findViewById(R.id.recommended);
        mSocialButtonsContainer = view.findViewById(R.id.socialButtonsContainer);
        mRecyclerView = view.findViewById(R.id.related_list);
        // Third-party cookies are enabled for this WebView so embedded players and widgets that
        // rely on them can work.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        WebSettings s = mWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSaveFormData(false);
        // The remote default applies until LoadData reads the entry's stream data, which may set
        // its own value.
        s.setMediaPlaybackRequiresUserGesture(RemoteConfig.isMediaRequireUserGesture());
        mWebView.setHapticFeedbackEnabled(false);
        // WebView content debugging is enabled only in debug builds
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // The anonymous subclass only replaces onProgressChanged with an empty body, so progress
        // updates are ignored.
        mWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout) {
            @Override
            public void onProgressChanged(WebView view, int progress) {}
        };
        // On entering fullscreen the window's current UI flags, navigation bar color and
        // orientation are saved before being changed, and on leaving they are put back from those
        // fields.
        mWebChromeClient.setOnToggledFullscreen(fullscreen -> {
            Activity a = requireActivity();
            if (fullscreen) {
                mOriginalSystemUiVisibility = a.getWindow().getDecorView().getSystemUiVisibility();
                mOriginalNavBarColor = a.getWindow().getNavigationBarColor();
                mOriginalOrientation = a.getRequestedOrientation();
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                a.getWindow().setAttributes(attrs);
                a.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                a.getWindow().setNavigationBarColor(Color.BLACK);
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                // pauseRectangleBanner pauses the AdMob banner and destroys an ironSource banner,
                // and leaving fullscreen resumes the first and creates the second again.
                pauseRectangleBanner();
            }
            else {
                WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                a.getWindow().setAttributes(attrs);
                a.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                a.getWindow().setNavigationBarColor(mOriginalNavBarColor);
                a.setRequestedOrientation(mOriginalOrientation);
                resumeRectangleBanner();
                initIronSourceRectangleBanner();
            }
            // Records the fullscreen state through PrefUtils so other ad code can hold back ads
            // while a video fills the screen.
            PrefUtils.setTemporaryHideAd(a, fullscreen);
        });
        mWebView.setWebChromeClient(mWebChromeClient);
        // The Nougat client overrides the WebResourceRequest form of shouldOverrideUrlLoading and
        // the older client the String form; both forward to the same fragment methods.
        mWebView.setWebViewClient(AppUtils.hasNougat() ?
                new MyWebViewClientNougatAndAbove(this) : new MyWebViewClientOLD(this));
        // setup related post recycler view
        mAdapter = new EntryListRelatedAdapter(requireContext(), this);
        // The adapter is attached now but stays empty until showFooter triggers LoadRelatedPost.
        setupRecyclerView(mAdapter);

        return view;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One TypedValue is reused for every attribute; its data holds an ARGB int for each color
        // attribute.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = requireActivity().getTheme();
        // background color
        theme.resolveAttribute(R.attr.entryDetailBackground, typedValue, true);
        int backgroundColor = typedValue.data;
        // The mask drops the alpha byte before formatting, so 0xFF121212 becomes 0x121212 and is
        // written as "#121212", which CSS accepts.
        mBgHexColor = String.format("#%06X", (0xFFFFFF & backgroundColor));
        mWebView.setBackgroundColor(backgroundColor);
        // text color
        theme.resolveAttribute(R.attr.entryDetailColor, typedValue, true);
        mTextHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // header color
        theme.resolveAttribute(R.attr.entryDetailHeaderColor, typedValue, true);
        mHeaderHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // sub_header color
        theme.resolveAttribute(R.attr.entryDetailSubHeaderColor, typedValue, true);
        mSubHeaderHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // feed_title color
        theme.resolveAttribute(R.attr.entryDetailFeedTitleColor, typedValue, true);
        mFeedTitleHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // link color
        theme.resolveAttribute(R.attr.entryDetailLinkColor, typedValue, true);
        mLinkHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // button color
        theme.resolveAttribute(R.attr.entryDetailButtonColor, typedValue, true);
        mButtonHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // button border color
        theme.resolveAttribute(R.attr.entryDetailButtonBorderColor, typedValue, true);
        mBtnBorderHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // media background color
        theme.resolveAttribute(R.attr.appAdBackground, typedValue, true);
        mMediaBgHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        // Only the single layout marks the entry read on open; the read flag is cleared by URL in
        // both the entries and the search entries tables.
        if (mIsSingleLayout) {
            // mark current entry as read
            // background thread
            mAppExecutors.diskIO().execute(() -> {
                try {
                    Context context = requireActivity().getApplicationContext();
                    DataRepository repo = ((MyApplication) context).getRepository();
                    // The URL is looked up from the id first because the repository updates take a
                    // list of URLs.
                    String url = repo.getEntryUrlById(mEntryId);
                    List<String> urls = Collections.singletonList(url);
                    repo.updateEntriesUnreadByUrl(0, urls);
                    repo.updateSearchEntriesUnreadByUrl(0, urls);
                    if (BuildConfig.DEBUG) Timber.tag(TAG).i("url: %s marked as read!", url);
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            });
        }
        // Named doInBackground but called on the UI thread; it moves the database read to the disk
        // executor itself.
        new LoadData(this, mEntryId).doInBackground();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current entry and colors
        outState.putInt("entry_id", mEntryId);
        outState.putBoolean("is_go_home", mIsGoHome);
        outState.putString("mBgHexColor", mBgHexColor);
        outState.putString("mTextHexColor", mTextHexColor);
        outState.putString("mHeaderHexColor", mHeaderHexColor);
        outState.putString("mSubHeaderHexColor", mSubHeaderHexColor);
        outState.putString("mFeedTitleHexColor", mFeedTitleHexColor);
        outState.putString("mLinkHexColor", mLinkHexColor);
        outState.putString("mButtonHexColor", mButtonHexColor);
        outState.putString("mBtnBorderHexColor", mBtnBorderHexColor);
        outState.putString("mMediaBgHexColor", mMediaBgHexColor);
    }

    @Override
    public void onSelected(EntryEntity entry) {
        if (entry == null)
            return;
        // Entries flagged isOpenInBrowser == 1 leave the app's detail view for a browser; any
        // other value opens another entry detail screen.
        boolean isOpenInBrowser = (entry.isOpenInBrowser == 1);
        boolean isInterstitialLoaded = isInterstitialLoaded(requireActivity());
        if (isOpenInBrowser) {
            // open related post in custom WebView
            if (RemoteConfig.isUseCustomWebView()) {
                Bundle b = new Bundle();
                b.putInt("entry_id", entry.id);
                b.putString("b_url", entry.url);
                b.putString("stream_data", mStreamDataJson);
                // The custom WebView is told whether an interstitial is ready, read before
                // showInterstitialAd runs so it reflects the state before the ad is shown.
                b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
                AppUtils.customWebView(requireActivity(), b);
                showInterstitialAd(requireActivity());
            }
            else {
                AppUtils.chromeCustomTabs(requireActivity(), entry.url);
            }
            // mark entry as read
            AppExecutors appExecutors = new AppExecutors();
            appExecutors.diskIO().execute(() -> {
                try {
                    Context context = requireActivity().getApplicationContext();
                    DataRepository repo = ((MyApplication) context).getRepository();
                    String url = repo.getEntryUrlById(entry.id);
                    List<String> urls = Collections.singletonList(url);
                    repo.updateEntriesUnreadByUrl(0, urls);
                    repo.updateSearchEntriesUnreadByUrl(0, urls);
                    if (BuildConfig.DEBUG) Timber.tag(TAG).i("url: %s marked as read!", url);
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            });
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putInt("entry_id", entry.id);
            bundle.putString("title", entry.title);
            bundle.putString("thumb_url", entry.thumbUrl);
            bundle.putString("b_url", entry.url);
            // The related entry opens in a new single layout detail activity carrying the entry
            // data in i_bundle.
            Intent intent = new Intent(requireContext(), EntryDetailActivity.class);
            intent.putExtra("is_single_layout", true);
            intent.putExtra("is_interstitial_loaded", isInterstitialLoaded);
            intent.putExtra("is_go_home", mIsGoHome);
            intent.putExtra("i_bundle", bundle);
            // open the related entry in single layout
            startActivity(intent);
            // The interstitial is requested after startActivity, then the current activity
            // finishes so a chain of related taps does not stack screens.
            showInterstitialAd(requireActivity());
            // close current activity
            requireActivity().finish();
        }
    }

    /*
    * interstitial ads
    * */
    private boolean isInterstitialLoaded(Activity activity) {
        boolean isInterstitialAdLoaded = false;
        if (activity != null) {
            if (activity instanceof EntryDetailActivity) {
                isInterstitialAdLoaded = ((EntryDetailActivity) requireActivity()).isInterstitialAdLoaded();
            }
            else if (activity instanceof EntryDetailsActivity) {
                isInterstitialAdLoaded = ((EntryDetailsActivity) requireActivity()).isInterstitialAdLoaded();
            }
        }
        return isInterstitialAdLoaded;
    }

    /**
     * Has no effect unless the activity is one of the two detail activities.
     */
    private void showInterstitialAd(Activity activity) {
        if (activity != null) {
            if (activity instanceof EntryDetailActivity) {
                ((EntryDetailActivity) activity).showInterstitialAd();
            }
            else if (activity instanceof EntryDetailsActivity) {
                ((EntryDetailsActivity) activity).showInterstitialAd();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Only long presses on the article WebView build a menu, and only when the hit test
            // has a target URL in getExtra.
            if (v.getId() == R.id.detailWebView) {
                if (mWebView == null) {
                    return;
                }
                final WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result.getExtra() == null) {
                    return;
                }
                final String resultExtra = result.getExtra().trim();
                if (!TextUtils.isEmpty(resultExtra)) {
                    // skip local, comment and same-site links
                    if (resultExtra.startsWith("file:///") || resultExtra.startsWith("comments://") || resultExtra.startsWith(mBaseUrl)) {
                        return;
                    }

                    // Only image hits get entries; a long press on a plain text link adds nothing
                    // to the menu.
                    if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        // Menu options for an image.
                        // context menu  (long press)
                        int ID_OPEN_IN_BROWSER = 1;
                        menu.add(0, ID_OPEN_IN_BROWSER, 0, getString(R.string.browse_open_in_browser)).setOnMenuItemClickListener(item3 -> {
                            if (!TextUtils.isEmpty(resultExtra)) {
                                AppUtils.chromeCustomTabs(requireActivity(), resultExtra);
                            }
                            return false;
                        });
                        int ID_SAVE = 2;
                        // The save item opens the image URL in Custom Tabs like the first item, so
                        // saving is left to the browser.
                        menu.add(0, ID_SAVE, 0, getString(R.string.save)).setOnMenuItemClickListener(item3 -> {
                            if (TextUtils.isEmpty(resultExtra))
                                return false;
                            AppUtils.chromeCustomTabs(requireActivity(), resultExtra);
                            return false;
                        });
                        int ID_SHARE = 3;
                        menu.add(0, ID_SHARE, 0, getString(R.string.share)).setOnMenuItemClickListener(item3 -> {
                            if (TextUtils.isEmpty(resultExtra))
                                return false;
                            String shareSubject = "";
                            String shareImage = "";
                            try {
                                // The article title and thumbnail are added only when the image
                                // URL equals the article URL; otherwise subject and image stay
                                // empty and only the URL is shared.
                                if (resultExtra.equals(mUrl)) {
                                    shareSubject = mTitle;
                                    shareImage = mThumbUrl;
                                }
                            } catch (Exception ignored) {
                            }
                            // No post id is passed, so the share bundle holds just the image URL.
                            Bundle shareBundle = AppUtils.createShareBundle(null,
                                    shareSubject, resultExtra, shareImage, resultExtra, getString(R.string.scheme_my_app));
                            ShareDialogFragment fragment = ShareDialogFragment.newInstance(shareBundle);
                            fragment.show(getChildFragmentManager(), fragment.getTag());
                            // Returning false lets the menu continue its normal item handling
                            // after the listener.
                            return false;
                        });
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /*
     * toolbar menu
     * */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteItem = menu.findItem(R.id.menu_toggle_bookmark);
        if (favoriteItem != null) {
            // The icon and title show the current state and offer the opposite action; AppUtils
            // then tints the icon to match the toolbar.
            if (mIsBookmarked == 1) {
                favoriteItem.setTitle(R.string.context_toggle_un_bookmark).setIcon(R.drawable.ic_bookmark_24dp);
            }
            else {
                favoriteItem.setTitle(R.string.context_toggle_bookmark).setIcon(R.drawable.ic_bookmark_outline_24dp);
            }
            AppUtils.tintMenuItemIcon(requireContext(), favoriteItem);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            reloadEntryDetail();
            return true;
        }
        else if (item.getItemId() == R.id.menu_toggle_bookmark) {
            // bookmark or un-bookmark
            // update isBookmarked in database on a background thread
            AppExecutors appExecutors = new AppExecutors();
            // The new state is written on the disk executor and then read back from the database,
            // so mIsBookmarked reflects what was actually stored rather than what was intended.
            appExecutors.diskIO().execute(() -> {
                try {
                    Context context = requireContext().getApplicationContext();
                    DataRepository repo = ((MyApplication) context).getRepository();
                    // bookmark or un-bookmark opposite status
                    int isBookmarked = (mIsBookmarked == 1) ? 0 : 1;
                    // The update is keyed by URL, so every stored row with the same URL changes,
                    // not only the row with mEntryId.
                    List<String> urls = Collections.singletonList(mUrl);
                    repo.updateEntriesBookmarkByUrl(isBookmarked, urls);
                    // get changed database item and update bookmark status
                    EntryEntity entry = repo.loadEntryById(mEntryId);
                    mIsBookmarked = entry.isBookmarked;
                    // refresh menu when database is updated
                    requireActivity().runOnUiThread(() -> requireActivity().invalidateOptionsMenu());
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            });
            return true;
        }
        else if (item.getItemId() == R.id.menu_share) {
            // Shares the article itself, with its post id, title, URL and thumbnail filled in by
            // LoadData.
            Bundle shareBundle = AppUtils.createShareBundle(mPostId,
                    mTitle, mUrl, mThumbUrl, mUrl, getString(R.string.scheme_my_app));
            ShareDialogFragment fragment = ShareDialogFragment.newInstance(shareBundle);
            fragment.show(getChildFragmentManager(), fragment.getTag());

            return true;
        }
        else if (item.getItemId() == R.id.menu_open_in_browser) {
            // Goes through openInAppBrowser so an interstitial may be shown first.
            openInAppBrowser(mUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onDestroyView, so preference signals such as an
        // interstitial closing are still received while paused or stopped.
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        resumeRectangleBanner();
        if (mWebView != null) {
            // The context menu and the download listener are attached on each resume and detached
            // in onStop, so they are only active while the fragment is started.
            registerForContextMenu(mWebView);
            mWebView.setDownloadListener(mDownloadListener);
        }
    }

    @Override
    public void onPause() {
        // Ad views are paused before the fragment itself pauses.
        pauseRectangleBanner();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWebView != null) {
            unregisterForContextMenu(mWebView);
            mWebView.setDownloadListener(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Ads are destroyed while the view still exists, because destroyNativeAd and
        // destroyRectangleBanner look up their placeholders through getView.
        destroyNativeAd();
        destroyRectangleBanner();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // stop playback and release the WebView
        try {
            // Loading about:blank first stops any playing media before the chrome client is
            // removed and the WebView destroyed; mWebView is then nulled so later callbacks see no
            // view.
            if (mWebView != null) {
                mWebView.loadUrl("about:blank");
                mWebView.setWebChromeClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Returns true when the chrome client consumed the back press, such as by leaving fullscreen
     * video; the host activity should handle the press only when this returns false.
     */
    public boolean onBackPressed() {
        if (mWebChromeClient == null)
            return false;
        else
            return mWebChromeClient.onBackPressed();
    }

    /*
     * Admob Ads, Facebook Ads
     * */
    private void initNativeOrRectangleAd() {
        // The remote value picks the ad type: "rectangle" or "native" load an ad, any other value
        // removes the rectangle banner and loads nothing.
        String adType = RemoteConfig.getDefaultAdTypeEntryDetail();
        // fall back to a native ad when a rectangle banner can't be shown
        if (Objects.equals(adType, "rectangle") && !AppUtils.canShowRectangleBanner(requireContext())) {
            adType = "native";
        }
        switch (adType) {
            case "native":
                // hide Rectangle banner
                destroyRectangleBanner();
                // load native ad
                initNativeAd();
                break;
            case "rectangle":
                // load Rectangle banner
                initRectangleBannerAd();
                break;
            default:
                // Ads disabled
                // hide Rectangle banner
                destroyRectangleBanner();
                break;
        }
    }

    /*
    * native ad
    * */
    private void initNativeAd() {
        // Subscribers and a fragment that is detaching get no native ad, and any existing one is
        // removed.
        if (!isAdded() || isRemoving() || PrefUtils.hasSubscription(requireContext())) {
            destroyNativeAd();
            return;
        }
        final Activity a = requireActivity();
        final Context context = requireContext();
        final View view = requireView();
        // The remote value picks the ad network; any value other than "admob" or "facebook"
        // removes the native ad.
        switch (RemoteConfig.getDefaultNativeAdsEntryDetail()) {
            case "admob":
                final String adUnitId = RemoteConfig.getAdmobNativeIdEntryDetail();
                AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
                // The load callback may arrive after the screen is gone, so a late ad is destroyed
                // at once instead of being shown.
                builder.forNativeAd(nativeAd -> {
                    // destroy the ad if the Activity is finishing or destroyed or the Fragment is gone
                    if (a.isDestroyed() || a.isFinishing() || isDetached() || isRemoving()) {
                        nativeAd.destroy();
                        return;
                    }
                    // You must call destroy on old ad when you are done with it
                    if (mAdMobNativeAd != null) {
                        // The previous AdMob native ad is released before the new one replaces it,
                        // so only one is held at a time.
                        mAdMobNativeAd.destroy();
                    }
                    mAdMobNativeAd = nativeAd;
                    AdUtils.onAdMobNativeAdLoaded(a, view, nativeAd);
                });
                // load ad
                AdUtils.loadAdMobNativeAd(a, builder);
                break;
            case "facebook":
                final String placementId = RemoteConfig.getFacebookNativeIdEntryDetail();
                // A new Facebook native ad replaces the field each time; AdUtils loads it and
                // binds it into the view.
                mFacebookNativeAd = new com.facebook.ads.NativeAd(requireContext(), placementId);
                // load ad
                AdUtils.loadFacebookNativeAd(a, view, mFacebookNativeAd);
                break;
            default:
                // Ads disabled
                destroyNativeAd();
                break;
        }
    }

    /**
     * Releases both kinds of native ad and empties and hides the placeholder; it can be called
     * when no ad was loaded.
     */
    public void destroyNativeAd() {
        if (mAdMobNativeAd != null) {
            mAdMobNativeAd.destroy();
        }
        // Facebook Ads
        if (mFacebookNativeAd != null) {
            // The Facebook ad is unregistered from its views before it is destroyed.
            mFacebookNativeAd.unregisterView();
            mFacebookNativeAd.destroy();
        }
        if (getView() != null) {
            RelativeLayout nativeAdPlaceholder = getView().findViewById(R.id.nativeAdPlaceholder);
            if (nativeAdPlaceholder != null) {
                nativeAdPlaceholder.removeAllViews();
                nativeAdPlaceholder.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Rectangle Ads
     * */

    private void initRectangleBannerAd() {
        // The same guard as initNativeAd: subscribers and a fragment being removed get no banner.
        if (!isAdded() || isRemoving() || PrefUtils.hasSubscription(requireContext())) {
            destroyRectangleBanner();
            return;
        }
        final Activity a = requireActivity();
        final Context context = requireContext();
        final View view = requireView();
        // The remote value picks the banner network; each branch creates a fresh ad view in its
        // field and AdUtils loads it into the fragment view.
        switch (RemoteConfig.getDefaultBannerAdsRectangleEntryDetail()) {
            case "admob":
                // Create a new ad view.
                mAdMobAdViewRectangleBanner = new AdView(context);
                final String adUnitId = RemoteConfig.getAdMobRectangleBannerIdEntryDetail();
                // load ad
                AdUtils.loadAdMobRectangleBannerAd(context, view, mAdMobAdViewRectangleBanner, adUnitId);
                break;
            case "facebook":
                final String placementId = RemoteConfig.getFacebookRectangleBannerIdEntryDetail();
                //noinspection deprecation
                final AdSize adSize = AdSize.RECTANGLE_HEIGHT_250;
                mFacebookAdViewRectangleBanner = new com.facebook.ads.AdView(context, placementId, adSize);
                // load ad
                AdUtils.loadFacebookRectangleBannerAd(context, view, mFacebookAdViewRectangleBanner);
                break;
            case "ironSource":
                final String placement = RemoteConfig.getIronSourceBannerIdRectangleEntryDetail();
                // The ironSource banner is created from the activity rather than the context.
                mIronSourceAdViewRectangleBanner = IronSource.createBanner(a, ISBannerSize.RECTANGLE);
                // load ad
                AdUtils.loadIronSourceRectangleBannerAd(a, view, mIronSourceAdViewRectangleBanner, placement);
                break;
            default:
                // Ads disabled
                destroyRectangleBanner();
                break;
        }
    }

    /**
     * Used when leaving fullscreen video; it creates a banner only when remote config says the
     * rectangle ad type is used, the device can show it and the network is ironSource.
     */
    public void initIronSourceRectangleBanner() {
        // only when the ironSource rectangle banner is the configured ad
        if ("rectangle".equals(RemoteConfig.getDefaultAdTypeEntryDetail()) && AppUtils.canShowRectangleBanner(requireContext()) &&
                "ironSource".equals(RemoteConfig.getDefaultBannerAdsRectangleEntryDetail())) {
            initRectangleBannerAd();
        }
    }

    /**
     * Applies the same three conditions as initIronSourceRectangleBanner, so banners of other
     * networks are left alone.
     */
    public void destroyIronSourceRectangleBanner() {
        // only when the ironSource rectangle banner is the configured ad
        if ("rectangle".equals(RemoteConfig.getDefaultAdTypeEntryDetail()) && AppUtils.canShowRectangleBanner(requireContext()) &&
                "ironSource".equals(RemoteConfig.getDefaultBannerAdsRectangleEntryDetail())) {
            destroyRectangleBanner();
        }
    }

    /**
     * Only AdMob banners have resume and pause calls here; the Facebook banner is untouched and
     * the ironSource one is destroyed by pauseRectangleBanner.
     */
    private void resumeRectangleBanner() {
        if (mAdMobAdViewRectangleBanner != null) {
            mAdMobAdViewRectangleBanner.resume();
        }
    }

    private void pauseRectangleBanner() {
        if (mAdMobAdViewRectangleBanner != null) {
            mAdMobAdViewRectangleBanner.pause();
        }
        // Pausing removes an ironSource banner entirely, and it comes back only through
        // initIronSourceRectangleBanner.
        destroyIronSourceRectangleBanner();
    }

    /**
     * Destroys whichever banners exist, empties the banner layout and hides its placeholder;
     * exceptions are logged in debug builds and otherwise ignored.
     */
    private void destroyRectangleBanner() {
        try {
            // Destroy the ad views when they are no longer needed
            if (mAdMobAdViewRectangleBanner != null) {
                mAdMobAdViewRectangleBanner.destroy();
            }
            if (mFacebookAdViewRectangleBanner != null) {
                mFacebookAdViewRectangleBanner.destroy();
                // Only the Facebook field is set to null after its banner is destroyed.
                mFacebookAdViewRectangleBanner = null;
            }
            if (mIronSourceAdViewRectangleBanner != null) {
                IronSource.destroyBanner(mIronSourceAdViewRectangleBanner);
            }
            if (getView() != null) {
                RelativeLayout layoutBanner = getView().findViewById(R.id.bannerLayoutRectangle);
                if (layoutBanner != null) {
                    layoutBanner.removeAllViews();
                }
                RelativeLayout adContainerView = getView().findViewById(R.id.bannerRectPlaceholder);
                if (adContainerView != null) {
                    adContainerView.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /*
    * css style
    * */
    private void setCssStyle() {
        // Rebuilt from an assignment each time, so a reload does not stack the RTL, shadow or
        // centering rules that LoadData appends later.
        mCssOverride = "body {background:" + (mBgHexColor) + "!important;color:" + (mTextHexColor) + "!important;}";
        mCssOverride += ".header_x a,h1,h2,h3,h4,h5,h6{color:" + (mHeaderHexColor) + "!important;}";
        mCssOverride += ".subheader_x{color:" + (mSubHeaderHexColor) + "!important;}";
        mCssOverride += ".subheader_x #feedTitle{color:" + (mFeedTitleHexColor) + "!important;}";
        // Content links keep the text color and show the link color only as the underline color.
        mCssOverride += ".content_x a{color:" + (mTextHexColor) + ";text-decoration: underline;" +
                "text-decoration-color:" + (mLinkHexColor) + ";}";
        mCssOverride += ".content_x figure{color:" + (mFeedTitleHexColor) + "!important;}";
        mCssOverride += ".buttonVisitWeb{border-color:" + (mBtnBorderHexColor) + ";color:" + (mButtonHexColor) + "!important;}";
        // The stored preference is a numeric string; "0", "1", "3" and "4" map to fixed sizes, and
        // every other value, "2" included, uses the default of 18px on phones or 26px on tablets.
        switch (Integer.parseInt(PrefUtils.getEntryDetailFontSize(requireContext()))) {
            case 0:
                if (AppUtils.isTablet(requireContext()))
                    mCssOverride += "body{font-size:22px;}";
                else
                    mCssOverride += "body{font-size:14px;}";
                break;
            case 1:
                if (AppUtils.isTablet(requireContext()))
                    mCssOverride += "body{font-size:24px;}";
                else
                    mCssOverride += "body{font-size:16px;}";
                break;
            case 3:
                if (AppUtils.isTablet(requireContext()))
                    mCssOverride += "body{font-size:28px;}";
                else
                    mCssOverride += "body{font-size:20px;}";
                break;
            case 4:
                if (AppUtils.isTablet(requireContext()))
                    mCssOverride += "body{font-size:30px;}";
                else
                    mCssOverride += "body{font-size:24px;}";
                break;
            default:
                if (AppUtils.isTablet(requireContext()))
                    mCssOverride += "body{font-size:26px;}";
                else
                    mCssOverride += "body{font-size:18px;}";
                break;
        }
        if (TextUtils.isEmpty(mCssOverride.trim()))
            mCssOverride = "";
    }

    /**
     * Parsed again on every call; returns null when there is no stream data or the JSON cannot be
     * parsed.
     */
    public StreamData getStreamData() {
        try {
            if (!TextUtils.isEmpty(mStreamDataJson)) {
                return new Gson().fromJson(mStreamDataJson, StreamData.class);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return null;
    }

    private boolean sDataIsNotNull(StreamData sd) {
        return sd != null;
    }

    /**
     * Returns the stream data base URL after AppUtils decrypts and rewrites it, or an empty string
     * when there is none.
     */
    private String getBaseUrl() {
        StreamData sd = getStreamData();
        if (sDataIsNotNull(sd) && !TextUtils.isEmpty(sd.baseUrl)) {
            return AppUtils.getDecryptedAndReplacedUrl(sd.baseUrl);
        }
        return "";
    }

    /**
     * False when there is no stream data, so media then may play without a user gesture.
     */
    private boolean isMediaRequiresUserGesture() {
        StreamData sd = getStreamData();
        return sDataIsNotNull(sd) && sd.isMediaRequiresUserGesture;
    }

    /**
     * Null rather than an empty list when nothing is configured.
     */
    private List<String> getOverrideUrls() {
        StreamData sd = getStreamData();
        if (sDataIsNotNull(sd) && sd.overrideUrls != null && !sd.overrideUrls.isEmpty()) {
            return sd.overrideUrls;
        }
        return null;
    }

    /**
     * Builds the JSON of a MyItems holding the non-empty override entries, because
     * AppUtils.stringContainsItemFromList takes JSON; returns an empty string when there is
     * nothing to match.
     */
    private String getOverrideJson() {
        List<String> overrideUrls = getOverrideUrls();
        if (overrideUrls != null && !overrideUrls.isEmpty()) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            MyItems myItems = new MyItems();
            myItems.items = new ArrayList<>();
            // Empty strings are skipped because an empty item would be a substring of every URL.
            for (String s : overrideUrls) {
                if (!TextUtils.isEmpty(s)) {
                    myItems.items.add(s);
                }
            }
            if (!myItems.items.isEmpty())
                return gson.toJson(myItems);
        }
        return "";
    }

    private List<String> getUnOverrideUrls() {
        StreamData sd = getStreamData();
        if (sDataIsNotNull(sd) && sd.unOverrideUrls != null && !sd.unOverrideUrls.isEmpty()) {
            return sd.unOverrideUrls;
        }
        return null;
    }

    /**
     * Same construction as getOverrideJson, built from the unOverrideUrls list of the stream data.
     */
    private String getUnOverrideJson() {
        List<String> overrideUrls = getUnOverrideUrls();
        if (overrideUrls != null && !overrideUrls.isEmpty()) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            MyItems myItems = new MyItems();
            myItems.items = new ArrayList<>();
            for (String s : overrideUrls) {
                if (!TextUtils.isEmpty(s)) {
                    myItems.items.add(s);
                }
            }
            if (!myItems.items.isEmpty())
                return gson.toJson(myItems);
        }
        return "";
    }

    /*
    * related post - recycler view
    * */
    private void setupRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        // The adapter-backed list is given the "recommended" title view, which it can show or hide
        // with the list's content.
        mRecyclerView.setRecommendedTitleView(mRecommended);
    }

    /*
    * show footer area buttons
    * */
    private void showFooter() {
        // Called from LoadData after each content load; the footer is shown only after the
        // remote-config delay.
        if (!isAdded() || isRemoving())
            return;
        int delay = RemoteConfig.getAppFooterDelayMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Checked again inside the delayed task because the fragment may have been
                // detached while the post was waiting.
                if (!isAdded() || isRemoving())
                    return;
                if (mFooterLayout != null) {
                    // show footer layout
                    mFooterLayout.setVisibility(View.VISIBLE);
                    // show social buttons
                    if (mSocialButtonsContainer != null) {
                        mSocialButtonsContainer.setVisibility(View.VISIBLE);
                        View view = requireView();
                        LinearLayout telegramContainer = view.findViewById(R.id.telegramContainer);
                        LinearLayout twitterContainer = view.findViewById(R.id.twitterContainer);
                        // When the first social button is visible but its app is missing and the
                        // Telegram app is installed, that container is hidden and the Telegram
                        // container is shown instead.
                        if (twitterContainer.getVisibility() == View.VISIBLE) {
                            String packageName = CustomSocial.TWITTER.getPackageName();
                            if (!AppUtils.isPackageInstalled(requireActivity(), packageName)) {
                                // check telegram
                                packageName = CustomSocial.TELEGRAM.getPackageName();
                                if (AppUtils.isPackageInstalled(requireActivity(), packageName)) {
                                    twitterContainer.setVisibility(View.GONE);
                                    telegramContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // load related posts async
                    LoadRelatedPost mLoadRelatedPost = new LoadRelatedPost(this);
                    mLoadRelatedPost.doInBackground();
                }
            } catch (Exception ignored) {}
        }, delay);
    }

    /**
     * Builds the page again from the database with current preferences; used by the refresh menu
     * item, the preference listener and YouTube handling.
     */
    public void reloadEntryDetail() {
        new LoadData(this, mEntryId).doInBackground();
    }

    /**
     * Reads one entry off the UI thread and builds the page on it; the fragment is held weakly so
     * a pending load does not keep a closed screen alive.
     */
    private static class LoadData {
        private final WeakReference<EntryDetailFragment> mFragment;
        private final int mEntryId;

        public LoadData(EntryDetailFragment fragment, int entryId) {
            mFragment = new WeakReference<>(fragment);
            mEntryId = entryId;
        }

        public void doInBackground() {
            try {
                final EntryDetailFragment frag = mFragment.get();
                // A detached fragment has no executor activity to post to, so the load is dropped.
                if (frag == null || !frag.isAdded()) return;
                frag.mAppExecutors.diskIO().execute(() -> {
                    try {
                        EntryEntity entry = getEntry();
                        // Checked after the slow read because the activity may have been destroyed
                        // meanwhile.
                        if (frag.requireActivity().isDestroyed() || !frag.isAdded()) return;
                        frag.requireActivity().runOnUiThread(() -> onPostExecute(entry));
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private void onPostExecute(EntryEntity entry) {
            // A missing entry leaves the WebView showing whatever it showed before.
            if (entry == null) return;
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return;
                final Context context = frag.requireContext();
                frag.mTitle = entry.title;
                try {
                    // use a placeholder title when the entry has none
                    if (TextUtils.isEmpty(frag.mTitle)) {
                        frag.mTitle = context.getString(android.R.string.untitled);
                        // Angle brackets are stripped from the placeholder title so it cannot be
                        // read as markup.
                        frag.mTitle = frag.mTitle.replace("<", "").replace(">", "");
                    }
                } catch (Exception ignored) {
                }
                frag.mPostId = entry.postId;
                frag.mUrl = entry.url;
                frag.mThumbUrl = entry.thumbUrl;
                String content = entry.content, feedTitle = entry.feedTitle, author = entry.author, date = entry.date;
                long dateMillis = entry.dateMillis;
                // The visit website button needs both the remote switch and the entry's own flag
                // equal to 1.
                boolean isVisitWebsite = RemoteConfig.isVisitWebsite() && entry.isVisitWebsite == 1;
                // An entry without stream data keeps the previous mStreamDataJson and the gesture
                // setting made in onCreateView.
                if (!TextUtils.isEmpty(entry.streamData)) {
                    frag.mStreamDataJson = entry.streamData;
                    WebSettings settings = frag.mWebView.getSettings();
                    settings.setMediaPlaybackRequiresUserGesture(frag.isMediaRequiresUserGesture());
                }
                frag.mIsBookmarked = entry.isBookmarked;
                // refresh menu when database is updated
                frag.requireActivity().invalidateOptionsMenu();
                String baseUrl = null;
                // set base url
                try {
                    // The base is scheme plus host of the entry URL, or of the stream base URL
                    // when that is http or https; if the entry URL cannot be parsed baseUrl stays
                    // null and mBaseUrl keeps its previous value.
                    URL url = new URL(frag.mUrl);
                    String streamBaseUrl = frag.getBaseUrl();
                    if (!TextUtils.isEmpty(streamBaseUrl) && (URLUtil.isHttpsUrl(streamBaseUrl) || URLUtil.isHttpUrl(streamBaseUrl))) {
                        url = new URL(streamBaseUrl);
                    }
                    baseUrl = url.getProtocol() + "://" + url.getHost();
                    frag.mBaseUrl = baseUrl;
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // set published date
                try {
                    // relative time span string will be published date, else set published date
                    if (dateMillis != 0) {
                        CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(dateMillis,
                                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_ALL);
                        if (!TextUtils.isEmpty(prettyTime)) {
                            date = prettyTime.toString();
                        }
                    }
                    else {
                        String parsedDate = MyDateUtils.parseTimestampToString(date);
                        if (!TextUtils.isEmpty(parsedDate)) {
                            date = parsedDate;
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // build the sub header
                String feedTitleSpan = (TextUtils.isEmpty(feedTitle)) ? "" : "<span id=\"feedTitle\">" + TextUtils.htmlEncode(feedTitle) + "</span>";
                boolean isShowFeedTitle = RemoteConfig.isShowFeedTitle() && !TextUtils.isEmpty(feedTitleSpan);
                String authorSpan = (TextUtils.isEmpty(author)) ? "" : "<span id=\"entryAuthor\">" + TextUtils.htmlEncode(author) + "</span>";
                String dateSpan = (TextUtils.isEmpty(date)) ? "" : "<span id=\"entryDate\">" + TextUtils.htmlEncode(date) + "</span>";
                String dividerSpan = "<span> / </span>";
                String subHeader;

                // Feed title, author and date give "feed / author / date"; without an author it is
                // "feed / date"; hidden entries or a disabled feed title show only the date span,
                // which may be empty.
                if (isShowFeedTitle && entry.isHidden == 0) {
                    if (!TextUtils.isEmpty(authorSpan)) {
                        subHeader = String.format("%s%s%s%s%s", feedTitleSpan, dividerSpan, authorSpan, dividerSpan, dateSpan);
                    } else {
                        subHeader = String.format("%s%s%s", feedTitleSpan, dividerSpan, dateSpan);
                    }
                }
                else {
                    // show date
                    subHeader = String.format("%s", dateSpan);
                }
                // The base CSS must be rebuilt before the RTL, shadow, centering and button rules
                // below are appended to it.
                frag.setCssStyle();
                // check RTL and set CSS
                if (RemoteConfig.isCheckRTL()) {
                    try {
                        // Jsoup strips the markup so the direction test runs on the visible text
                        // of the content plus the title.
                        String text = Jsoup.parse(content + frag.mTitle).body().text();
                        // use Unicode Bidirectional Algorithm
                        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                        // if is right to left text
                        if (bidi.isRightToLeft() || (bidi.isMixed() && !bidi.baseIsLeftToRight())) {
                            frag.mCssOverride += "body{direction:rtl;text-align:right;unicode-bidi:normal;}";
                            // The WebView's own layout direction is set as well as the CSS
                            // direction.
                            frag.mWebView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        }
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
                // image rounded corners and shadow
                if (RemoteConfig.isContentImageShadowed()) {
                    frag.mCssOverride += ".content_x img{border-radius:3px !important;}";

                    frag.mCssOverride += ".content_x img{" +
                            "box-shadow: 0 1px 3px rgba(0, 0, 0, 0.12), 0 1px 2px rgba(0, 0, 0, 0.24) !important;" +
                            "}";
                }

                // center the content
                if (RemoteConfig.isContentCentered()) {
                    frag.mCssOverride += ".content_x{text-align:center !important;}";
                }

                /*
                 * if not isVisitWebsite then hide visit website button
                 * */
                if (!isVisitWebsite) {
                    // The button stays in the markup and is hidden with CSS.
                    frag.mCssOverride += ".bodywrap_x #visitWeb{display:none !important;}";
                }
                // visit web text string
                String visitWeb = context.getString(R.string.browse_visit_website);
                String _data;
                // An empty or null title is passed through as it is; any other title is
                // HTML-encoded first.
                String htmlTitle = TextUtils.isEmpty(frag.mTitle) ? frag.mTitle : TextUtils.htmlEncode(frag.mTitle);
                // ParserHelper builds the full page around the title, sub header, URL, content and
                // CSS; Jsoup then parses it so the cleanup steps below can edit it as a tree.
                _data = ParserHelper.createDocHtml(htmlTitle, subHeader, frag.mUrl, content, frag.mCssOverride, visitWeb);
                Document contentDoc = Jsoup.parse(_data, "", Parser.htmlParser());

                try {
                    // remove content images matching the thumbnail in single layout
                    if (frag.mIsSingleLayout && !TextUtils.isEmpty(frag.mThumbUrl)) {
                        // Avoids showing the thumbnail twice in the single layout; the URL goes
                        // into the selector unquoted, so one Jsoup cannot parse throws and this
                        // step is skipped.
                        contentDoc.body().select("img[src*=" + frag.mThumbUrl + "]").remove();
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // element remove css query
                try {
                    // The remote value is JSON for a MyItems whose items are CSS queries; each
                    // non-empty query is trimmed and its matches in the body are removed.
                    String elementRemoveCssQueryJson = RemoteConfig.getElementRemoveCssQueryJson();
                    if (!TextUtils.isEmpty(elementRemoveCssQueryJson)) {
                        MyItems myItems = new Gson().fromJson(elementRemoveCssQueryJson, MyItems.class);
                        if (myItems != null && myItems.items != null && !myItems.items.isEmpty()) {
                            for (String cssQuery : myItems.items) {
                                if (!TextUtils.isEmpty(cssQuery)) {
                                    // get the element and remove it
                                    contentDoc.body().select(cssQuery.trim()).remove();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // remove images whose src contains a configured string
                try {
                    String imageSrcContainsJson = RemoteConfig.getImageSourceContainsJson();
                    if (!TextUtils.isEmpty(imageSrcContainsJson)) {
                        MyItems myItems = new Gson().fromJson(imageSrcContainsJson, MyItems.class);
                        if (myItems != null && myItems.items != null && !myItems.items.isEmpty()) {
                            for (String str : myItems.items) {
                                if (!str.equalsIgnoreCase("file:///")) {
                                    // get the element and remove it
                                    contentDoc.body().select("img[src*=" + str + "]").remove();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // remove images whose src ends with a configured string
                try {
                    String imageSrcEndsWithJson = RemoteConfig.getImageSourceEndsWithJson();
                    if (!TextUtils.isEmpty(imageSrcEndsWithJson)) {
                        MyItems myItems = new Gson().fromJson(imageSrcEndsWithJson, MyItems.class);
                        if (myItems != null && myItems.items != null && !myItems.items.isEmpty()) {
                            for (String str : myItems.items) {
                                // get the element and remove it
                                contentDoc.body().select("img[src$=" + str + "]").remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
                // convert image inside link to a simple image element
                String _baseUrl = baseUrl;
                if (_baseUrl != null) {
                    try {
                        if (!TextUtils.isEmpty(_baseUrl)) {
                            if (_baseUrl.startsWith("https://")) {
                                _baseUrl = _baseUrl.substring(8); // "https://".length
                            } else if (_baseUrl.startsWith("http://")) {
                                _baseUrl = _baseUrl.substring(7); // "http://".length
                            }
                            // Selects images that are direct children of links pointing at the
                            // article's host.
                            Elements eImgs = contentDoc.body().select("a[href*=" + _baseUrl + "] > img");
                            if (!eImgs.isEmpty()) {
                                for (Element img : eImgs) {
                                    String imgSrc = img.attr("src");
                                    // The image is copied after its link as a plain image and the
                                    // link, with anything else inside it, is removed, so tapping
                                    // such images does not navigate; local file images keep their
                                    // link.
                                    if (!imgSrc.startsWith("file:///") && img.parent() != null) {
                                        img.parent().after("<img src=\"" + imgSrc + "\" alt=\"\">");
                                        img.parent().remove();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
                // enable dark theme for embedded tweets
                if (AppUtils.isDarkTheme(context)) {
                    // Sets data-theme on embedded tweet blockquotes when the app uses a dark
                    // theme.
                    contentDoc.body().select("blockquote[class*=\"twitter\"]").attr("data-theme", "dark");
                }
                // use app background color for iframe, audio, video
                contentDoc.body().select("iframe,object,embed").attr("style", "background-color: " + frag.mMediaBgHexColor + ";");
                String _data1 = contentDoc.html();
                // set content to web view
                frag.mWebView.loadDataWithBaseURL(baseUrl, _data1, "text/html", "UTF-8", null);
                frag.showFooter();
                if (BuildConfig.DEBUG) {
                    String msg = "onPostExecute()";
                    msg += String.format("\n_data = %s", _data1);
                    Timber.tag(TAG).i("%s", msg);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        /**
         * Returns null when the fragment is gone or the query fails; onPostExecute then does
         * nothing.
         */
        private EntryEntity getEntry() {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded()) return null;
                Context context = frag.requireActivity().getApplicationContext();
                DataRepository repo = ((MyApplication) context).getRepository();
                return repo.loadEntryById(mEntryId);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Forwards WebView callbacks to the fragment only while it is attached and not being removed;
     * otherwise the default WebViewClient behavior applies.
     */
    private static class MyWebViewClientOLD extends WebViewClient {
        private final WeakReference<EntryDetailFragment> mFragment;

        MyWebViewClientOLD(EntryDetailFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            EntryDetailFragment frag = mFragment.get();
            if (frag == null || !frag.isAdded() || frag.isRemoving())
                return super.shouldInterceptRequest(view, request);
            // Request interception only reaches the fragment when the request form of the callback
            // is delivered.
            return frag.shouldInterceptRequest(request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            EntryDetailFragment frag = mFragment.get();
            if (frag == null || !frag.isAdded() || frag.isRemoving())
                return super.shouldOverrideUrlLoading(view, url);
            // The String form of the callback is the one the WebView calls before Nougat.
            return frag.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            EntryDetailFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onLoadResource(url);
            }
            // The super call runs whether or not the fragment handled the resource.
            super.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static class MyWebViewClientNougatAndAbove extends WebViewClient {
        private final WeakReference<EntryDetailFragment> mFragment;

        MyWebViewClientNougatAndAbove(EntryDetailFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            EntryDetailFragment frag = mFragment.get();
            if (frag == null || !frag.isAdded() || frag.isRemoving())
                return super.shouldInterceptRequest(view, request);
            return frag.shouldInterceptRequest(request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            EntryDetailFragment frag = mFragment.get();
            if (frag == null || !frag.isAdded() || frag.isRemoving())
                return super.shouldOverrideUrlLoading(view, request);
            // The request is reduced to its URL string so both clients share one handler.
            return frag.shouldOverrideUrlLoading(request.getUrl().toString());
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            EntryDetailFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onLoadResource(url);
            }
            super.onLoadResource(view, url);
        }
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        try {
            // create an empty input stream
            final ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
            String url = request.getUrl().toString();
            String remoteDisallowUrlsJson = RemoteConfig.getWebViewDisallowUrlsJson();
            // return an empty response for disallowed urls
            if (!TextUtils.isEmpty(remoteDisallowUrlsJson) && AppUtils.stringContainsItemFromList(url, remoteDisallowUrlsJson)) {
                return new WebResourceResponse("text/plain", "UTF-8", EMPTY);
            }
        } catch (Exception ignored) { }
        // Errors while checking, such as bad JSON, let the request through.
        return null;
    }

    /*
    * handle urls clicked inside the web view
    * */
    private boolean shouldOverrideUrlLoading(String url) {
        if (BuildConfig.DEBUG) Timber.tag(TAG).d("shouldOverrideUrlLoading() url = %s", url);
        String hostName = "";
        try {
            URL mUrl = new URL(url);
            // hostName stays empty when the URL cannot be parsed, as for mailto: or vnd.youtube:
            // links, so the host checks below fail for them.
            hostName = mUrl.getHost();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        try {
            String dynamicLinksDomainJson = RemoteConfig.getAppDynamicLinksDomainJson();
            // intent: URLs and links on the configured dynamic link domains are parsed as intents;
            // DeepLinkActivity.mIsGoBack is set before starting them.
            if (url.startsWith("intent:") || AppUtils.stringContainsItemFromList(hostName, dynamicLinksDomainJson)) {
                DeepLinkActivity.mIsGoBack = true;
                final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // only let web content reach browsable activities
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // setFlags replaces any flags the parsed URI carried.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            }
            else if (url.startsWith(getString(R.string.scheme_my_app))) {
                DeepLinkActivity.mIsGoBack = true;
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                intent.setPackage(BuildConfig.APPLICATION_ID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            }
        }
        catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        if (hostName.contains("youtube.com") || hostName.contains("youtu.be") || hostName.contains("youtube-nocookie.com") ||
                url.startsWith("vnd.youtube:")) {
            String videoId = AppUtils.getYoutubeVideoId(url);
            // A vnd.youtube: URL carries the video id right after the scheme, and the URL is
            // rewritten to the short share form so the player gets an ordinary link.
            if (url.startsWith("vnd.youtube:")) {
                // vnd.youtube:VIDEO_ID
                videoId = url.replace("vnd.youtube:", "");
                url = String.format("https://youtu.be/%s", videoId);
            }
            // Only an id of exactly 11 characters opens the YouTube screen; anything else, such as
            // a channel page, goes to the in-app browser.
            if (!TextUtils.isEmpty(videoId) && videoId.trim().length() == 11) {
                boolean isInterstitialLoaded = isInterstitialLoaded(requireActivity());
                Bundle b = new Bundle();
                b.putString("b_url", url);
                b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
                AppUtils.openYouTube(requireActivity(), b);
            }
            else {
                openInAppBrowser(url);
            }
            return true;
        }
        if (hostName.contains("instagram.com") || hostName.contains("twitter.com") || url.startsWith("whatsapp://") ||
                url.startsWith("mailto:")) {
            try {
                // With external apps enabled, the intent is pinned to the main app package and
                // falls back to the lite or business package when the first cannot handle it;
                // mailto: gets a SENDTO intent with no package.
                if (RemoteConfig.isOpenInExternalApp()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (hostName.contains("instagram.com")) {
                        intent.setPackage("com.instagram.android");
                        if (!AppUtils.canResolveIntent(intent, requireActivity())) {
                            intent.setPackage("com.instagram.lite");
                        }
                    }
                    else if (hostName.contains("twitter.com")) {
                        intent.setPackage("com.twitter.android");
                        if (!AppUtils.canResolveIntent(intent, requireActivity())) {
                            intent.setPackage("com.twitter.android.lite");
                        }
                    }
                    else if (url.startsWith("whatsapp://")) {
                        intent.setPackage("com.whatsapp");
                        if (!AppUtils.canResolveIntent(intent, requireActivity())) {
                            intent.setPackage("com.whatsapp.w4b");
                        }
                    }
                    else if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                else {
                    openInAppBrowser(url);
                }
            }
            catch (Exception e) {
                openInAppBrowser(url);
            }

            return true;
        }

        // unOverrideUrls check should be in first
        if (AppUtils.stringContainsItemFromList(url, getUnOverrideJson())) {
            // look the url up in the database and open it
            OpenUrl mOpenUrl = new OpenUrl(this, url);
            mOpenUrl.doInBackground();
            return true;
        }
        else if (AppUtils.stringContainsItemFromList(url, getOverrideJson())) {
            // overridden urls are not opened
            return true;
        }
        // look the url up in the database and open it
        OpenUrl mOpenUrl = new OpenUrl(this, url);
        mOpenUrl.doInBackground();
        return true;
    }

    /**
     * With an interstitial ready the URL is parked and the ad shown; the preference listener calls
     * this again when the ad closes, and by then the ad is no longer loaded, so the URL opens.
     */
    private void openInAppBrowser(String url) {
        if (BuildConfig.DEBUG) Timber.tag(TAG).d("openInAppBrowser() url = %s", url);
        if (isInterstitialLoaded(requireActivity())) {
            mPendingOpenInBrowserUrl = url;
            showInterstitialAd(requireActivity());
        }
        else {
            String downloadableUrlsJson = RemoteConfig.getWebViewDownloadableUrlsJson();
            // URLs matching the downloadable list always go to Custom Tabs, since the custom
            // WebView is used only for other URLs.
            if (RemoteConfig.isUseCustomWebView() && !AppUtils.stringContainsItemFromList(url, downloadableUrlsJson)) {
                // Tells the custom WebView an ad was just shown, if that check is enabled;
                // otherwise it reports whether one is ready. The just-shown flag is cleared so it
                // counts only once.
                boolean isInterstitialLoaded = (RemoteConfig.isCheckInterstitialJustShown() && mInterstitialAdJustShown);
                if (!isInterstitialLoaded)
                    isInterstitialLoaded = isInterstitialLoaded(requireActivity());
                mInterstitialAdJustShown = false;

                Bundle b = new Bundle();
                b.putInt("entry_id", mEntryId);
                b.putString("b_url", url);
                b.putString("stream_data", mStreamDataJson);
                b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
                AppUtils.customWebView(requireActivity(), b);
            }
            else
                AppUtils.chromeCustomTabs(requireActivity(), url);
            // Cleared only on this branch, so a parked URL survives until the ad close brings the
            // call back here.
            mPendingOpenInBrowserUrl = null;
        }
    }

    /**
     * Watches every resource the page loads; a YouTube get_video_info request means an embedded
     * player started a video, which is then opened in the YouTube screen instead.
     */
    private void onLoadResource(String url) {
        if (BuildConfig.DEBUG) Timber.tag(TAG).d("onLoadResource() url = %s", url);
        try {
            if (url.contains("youtube.com")) {
                boolean isInterstitialLoaded = isInterstitialLoaded(requireActivity());
                // The URL is decoded first so the query parameters can be found as plain text.
                String urlDecoded = URLDecoder.decode(url, "UTF-8");
                if (urlDecoded.contains("youtube.com/get_video_info")) {
                    // The id runs from just after "video_id=" to the next "&", or to the end if
                    // there is none; for "video_id=abc&el=x" it is "abc".
                    int j = urlDecoded.indexOf("video_id=") + "video_id=".length();
                    int k = urlDecoded.indexOf("&", j);
                    String videoId = k < 0 ? urlDecoded.substring(j) : urlDecoded.substring(j, k);
                    url = String.format("https://youtu.be/%s", videoId);
                    // reload the entry and open the video in YouTube
                    reloadEntryDetail();
                    Bundle b = new Bundle();
                    b.putString("b_url", url);
                    b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
                    AppUtils.openYouTube(requireActivity(), b);
                }
            }
        } catch (Exception e) {
            // On any failure the page is reloaded and the original resource URL goes to the in-app
            // browser.
            reloadEntryDetail();
            openInAppBrowser(url);
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /*
     * load related posts
     * */
    private static class LoadRelatedPost {
        private final WeakReference<EntryDetailFragment> mFragment;

        LoadRelatedPost(EntryDetailFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void doInBackground() {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded()) return;
                frag.mAppExecutors.diskIO().execute(() -> {
                    try {
                        List<EntryEntity> entryList = getEntryList();
                        if (frag.requireActivity().isDestroyed() || !frag.isAdded()) return;
                        frag.requireActivity().runOnUiThread(() -> onPostExecute(entryList));
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private void onPostExecute(final List<EntryEntity> entryList) {
            try {
                // An empty or missing result keeps the list as it was.
                if (entryList == null || entryList.isEmpty()) return;
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return;
                // The list is cleared before submitting so a reload replaces the entries rather
                // than adding to them.
                frag.mAdapter.clearList();
                frag.mAdapter.submitList(entryList);
                frag.mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private List<EntryEntity> getEntryList() {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return null;
                Context context = frag.requireActivity().getApplicationContext();
                DataRepository repo = ((MyApplication) context).getRepository();
                // Asks for up to 5 unread entries grouped by URL, passing the current article's
                // URL.
                List<EntryEntity> entries = repo.getDatabase().entryDao().getUnreadEntriesGroupByUrl(frag.mUrl, 5);
                // load old articles if the related articles is less than 2
                if (entries != null && entries.size() < 2) {
                    entries = repo.getDatabase().entryDao().getAllEntriesGroupByUrl(frag.mUrl, 5);
                }
                return entries;
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
            return null;
        }
    }

    /*
    * open related news or any other url in application
    * */
    private static class OpenUrl {
        private final WeakReference<EntryDetailFragment> mFragment;
        private final String mUrl;

        OpenUrl(EntryDetailFragment fragment, String url) {
            mFragment = new WeakReference<>(fragment);
            mUrl = url;
        }

        public void doInBackground() {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded()) return;
                // Do some background work
                frag.mAppExecutors.diskIO().execute(() -> {
                    try {
                        EntryEntity entry = getEntry();
                        if (frag.requireActivity().isDestroyed() || !frag.isAdded()) return;
                        frag.requireActivity().runOnUiThread(() -> onPostExecute(entry));
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private void onPostExecute(final EntryEntity entry) {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return;
                try {
                    // No stored entry, or a match on the article already shown, opens the link in
                    // the in-app browser so the same screen is not reopened.
                    if (entry == null || entry.url.equalsIgnoreCase(frag.mUrl)) {
                        frag.openInAppBrowser(mUrl);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("entry_id", entry.id);
                    bundle.putString("post_id", entry.postId);
                    bundle.putString("title", entry.title);
                    bundle.putString("thumb_url", entry.thumbUrl);
                    bundle.putString("b_url", entry.url);
                    // Same hand-off as a related entry tap: a single layout detail activity, the
                    // entry in i_bundle, the interstitial state read before the ad is shown, then
                    // the current activity finishes.
                    Intent intent = new Intent(frag.requireContext(), EntryDetailActivity.class);
                    intent.putExtra("i_bundle", bundle);
                    intent.putExtra("is_single_layout", true);
                    intent.putExtra("is_go_home", frag.mIsGoHome);
                    boolean isInterstitialLoaded = frag.isInterstitialLoaded(frag.requireActivity());
                    intent.putExtra("is_interstitial_loaded", isInterstitialLoaded);
                    frag.startActivity(intent);
                    frag.showInterstitialAd(frag.requireActivity());
                    frag.requireActivity().finish();
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                    // If starting the detail screen fails, the link opens in the in-app browser
                    // instead.
                    frag.openInAppBrowser(mUrl);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private EntryEntity getEntry() {
            try {
                EntryDetailFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded()) return null;
                Context context = frag.requireActivity().getApplicationContext();
                DataRepository repo = ((MyApplication) context).getRepository();
                // The lookup is by the exact URL the WebView reported.
                return repo.getEntryByUrl(mUrl);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
            return null;
        }
    }

}
