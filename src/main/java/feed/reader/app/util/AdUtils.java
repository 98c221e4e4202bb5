/*
 * Turns each network's ad events into view changes and PrefUtils signals. AdMob and Facebook
 * banners are placed into a container only after they load, so a failed load leaves the screen
 * unchanged. ironSource banners are placed first and then loaded. Interstitial and native events
 * from AdMob and Facebook map to the same PrefUtils signals, so a screen reacts to either network
 * the same way. The show helper is the single point where ad views enter a container, and it
 * replaces whatever the container held before.
 */
package feed.reader.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;

import timber.log.Timber;

/**
 * Loads the ads of the three networks into the screens' ad containers and reports interstitial
 * and native ad events through the PrefUtils signals the screens listen to. A banner is put into
 * its container only once it has loaded; with no fill the screen stays as it is without ads.
 */
public class AdUtils {

    /**
     * Google's published test unit for interstitials, used in debug builds.
     */
    private static final String ADMOB_TEST_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";

    private AdUtils() {
    }

    /**
     * Debug builds always get the test unit whatever id is passed in; release builds get the given
     * id unchanged.
     */
    public static String getAdMobInterstitialAdUnit(String adUnitId) {
        return BuildConfig.DEBUG ? ADMOB_TEST_INTERSTITIAL_UNIT : adUnitId;
    }

    private static ViewGroup bannerContainer(Activity activity, boolean isBottom) {
        // The view is null when the activity's layout lacks that container, and show then does
        // nothing.
        return activity.findViewById(isBottom ? R.id.bannerLayoutBottom : R.id.bannerLayoutTop);
    }

    /**
     * Shows the ad view in the container, in place of what was there.
     */
    private static void show(ViewGroup container, View ad) {
        // A missing container drops the ad silently; the load itself has already happened.
        if (container == null) return;
        // A view can have only one parent, and addView throws if it is still attached, so a
        // re-shown ad is first detached from its old container.
        if (ad.getParent() instanceof ViewGroup) ((ViewGroup) ad.getParent()).removeView(ad);
        // Clears the container, so a newer ad replaces an older one instead of stacking below it.
        container.removeAllViews();
        container.addView(ad);
        container.setVisibility(View.VISIBLE);
    }

