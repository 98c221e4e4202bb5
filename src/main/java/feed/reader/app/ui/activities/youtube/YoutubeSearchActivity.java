/*
 * Hosts the YouTube search screen: on first creation it places a search fragment in the content
 * frame, then loads an interstitial and a bottom banner from whichever network a remote-config
 * string names ("admob", "facebook" or "ironSource"). Loading, the readiness check and showing all
 * switch on that same interstitial string, so each network keeps its own ad object or SDK state. A
 * back press sets mIsFinish and tries to show an interstitial. If one is shown, the preference
 * listener registered in onResume waits for the "on_interstitial_ad_closed" key to change and then
 * finishes the activity after a short delay. onDestroy unregisters that listener and tears down
 * the ad objects.
 */
package feed.reader.app.ui.activities.youtube;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.AppLifecycleObserver;
import feed.reader.app.R;
import feed.reader.app.ui.activities.BaseActivity;
import feed.reader.app.ui.fragments.LegalDocsFragment;
import feed.reader.app.ui.fragments.youtube.YoutubeSearchFragment;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class YoutubeSearchActivity extends BaseActivity {
    /**
     * Set to true only by onBackPressed. The preference listener reads it to decide whether an
     * interstitial closing should end the activity.
     */
    public boolean mIsFinish = false;

    /**
     * Comes from the launching intent; when true, the next loadInterstitialAd call skips one load
     * and resets the flag.
     */
    private boolean mIsInterstitialLoaded;

    private IronSourceBannerLayout mIronSourceBannerLayoutBottom;

    private InterstitialAd mAdMobInterstitialAd;

    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    private com.facebook.ads.AdView mFacebookAdViewBannerBottom;

    private AdView mAdMobAdViewBannerBottom;


    @Override
    protected Class<?> getExtendingClass() {
        return YoutubeSearchActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and toolbar pick it up.
        AppUtils.setAppTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); // hide title
        }

        // On recreation the fragment manager restores the search fragment itself, and the flag
        // stays false, so a fresh interstitial is requested.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Bundle args = intent.getBundleExtra("i_bundle");
                // For example, an "i_bundle" extra holding is_interstitial_loaded=true makes this
                // true; a missing bundle or key leaves it false.
                mIsInterstitialLoaded = args != null && args.getBoolean("is_interstitial_loaded", false);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            YoutubeSearchFragment youtubeSearchFrag = new YoutubeSearchFragment();
            ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
            ft.replace(R.id.content_frame, youtubeSearchFrag);
            ft.commit();
        }

        // Runs on every creation, including recreation after a configuration change.
        loadInterstitialAd();
        loadBannerAdBottom();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.menu_search_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search_view);
        if (searchMenuItem != null) {
            AppUtils.tintMenuItemIcon(this, searchMenuItem);
        }

        MenuItem youtubeTermMenuItem = menu.findItem(R.id.menu_youtube_terms);
        if (youtubeTermMenuItem != null) {
            youtubeTermMenuItem.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The terms item opens the legal documents as a dialog fragment, created with false as its
        // argument; returning true consumes the click.
        if (item.getItemId() == R.id.menu_youtube_terms) {
            LegalDocsFragment legalDocsFragment = LegalDocsFragment.newInstance(false);
            FragmentManager fm = getSupportFragmentManager();
            legalDocsFragment.show(fm, "legalDocsFragment");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mIsFinish is not set here, so closing this ad leaves the activity open unless back was
        // already pressed.
        if (AppLifecycleObserver.isAppOnForeground && RemoteConfig.isShowInterstitialAdOnRestart()) {
            showInterstitialAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here but unregistered only in onDestroy, so the listener still hears the
        // close event while a full-screen ad has this activity paused.
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);

        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.resume();
        }

        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        // The AdMob banner is paused before super.onPause and resumed after super.onResume,
        // matching the order the lifecycle runs in.
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.pause();
        }

        super.onPause();

        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The listener goes first so that no delayed finish is scheduled while the ads are being
        // torn down.
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        destroyInterstitialAd();
        destroyBannerBottom();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // mark the activity to finish once a shown interstitial ad is closed
        mIsFinish = true;
        // Short-circuit: when the config disables it, no show is attempted. When an ad is shown,
        // the activity stays open and finishing waits for the close event.
        if (RemoteConfig.isShowInterstitialAdOnBackPressed() && showInterstitialAd()) {
            return;
        }

        // Reached when no ad was shown; the normal back handling runs and then the exit
        // transition.
        super.onBackPressed();
        AppUtils.onActivityEnterExit(this);
    }

    private boolean isFinish() {
        return mIsFinish;
    }

    // Finishes the activity shortly after the interstitial ad shown on back press is closed
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (s, key) -> {
        // A list with one key; the contains test and the equals test below check the same string.
        String[] keys = {"on_interstitial_ad_closed"};
        List<String> keyList = Arrays.asList(keys);
        if (keyList.contains(key)) {
            if ("on_interstitial_ad_closed".equals(key)) {
                if (isFinish()) {
                    // The finish is posted 50 ms later on the main looper. The state is checked
                    // again at run time because the activity may have been destroyed or started
                    // finishing in between.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(() -> {
                        if (!isDestroyed() && !isFinishing()) {
                            finish();
                        }
                    }, TimeUnit.MILLISECONDS.toMillis(50));
                }
            }
        }
    };

    /**
     * Reports readiness for the configured network: for AdMob a held ad object, for Facebook a
     * loaded ad, and for ironSource the SDK's ready state. An unrecognised type string yields
     * false.
     */
    public boolean isInterstitialAdLoaded() {
        boolean isLoaded = false;
        String interstitialAdType = RemoteConfig.getDefaultInterstitialAdsYouTubeSearch();
        switch (interstitialAdType) {
            case "admob":
                if (mAdMobInterstitialAd == null) {
                    isLoaded = false;
                } else {
                    isLoaded = true;
                }
                break;
            case "facebook":

                if (mFacebookInterstitialAd == null || !mFacebookInterstitialAd.isAdLoaded()) {
                    isLoaded = false;
                } else {
                    isLoaded = true;
                }

                break;
            case "ironSource":
                isLoaded = IronSource.isInterstitialReady();
                break;
        }
        return isLoaded;
    }

    private void loadInterstitialAd() {
        // Subscribers get no interstitial, and the one-shot skip flag is cleared so it cannot
        // carry over.
        if (PrefUtils.hasSubscription(this)) {
            mIsInterstitialLoaded = false;
            return;
        }

        // One-shot skip: the launcher said an ad is already loaded, so this pass makes no request
        // and the next call loads normally.
        if (mIsInterstitialLoaded) {
            mIsInterstitialLoaded = false;
            return;
        }

        String interstitialAdType = RemoteConfig.getDefaultInterstitialAdsYouTubeSearch();

        switch (interstitialAdType) {
            case "admob":

                String adUnitId = AdUtils.getAdMobInterstitialAdUnit(RemoteConfig.getAdMobInterstitialIdYoutube());
                AdRequest adRequest = new AdRequest.Builder().build();
                // The load is asynchronous; until onAdLoaded runs, mAdMobInterstitialAd stays null
                // and showInterstitialAd shows nothing for AdMob.
                InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mAdMobInterstitialAd = interstitialAd;

                        AdUtils.onAdMobInterstitialAdLoaded(YoutubeSearchActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mAdMobInterstitialAd = null;

                        AdUtils.onAdMobInterstitialAdFailedToLoad(YoutubeSearchActivity.this, loadAdError);
                    }
                });

                break;
            case "facebook":

                // Any previous Facebook ad is destroyed before a new instance replaces the field.
                if (mFacebookInterstitialAd != null) {
                    mFacebookInterstitialAd.destroy();
                    mFacebookInterstitialAd = null;
                }

                mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, RemoteConfig.getFacebookInterstitialIdYouTube());

                AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);

                break;
            case "ironSource":
                AdUtils.loadIronSourceInterstitialAd(this);
                break;
        }
    }

    /**
     * Returns true once a show call has been made for the configured network. For AdMob and
     * ironSource this is set right after the call; for Facebook it is show()'s own result.
     * onBackPressed relies on this value to decide whether to defer finishing.
     */
    public boolean showInterstitialAd() {
        boolean isAdShowed = false;
        String interstitialAdType = RemoteConfig.getDefaultInterstitialAdsYouTubeSearch();
        switch (interstitialAdType) {
            case "admob":

                if (mAdMobInterstitialAd != null) {
                    mAdMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The reference is dropped as soon as the ad appears, so it cannot be
                            // shown twice and isInterstitialAdLoaded reports false afterwards.
                            // Nothing here loads a replacement.
                            mAdMobInterstitialAd = null;

                            AdUtils.onAdMobInterstitialAdShowed(YoutubeSearchActivity.this);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdUtils.onAdMobInterstitialAdDismissed(YoutubeSearchActivity.this);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            AdUtils.onAdMobInterstitialAdFailedToShow(YoutubeSearchActivity.this, adError);
                        }
                    });
                    mAdMobInterstitialAd.show(this);

                    isAdShowed = true;
                }

                break;
            case "facebook":

                if (mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded()) {
                    isAdShowed = mFacebookInterstitialAd.show();
                }

                break;
            case "ironSource":
                if (IronSource.isInterstitialReady()) {
                    String placementName = RemoteConfig.getIronSourceInterstitialIdYouTube();
                    // An empty placement name falls back to the SDK's default placement.
                    if (!TextUtils.isEmpty(placementName)) {
                        IronSource.showInterstitial(placementName);
                    } else {
                        IronSource.showInterstitial();
                    }
                    isAdShowed = true;
                }
                break;
        }

        return isAdShowed;
    }

    /**
     * Only the Facebook interstitial has a destroy step here, and its field is nulled afterwards.
     */
    private void destroyInterstitialAd() {
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }

    /**
     * Subscribers get no banner, so all banner fields stay null and destroyBannerBottom skips
     * them.
     */
    private void loadBannerAdBottom() {
        if (PrefUtils.hasSubscription(this)) {
            return;
        }

        String bannerAdType = RemoteConfig.getDefaultBannerAdsYoutubeSearch();
        switch (bannerAdType) {
            case "admob":

                // The AdView is created in code; the final true argument is passed the same way by
                // all three loaders.
                mAdMobAdViewBannerBottom = new AdView(this);
                String admobBannerAdId = RemoteConfig.getAdMobBannerIdYoutubeSearch();
                AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerBottom, admobBannerAdId, true);

                break;
            case "facebook":

                String fbBannerAdId = RemoteConfig.getFacebookBannerIdYoutubeSearch();
                // Tablets get the 90-high Facebook banner; other devices get the 50-high one.
                AdSize adSize = AppUtils.isTablet(this) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;

                mFacebookAdViewBannerBottom = new com.facebook.ads.AdView(this, fbBannerAdId, adSize);
                AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerBottom, true);

                break;
            case "ironSource":

                String ironSourceBannerAdId = RemoteConfig.getIronSourceBannerIdYoutubeSearch();
                // Tablets use the LARGE ironSource banner size; other devices use BANNER.
                ISBannerSize bannerSize = AppUtils.isTablet(this) ? ISBannerSize.LARGE : ISBannerSize.BANNER;

                mIronSourceBannerLayoutBottom = IronSource.createBanner(this, bannerSize);
                AdUtils.loadIronSourceBannerAd(this, mIronSourceBannerLayoutBottom, ironSourceBannerAdId, true);

                break;
        }
    }

    /**
     * Each banner type present is destroyed; only the Facebook field is nulled afterwards.
     */
    private void destroyBannerBottom() {
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.destroy();
        }

        if (mFacebookAdViewBannerBottom != null) {
            mFacebookAdViewBannerBottom.destroy();
            mFacebookAdViewBannerBottom = null;
        }

        if (mIronSourceBannerLayoutBottom != null) {
            IronSource.destroyBanner(mIronSourceBannerLayoutBottom);
        }

        // Empties the bottom banner container so that no ad view stays attached to the layout.
        RelativeLayout bannerLayout = findViewById(R.id.bannerLayoutBottom);
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
        }
    }
}
