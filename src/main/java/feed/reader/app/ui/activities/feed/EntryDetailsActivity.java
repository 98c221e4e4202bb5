/*
 * Hosts a pager of feed entry detail pages, with the action bar showing the category or feed title
 * and a "page/count" subtitle. onCreate reads the launch bundle, picks the title and adds the
 * pager fragment, then loads a top banner and an interstitial ad from whichever network
 * RemoteConfig names. The public methods setCurrentEntry and onPageSelected replace the shared
 * entry bundle and the subtitle as pages change, and onClickButton builds share data from that
 * bundle. On back press an interstitial may be shown first; the activity then finishes later, when
 * the preference listener sees the "on_interstitial_ad_closed" key and mIsFinish is set.
 */
package feed.reader.app.ui.activities.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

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
import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.ui.activities.BaseDetailActivity;
import feed.reader.app.ui.enums.CustomSocial;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.fragments.feed.EntryDetailFragment;
import feed.reader.app.ui.fragments.feed.EntryDetailViewPagerFrag;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EntryDetailsActivity extends BaseDetailActivity {

    /**
     * Tag under which the pager fragment is added, so getCurrentEntryDetailFragmentPage can find
     * it again through the fragment manager.
     */
    private static final String FRAG_VIEWPAGER = "viewpager";

    /**
     * setCurrentEntry uses its disk IO executor to look up entries off the main thread.
     */
    private AppExecutors mAppExecutors;
    /**
     * Holds the category or feed context plus the fields of the current entry. It is volatile
     * because setCurrentEntry swaps it from a background thread while onClickButton and
     * onSaveInstanceState read it on the main thread. It stays null when the intent has no
     * "i_bundle" extra.
     */
    private volatile Bundle mBundle;
    private String mTitle;
    private String mSubTitle;
    /**
     * Set once back handling reaches the activity, so that closing an interstitial afterwards
     * finishes the activity.
     */
    private boolean mIsFinish = false;
    /**
     * Comes from the launching intent; when true, loadInterstitialAd skips one load and clears the
     * flag.
     */
    private boolean mIsInterstitialLoaded;

    /**
     * Only the banner of the configured network is created by loadBannerAdTop; the other two
     * fields stay null.
     */
    private AdView mAdMobAdViewBannerTop;
    private com.facebook.ads.AdView mFacebookAdViewBannerTop;
    private IronSourceBannerLayout mIronSourceBannerLayoutTop;

    /**
     * Set when an AdMob load succeeds and cleared on failure or once shown, so non-null means an
     * ad is ready to show.
     */
    private InterstitialAd mAdMobInterstitialAd;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);

        mAppExecutors = new AppExecutors();
        // Tablets may rotate with any sensor orientation; phones keep the orientation the manifest
        // declares.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // On a fresh start the extras are read and the pager is added. On recreation the fragment
        // manager restores the pager fragment by itself, so only the fields are restored here.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                mBundle = intent.getBundleExtra("i_bundle");
                // This flag is not saved in onSaveInstanceState, so after recreation it is false
                // and an interstitial load is attempted.
                mIsInterstitialLoaded = intent.getBooleanExtra("is_interstitial_loaded", false);
                if (mBundle != null) {
                    // Title precedence is cat_title, then feed_title, then the generic "all"
                    // string. For example, cat_title "" and feed_title "Tech" give "Tech".
                    mTitle = getString(R.string.title_all);
                    if (!TextUtils.isEmpty(mBundle.getString("cat_title"))) {
                        mTitle = mBundle.getString("cat_title");
                    } else if (!TextUtils.isEmpty(mBundle.getString("feed_title"))) {
                        mTitle = mBundle.getString("feed_title");
                    }
                }
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
            // replace keeps a single pager fragment in the container and tags it FRAG_VIEWPAGER
            // for later lookup.
            ft.replace(R.id.entry_detail_viewpager_fragment, new EntryDetailViewPagerFrag(), FRAG_VIEWPAGER);
            ft.commit();
        } else {
            mBundle = savedInstanceState.getBundle("key_bundle");
            mTitle = savedInstanceState.getString("entry_detail_title");
            mSubTitle = savedInstanceState.getString("entry_detail_sub_title");
        }
        // On a fresh start the subtitle is still null, so only the title is set; after recreation
        // the saved "page/count" subtitle is shown again.
        setActionBarTitles(mTitle, mSubTitle);


        //######################################################//
        //#######################  ADS  ########################//
        //######################################################//
        loadBannerAdTop();
        loadInterstitialAd();
    }

    @Override
    protected Class<?> getExtendingClass() {
        return EntryDetailsActivity.class;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_entry_details;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("key_bundle", mBundle);
        outState.putString("entry_detail_title", mTitle);
        outState.putString("entry_detail_sub_title", mSubTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for these three request codes trigger a global refresh; any other request code
        // is ignored.
        if (requestCode == 1000 ||
                requestCode == 1500 ||
                requestCode == 303) {
            PrefUtils.globalRefresh(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ironSource banner is destroyed in onPause, so it is rebuilt after a delay when the
        // activity comes back.
        loadIronSourceBannerAdTop();
        // An interstitial on restart needs both the foreground flag from the lifecycle observer
        // and the remote switch.
        if (AppLifecycleObserver.isAppOnForeground && RemoteConfig.isShowInterstitialAdOnRestart()) {
            showInterstitialAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume but removed only in onDestroy, so preference changes are
        // still handled while the activity is paused.
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);
        //AdMob
        if (mAdMobAdViewBannerTop != null) mAdMobAdViewBannerTop.resume();
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        // Only an ironSource banner is torn down on pause; AdMob banners are just paused and
        // Facebook banners are left as they are.
        if (mAdMobAdViewBannerTop != null) mAdMobAdViewBannerTop.pause();
        destroyIronSourceBannerTop();
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        destroyBannerTop();
        destroyInterstitialAd();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The visible page gets the first chance to consume the back press; when it returns true,
        // nothing else happens.
        EntryDetailFragment edFrag = getCurrentEntryDetailFragmentPage();
        if (edFrag != null && edFrag.onBackPressed()) {
            return;
        }
        // Marked before the interstitial is shown, so that the ad-closed preference change knows
        // to finish the activity.
        mIsFinish = true;
        // When an ad is shown, closing is deferred until the ad-closed preference change arrives;
        // otherwise the activity closes now with its exit animation.
        if (RemoteConfig.isShowInterstitialAdOnBackPressed() && showInterstitialAd()) {
            return;
        }
        super.onBackPressed();
        AppUtils.onActivityEnterExit(this);
    }

    /**
     * Reacts only to the ad-hiding flag and to the interstitial-closed signal; every other key is
     * ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            (sharedPreferences, key) -> {
                final String[] keys = {
                        "is_temporary_hide_ad",
                        "on_interstitial_ad_closed"
                };
                // Filters out unrelated keys. A null key also fails contains() and returns here,
                // so the string switch below never receives null.
                if (!Arrays.asList(keys).contains(key)) {
                    return;
                }
                switch (key) {
                    case "is_temporary_hide_ad":
                        // Hiding ads destroys the banner at once. Unhiding reloads it after the
                        // remote delay, and the flag and activity state are checked again when the
                        // delayed task runs, because either may have changed in the meantime.
                        if (PrefUtils.isTemporaryHideAd(this)) {
                            destroyBannerTop();
                        } else {
                            final long millis = RemoteConfig.getOnShowBannerDelayMillis();
                            // toMillis on a value already in milliseconds returns it unchanged, so
                            // a remote value of 1500 waits 1500 ms.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> {
                                        if (!isDestroyed() && !isFinishing() && !PrefUtils.isTemporaryHideAd(this)) {
                                            loadBannerAdTop();
                                        }
                                    },
                                    TimeUnit.MILLISECONDS.toMillis(millis)
                            );
                        }
                        break;

                    case "on_interstitial_ad_closed":
                        // Closing an interstitial finishes the activity only when back navigation
                        // started it; the 50 ms post lets the ad close first, and the activity is
                        // rechecked before finish().
                        if (isFinish()) {
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> {
                                        if (!isDestroyed() && !isFinishing()) {
                                            finish();
                                        }
                                    },
                                    TimeUnit.MILLISECONDS.toMillis(50)
                            );
                        }
                        break;
                }
            };

    private boolean isFinish() {
        return mIsFinish;
    }

    //######################################################//
    //#######################  ADS  ########################//
    //######################################################//

    public boolean isInterstitialAdLoaded() {
        // The remote network name picks which readiness check applies; any other name reports
        // false.
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                return mAdMobInterstitialAd != null;
            case "facebook":
                return mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded();
            case "ironSource":
                return IronSource.isInterstitialReady();
        }
        return false;
    }

    private void loadInterstitialAd() {
        // Subscribers never load interstitials. When the caller reports an ad already loaded, this
        // load is skipped once and the flag is reset, so a later call will load.
        if (PrefUtils.hasSubscription(this) || mIsInterstitialLoaded) {
            mIsInterstitialLoaded = false;
            return;
        }
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                final String adMobInterstitialId =
                        AdUtils.getAdMobInterstitialAdUnit(RemoteConfig.getAdMobInterstitialIdEntryDetail());
                final AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, adMobInterstitialId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                mAdMobInterstitialAd = interstitialAd;
                                AdUtils.onAdMobInterstitialAdLoaded(EntryDetailsActivity.this);
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                mAdMobInterstitialAd = null;
                                AdUtils.onAdMobInterstitialAdFailedToLoad(EntryDetailsActivity.this, loadAdError);
                            }
                        });
                break;

            case "facebook":
                // A previous Facebook interstitial is destroyed before it is replaced, so two
                // instances are never held.
                if (mFacebookInterstitialAd != null) {
                    mFacebookInterstitialAd.destroy();
                    mFacebookInterstitialAd = null;
                }
                mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(
                        this, RemoteConfig.getFacebookInterstitialIdEntryDetail());
                AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);
                break;

            case "ironSource":
                AdUtils.loadIronSourceInterstitialAd(this);
                break;
        }
    }

    /**
     * Returns true when a show was requested, or for Facebook the result of show(); onBackPressed
     * uses true to hold off closing the activity.
     */
    public boolean showInterstitialAd() {
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                if (mAdMobInterstitialAd != null) {
                    // The callback must be attached before show() so that the shown, dismissed and
                    // failed events reach AdUtils.
                    mAdMobInterstitialAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    mAdMobInterstitialAd = null;
                                    AdUtils.onAdMobInterstitialAdShowed(EntryDetailsActivity.this);
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    AdUtils.onAdMobInterstitialAdDismissed(EntryDetailsActivity.this);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    AdUtils.onAdMobInterstitialAdFailedToShow(EntryDetailsActivity.this, adError);
                                }
                            });
                    mAdMobInterstitialAd.show(this);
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
                    final String placementName = RemoteConfig.getIronSourceInterstitialIdEntryDetail();
                    // An empty placement name falls back to the default ironSource placement.
                    if (!TextUtils.isEmpty(placementName)) {
                        IronSource.showInterstitial(placementName);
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
     * Only the Facebook interstitial is destroyed explicitly; the AdMob reference is left as it
     * is.
     */
    private void destroyInterstitialAd() {
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }

    /**
     * Creates a new banner view for the configured network on each call, unless the user has a
     * subscription; loading and placement are left to AdUtils.
     */
    private void loadBannerAdTop() {
        if (PrefUtils.hasSubscription(this)) {
            return;
        }
        switch (RemoteConfig.getDefaultBannerAdsEntryDetailTop()) {
            case "admob":
                mAdMobAdViewBannerTop = new AdView(this);
                final String adMobId = RemoteConfig.getAdMobBannerIdEntryDetailTop();
                AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerTop, adMobId, false);
                break;

            case "facebook":
                final String fbId = RemoteConfig.getFacebookBannerIdEntryDetailTop();
                // Tablets get the 90 dp tall Facebook banner, phones the 50 dp one.
                AdSize fbSizeBanner =
                        AppUtils.isTablet(this) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                mFacebookAdViewBannerTop = new com.facebook.ads.AdView(this, fbId, fbSizeBanner);
                AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerTop, false);
                break;

            case "ironSource":
                final String placementName = RemoteConfig.getIronSourceBannerIdEntryDetail();
                ISBannerSize bannerSize =
                        AppUtils.isTablet(this) ? ISBannerSize.LARGE : ISBannerSize.BANNER;
                mIronSourceBannerLayoutTop = IronSource.createBanner(this, bannerSize);
                AdUtils.loadIronSourceBannerAd(this,
                        mIronSourceBannerLayoutTop,
                        placementName,
                        false);
                break;
        }
    }

    /**
     * Handler() binds to the calling thread's looper, which is the main thread when called from
     * onRestart. The network is checked again when the task runs, so a remote switch away from
     * ironSource skips the reload.
     */
    private void loadIronSourceBannerAdTop() {
        final long millis = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler().postDelayed(
                () -> {
                    if (!isDestroyed() && !isFinishing() &&
                            "ironSource".equals(RemoteConfig.getDefaultBannerAdsEntryDetailTop())) {
                        loadBannerAdTop();
                    }
                },
                TimeUnit.MILLISECONDS.toMillis(millis)
        );
    }

    public void destroyIronSourceBannerTop() {
        // Used on pause so that only an ironSource banner is torn down, leaving AdMob and Facebook
        // banners in place.
        if ("ironSource".equals(RemoteConfig.getDefaultBannerAdsEntryDetailTop())) {
            destroyBannerTop();
        }
    }

    /**
     * Destroys whichever banner views exist and empties the banner container, so a later
     * loadBannerAdTop starts from an empty layout.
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
        RelativeLayout layoutBanner = findViewById(R.id.bannerLayoutTop);
        if (layoutBanner != null) {
            layoutBanner.removeAllViews();
        }
    }

    //######################################################//
    //#######################  ADS  ########################//
    //######################################################//

    public void onClickButton(View view) {

        // Reads mBundle as last set by setCurrentEntry, so it shares the entry of the most
        // recently selected page once that background update has finished. b_url is passed for
        // both URL arguments.
        Bundle shareBundle = AppUtils.createShareBundle(mBundle.getString("post_id", null),
                mBundle.getString("title"),
                mBundle.getString("b_url"), mBundle.getString("thumb_url"),
                mBundle.getString("b_url"),
                getString(R.string.scheme_my_app));

        CustomSocial customSocial;
        ShareDialogFragment fragment;
        // valueOf(X.name()) yields X itself. The four fixed networks go straight to initShare,
        // while the "more" button opens the full share dialog.
        if (view.getId() == R.id.share_whatsapp) {
            customSocial = CustomSocial.valueOf(CustomSocial.WHATSAPP.name());
            fragment = new ShareDialogFragment();
            fragment.initShare(this, shareBundle, customSocial);
        } else if (view.getId() == R.id.share_facebook) {
            customSocial = CustomSocial.valueOf(CustomSocial.FACEBOOK.name());
            fragment = new ShareDialogFragment();
            fragment.initShare(this, shareBundle, customSocial);
        } else if (view.getId() == R.id.share_telegram) {
            customSocial = CustomSocial.valueOf(CustomSocial.TELEGRAM.name());
            fragment = new ShareDialogFragment();
            fragment.initShare(this, shareBundle, customSocial);
        } else if (view.getId() == R.id.share_twitter) {
            customSocial = CustomSocial.valueOf(CustomSocial.TWITTER.name());
            fragment = new ShareDialogFragment();
            fragment.initShare(this, shareBundle, customSocial);
        } else if (view.getId() == R.id.social_more) {
            fragment = ShareDialogFragment.newInstance(shareBundle);
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }


    /**
     * Looks up the entry on the disk IO thread and builds a fresh bundle that copies the category
     * and feed keys plus the entry's fields. It then swaps the whole reference, so readers never
     * see a half-filled bundle. A missing entry or a null mBundle leaves the bundle unchanged, and
     * exceptions are only printed in debug builds.
     */
    public void setCurrentEntry(int entryId) {
        if (mAppExecutors != null) {
            mAppExecutors.diskIO().execute(() -> {
                try {
                    Context context = getApplicationContext();
                    DataRepository repository = ((MyApplication) context).getRepository();
                    EntryEntity entry = repository.getEntryById(entryId);
                    if (entry != null && mBundle != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_category", mBundle.getBoolean("is_category"));
                        bundle.putInt("cat_id", mBundle.getInt("cat_id"));
                        // Missing titles are stored as "" so later TextUtils.isEmpty checks treat
                        // them as absent.
                        bundle.putString("cat_title", mBundle.getString("cat_title", ""));
                        bundle.putInt("feed_id", mBundle.getInt("feed_id"));
                        bundle.putString("feed_title", mBundle.getString("feed_title", ""));

                        bundle.putInt("entry_id", entry.id);
                        bundle.putString("post_id", entry.postId);
                        bundle.putString("title", entry.title);
                        bundle.putString("thumb_url", entry.thumbUrl);
                        bundle.putString("b_url", entry.url);
                        mBundle = bundle;
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * position is zero-based. For example, position 2 of 10 gives "3/10", or "10/3" in
     * right-to-left layouts so it reads correctly there. Negative positions and empty lists leave
     * the subtitle unchanged.
     */
    public void onPageSelected(int position, int itemsCount) {
        if (mActionBar != null && position + 1 > 0 && itemsCount > 0) {
            try {
                if (AppUtils.isLayoutDirectionRTL(this)) {
                    mSubTitle = String.format(Locale.getDefault(),
                            "%d%s%d", itemsCount, "/", position + 1);
                } else {
                    mSubTitle = String.format(Locale.getDefault(),
                            "%d%s%d", position + 1, "/", itemsCount);
                }
            } catch (Exception e) {
                // Fall back to the US locale in left-to-right order
                mSubTitle = String.format(Locale.US,
                        "%d%s%d", position + 1, "/", itemsCount);
            }
            // The subtitle is kept in mSubTitle as well, so onSaveInstanceState can restore it
            // after rotation.
            mActionBar.setSubtitle(mSubTitle);
        }
    }

    /**
     * Empty or null values are skipped, leaving whatever the action bar already shows.
     */
    public void setActionBarTitles(String title, String subTitle) {
        if (mActionBar != null) {
            if (!TextUtils.isEmpty(title)) {
                mActionBar.setTitle(title);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                mActionBar.setSubtitle(subTitle);
            }
        }
    }

    /**
     * Finds the visible page fragment through the pager fragment's child manager; any failure,
     * including a wrong cast, returns null.
     */
    private EntryDetailFragment getCurrentEntryDetailFragmentPage() {
        try {
            ViewPager2 viewPager2 = findViewById(R.id.viewPager2);
            if (viewPager2 != null && viewPager2.getAdapter() != null) {
                int index = viewPager2.getCurrentItem();
                long itemId = viewPager2.getAdapter().getItemId(index);
                // ViewPager2 tags its page fragments as "f" + item id
                String tag = "f" + itemId;
                EntryDetailViewPagerFrag edVpFrag = (EntryDetailViewPagerFrag) getSupportFragmentManager()
                        .findFragmentByTag(FRAG_VIEWPAGER);
                if (edVpFrag != null) {
                    // Returns null when no page fragment with that tag exists yet, such as before
                    // the first page is attached.
                    return (EntryDetailFragment) edVpFrag.getChildFragmentManager().findFragmentByTag(tag);
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