    //region AdMob
    private static void loadAdMobBanner(final ViewGroup container, final AdView adView, String adUnitId, AdSize adSize) {
        // Google Mobile Ads allows an AdView's unit id and size to be set only once, so each
        // AdView should pass through here a single time.
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                show(container, adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load is only logged in debug builds; the container is left as it was.
                if (BuildConfig.DEBUG) Timber.d("AdMob banner: %s", loadAdError);
            }
        });
        // The request carries no extras: a plain default request.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void loadAdMobBannerAd(Activity activity, AdView adView, String adUnitId, boolean isBottom) {
        // AdSize.BANNER is the standard 320x50 dp banner, placed in the top or bottom container.
        loadAdMobBanner(bannerContainer(activity, isBottom), adView, adUnitId, AdSize.BANNER);
    }

    public static void loadAdMobBannerAdFullscreen(Activity activity, AdView adView, String adUnitId) {
        loadAdMobBanner(activity.findViewById(R.id.bannerLayoutFullscreen), adView, adUnitId, AdSize.BANNER);
    }

    public static void loadAdMobRectangleBannerAd(Context context, View fragmentView, AdView adView, String adUnitId) {
        // The 300x250 medium rectangle goes into a placeholder inside the fragment's own view, not
        // the activity's.
        loadAdMobBanner(fragmentView.findViewById(R.id.bannerRectPlaceholder), adView, adUnitId, AdSize.MEDIUM_RECTANGLE);
    }

    /**
     * These callbacks neither load nor show an interstitial; they only set the PrefUtils signal
     * for each event.
     */
    public static void onAdMobInterstitialAdLoaded(Activity activity) {
        PrefUtils.setOnInterstitialAdLoaded(activity);
    }

    public static void onAdMobInterstitialAdFailedToLoad(Activity activity, LoadAdError loadAdError) {
        if (BuildConfig.DEBUG) Timber.d("AdMob interstitial: %s", loadAdError);
        // A load failure and a show failure (below) set the same failed signal, so listeners
        // cannot tell them apart.
        PrefUtils.setOnInterstitialAdFailed(activity);
    }

    public static void onAdMobInterstitialAdShowed(Activity activity) {
        PrefUtils.setOnInterstitialAdOpened(activity);
    }

    public static void onAdMobInterstitialAdDismissed(Activity activity) {
        PrefUtils.setOnInterstitialAdClosed(activity);
    }

    public static void onAdMobInterstitialAdFailedToShow(Activity activity, AdError adError) {
        if (BuildConfig.DEBUG) Timber.d("AdMob interstitial: %s", adError);
        PrefUtils.setOnInterstitialAdFailed(activity);
    }

    public static void loadAdMobNativeAd(final Activity activity, AdLoader.Builder builder) {
        // Only failure is hooked here; the loaded signal is set by onAdMobNativeAdLoaded when it
        // is called with the ad.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                PrefUtils.setOnNativeAdFailed(activity);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loaded native ad in the fragment's native ad placeholder.
     */
    public static void onAdMobNativeAdLoaded(Activity activity, View fragmentView, NativeAd nativeAd) {
        ViewGroup placeholder = fragmentView.findViewById(R.id.nativeAdPlaceholder);
        // Inflating against the placeholder gives the view its layout params; attach is false
        // because show adds it.
        NativeAdView adView = (NativeAdView) LayoutInflater.from(activity)
                .inflate(R.layout.native_ad_admob, placeholder, false);
        populateAdMobNativeAdView(nativeAd, adView);
        // If the placeholder is missing, nothing is shown, but the loaded signal below is still
        // set.
        show(placeholder, adView);
        PrefUtils.setOnNativeAdLoaded(activity);
    }

    public static void populateAdMobNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Only the ad is bound to the view; no headline, media or other asset views are assigned
        // here.
        adView.setNativeAd(nativeAd);
    }
    //endregion

    //region Facebook Audience Network
    private static void loadFacebookBanner(final ViewGroup container, final com.facebook.ads.AdView adView) {
        // The listener is part of the load config, so it has to be attached before loadAd rather
        // than afterwards.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                if (BuildConfig.DEBUG) Timber.d("Facebook banner: %s", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // As with AdMob, the banner enters its container only once it has fill.
                show(container, adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        }).build());
    }

    public static void loadFacebookBannerAd(Activity activity, com.facebook.ads.AdView adView, boolean isBottom) {
        loadFacebookBanner(bannerContainer(activity, isBottom), adView);
    }

    public static void loadFacebookBannerAdFullscreen(Activity activity, com.facebook.ads.AdView adView) {
        loadFacebookBanner(activity.findViewById(R.id.bannerLayoutFullscreen), adView);
    }

    public static void loadFacebookRectangleBannerAd(Context context, View fragmentView, com.facebook.ads.AdView adView) {
        loadFacebookBanner(fragmentView.findViewById(R.id.bannerRectPlaceholder), adView);
    }

    public static void loadFacebookInterstitialAd(final Activity activity, com.facebook.ads.InterstitialAd interstitialAd) {
        // Each interstitial event is mapped to the same PrefUtils signal that the matching AdMob
        // callback sets.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                PrefUtils.setOnInterstitialAdOpened(activity);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                PrefUtils.setOnInterstitialAdClosed(activity);
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Any Facebook interstitial error, at load or at show, becomes the failed signal.
                PrefUtils.setOnInterstitialAdFailed(activity);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                PrefUtils.setOnInterstitialAdLoaded(activity);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        }).build());
    }

    /**
     * Shows the native ad's headline in the fragment's native ad placeholder once it has loaded.
     */
    public static void loadFacebookNativeAd(final Activity activity, final View fragmentView,
                                            final com.facebook.ads.NativeAd nativeAd) {
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                PrefUtils.setOnNativeAdFailed(activity);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A new TextView holding only the headline is built on every load; no other native
                // assets are rendered.
                TextView headline = new TextView(activity);
                headline.setText(nativeAd.getAdHeadline());
                show(fragmentView.findViewById(R.id.nativeAdPlaceholder), headline);
                // Registering the headline makes taps on it count as ad clicks; a null MediaView
                // means no media is bound.
                nativeAd.registerViewForInteraction(headline, (com.facebook.ads.MediaView) null);
                PrefUtils.setOnNativeAdLoaded(activity);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Only this native path sets the clicked signal; the AdMob native path never does.
                PrefUtils.setOnNativeAdClicked(activity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        }).build());
    }
    //endregion

    //region ironSource
    public static void loadIronSourceBannerAd(Activity activity, IronSourceBannerLayout banner, String placementName, boolean isBottom) {
        // Unlike the other networks, the banner is shown before loading, so the container holds
        // the layout even before or without fill.
        show(bannerContainer(activity, isBottom), banner);
        IronSource.loadBanner(banner, placementName);
    }

    public static void loadIronSourceBannerAdFullscreen(Activity activity, IronSourceBannerLayout banner, String placementName) {
        show(activity.findViewById(R.id.bannerLayoutFullscreen), banner);
        IronSource.loadBanner(banner, placementName);
    }

    public static void loadIronSourceRectangleBannerAd(Activity activity, View fragmentView, IronSourceBannerLayout banner, String placementName) {
        show(fragmentView.findViewById(R.id.bannerRectPlaceholder), banner);
        IronSource.loadBanner(banner, placementName);
    }

    public static void loadIronSourceInterstitialAd(Activity activity) {
        // The load goes through the SDK's global state; the activity is not used, and no PrefUtils
        // signals are set here.
        IronSource.loadInterstitial();
    }
    //endregion
}
