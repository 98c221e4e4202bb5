/*
 * Serves as the base for detail screens: it inflates the subclass layout, sets up the toolbar with
 * an up button, and manages two banner ad slots. The bottom slot is filled from the provider named
 * in the entry-detail remote config, and the fullscreen slot from the fullscreen-feeds config.
 * Each slot can use AdMob, Facebook or ironSource, and subscribers get neither slot. A preference
 * listener swaps between the two slots when is_temporary_hide_ad changes, while lifecycle
 * callbacks pause, resume, rebuild or destroy the ad views. It also supplies the font-size dialog
 * and icon tinting for the shared detail menu.
 */
package feed.reader.app.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public abstract class BaseDetailActivity extends BaseActivity {

    /**
     * Each load call fills only the field of the configured provider. destroyBannerBottom and
     * destroyBannerFullscreen release whichever fields are set.
     */
    private AdView mAdMobAdViewBannerBottom;
    private IronSourceBannerLayout mIronSourceBannerLayoutBottom;
    private AdView mAdMobAdViewBannerFullscreen;
    private IronSourceBannerLayout mIronSourceBannerFullscreen;
    /**
     * Null if getLayoutResource() is not positive or getSupportActionBar() returns null.
     */
    public ActionBar mActionBar;

    private com.facebook.ads.AdView mFacebookAdViewBannerBottom;

    private com.facebook.ads.AdView mFacebookAdViewBannerFullscreen;

    /**
     * Exceptions from the base call are swallowed, with the stack trace printed only in debug
     * builds, so onCreate goes on and uses whatever getSupportActionBar() then returns.
     */
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        try {
            super.setSupportActionBar(toolbar);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout id of zero or less skips content, toolbar and bottom banner setup, but the
        // status-bar change below still runs.
        if (getLayoutResource() > 0) {
            setContentView(getLayoutResource());
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
            }
            loadBannerAdBottom();
        }
        Window window = getWindow();
        View decorView = window.getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for light status-bar icons. Masking out
        // only this bit keeps the other visibility flags.
        uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * onPause destroys the ironSource bottom banner, so this rebuilds it after the configured
     * delay. The network is checked again inside the callback in case the config changed during
     * the delay. The destroyed/finishing check stops a load into an ended activity, and none
     * runs while ads are temporarily hidden.
     */
    private void loadIronSourceBannerAdBottom() {
        long delay = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler().postDelayed(() -> {
            if (isDestroyed() || isFinishing() || PrefUtils.isTemporaryHideAd(this))
                return;
            if ("ironSource".equals(RemoteConfig.getDefaultBannerAdsEntryDetail()))
                loadBannerAdBottom();
        }, TimeUnit.MILLISECONDS.toMillis(delay));
    }

    /**
     * Called from onPause. Bottom banners from the other providers are not destroyed there: AdMob
     * is only paused and Facebook is left alone.
     */
    public void destroyIronSourceBannerBottom() {
        if ("ironSource".equals(RemoteConfig.getDefaultBannerAdsEntryDetail()))
            destroyBannerBottom();
    }

    /**
     * Creates a new view for the configured provider on each call, and a config value that matches
     * none of the cases loads nothing. Tablets get the taller Facebook and ironSource sizes.
     */
    private void loadBannerAdBottom() {
        boolean hasSubscription = PrefUtils.hasSubscription(this);
        if (hasSubscription)
            return;
        switch (RemoteConfig.getDefaultBannerAdsEntryDetail()) {
            case "admob":
                mAdMobAdViewBannerBottom = new AdView(this);
                String admobAdUnitId = RemoteConfig.getAdMobBannerIdEntryDetail();
                AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerBottom, admobAdUnitId, true);
                break;
            case "facebook":
                String facebookAdUnitId = RemoteConfig.getFacebookBannerIdEntryDetail();
                AdSize adSize = AppUtils.isTablet(this) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                mFacebookAdViewBannerBottom = new com.facebook.ads.AdView(this, facebookAdUnitId, adSize);
                AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerBottom, true);
                break;
            case "ironSource":
                String placementId = RemoteConfig.getIronSourceBannerIdEntryDetail();
                ISBannerSize iSBannerSize = AppUtils.isTablet(this) ? ISBannerSize.LARGE : ISBannerSize.BANNER;
                mIronSourceBannerLayoutBottom = IronSource.createBanner(this, iSBannerSize);
                AdUtils.loadIronSourceBannerAd(this, mIronSourceBannerLayoutBottom, placementId, true);
                break;
        }
    }

    /**
     * Besides releasing the views, empties the bannerLayoutBottom container when the current
     * layout has one.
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
        if (mIronSourceBannerLayoutBottom != null)
            IronSource.destroyBanner(mIronSourceBannerLayoutBottom);
        RelativeLayout bannerLayout = findViewById(R.id.bannerLayoutBottom);
        if (bannerLayout != null)
            bannerLayout.removeAllViews();
    }

    /**
     * Reads the fullscreen config, unlike destroyIronSourceBannerBottom, which reads the
     * entry-detail config. The result decides whether the fullscreen load waits for the banner
     * delay.
     */
    private boolean isIronSource() {
        return "ironSource".equals(RemoteConfig.getDefaultBannerAdsFullscreenFeeds());
    }

    /**
     * When isDelay is false, the load is still posted, with zero delay. It runs on a later
     * main-loop pass, not inline. It is dropped if hiding was turned off in the meantime.
     */
    private void loadBannerFullscreen(boolean isDelay) {
        long delay = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isDestroyed() || isFinishing() || !PrefUtils.isTemporaryHideAd(this))
                return;
            loadBannerFullscreen();
        }, isDelay ? TimeUnit.MILLISECONDS.toMillis(delay) : 0L);
    }

    /**
     * Uses the same provider switch as the bottom slot, driven by the fullscreen config, and
     * always the standard banner size whatever the device.
     */
    private void loadBannerFullscreen() {
        boolean hasSubscription = PrefUtils.hasSubscription(this);
        if (hasSubscription)
            return;
        String adUnitId;
        String placementId;
        switch (RemoteConfig.getDefaultBannerAdsFullscreenFeeds()) {
            case "admob":
                mAdMobAdViewBannerFullscreen = new AdView(this);
                adUnitId = RemoteConfig.getAdMobBannerIdFullscreen();
                AdUtils.loadAdMobBannerAdFullscreen(this, mAdMobAdViewBannerFullscreen, adUnitId);
                break;
            case "facebook":
                adUnitId = RemoteConfig.getFacebookBannerIdFullscreen();
                mFacebookAdViewBannerFullscreen = new com.facebook.ads.AdView(this, adUnitId, AdSize.BANNER_HEIGHT_50);
                AdUtils.loadFacebookBannerAdFullscreen(this, mFacebookAdViewBannerFullscreen);
                break;
            case "ironSource":
                placementId = RemoteConfig.getIronSourceBannerIdFullscreen();
                mIronSourceBannerFullscreen = IronSource.createBanner(this, ISBannerSize.BANNER);
                AdUtils.loadIronSourceBannerAdFullscreen(this, mIronSourceBannerFullscreen, placementId);
                break;
        }
    }

    /**
     * Mirrors destroyBannerBottom for the fullscreen slot and its bannerLayoutFullscreen
     * container.
     */
    private void destroyBannerFullscreen() {
        if (mAdMobAdViewBannerFullscreen != null) {
            mAdMobAdViewBannerFullscreen.destroy();
            mAdMobAdViewBannerFullscreen = null;
        }
        if (mFacebookAdViewBannerFullscreen != null) {
            mFacebookAdViewBannerFullscreen.destroy();
            mFacebookAdViewBannerFullscreen = null;
        }
        if (mIronSourceBannerFullscreen != null)
            IronSource.destroyBanner(mIronSourceBannerFullscreen);
        RelativeLayout bannerLayout = findViewById(R.id.bannerLayoutFullscreen);
        if (bannerLayout != null)
            bannerLayout.removeAllViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The null checks let the menu resource leave out either item without a crash.
        MenuItem fontSizeItem = menu.findItem(R.id.menu_font_size);
        if (fontSizeItem != null)
            AppUtils.tintMenuItemIcon(this, fontSizeItem);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null)
            AppUtils.tintMenuItemIcon(this, shareItem);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_font_size) {
            String fontSize = PrefUtils.getEntryDetailFontSize(this);
            // The preference holds the chosen index as a string and is written back with
            // String.valueOf(which), so parseInt reads it back as a number. checkedItem preselects
            // that row.
            int checkedItem = Integer.parseInt(fontSize);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pref_title_item_font_size);
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles),
                    checkedItem,
                    (dialog, which) -> {
                        // Tapping the size already selected closes the dialog without rewriting
                        // the preference.
                        if (checkedItem == which) {
                            dialog.cancel();
                            return;
                        }
                        PrefUtils.setEntryDetailFontSize(this, String.valueOf(which));
                        dialog.dismiss();
                    });
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept in a field so the same instance goes to register in onResume and to unregister in
     * onDestroy. Turning hiding on swaps the bottom banner for the fullscreen one, at once unless
     * the fullscreen provider is ironSource. Turning it off destroys the fullscreen banner and
     * reloads the bottom one after the delay, skipped if hiding was switched back on meanwhile.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        // Only is_temporary_hide_ad is watched; every other key is ignored.
        final String[] arrayPref = {"is_temporary_hide_ad"};
        if (Arrays.asList(arrayPref).contains(key)) {
            if ("is_temporary_hide_ad".equals(key)) {
                boolean isTemporaryHideAd = PrefUtils.isTemporaryHideAd(this);
                if (isTemporaryHideAd) {
                    destroyBannerBottom();
                    loadBannerFullscreen(isIronSource());
                } else {
                    destroyBannerFullscreen();
                    long delay = RemoteConfig.getOnShowBannerDelayMillis();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (isDestroyed() || isFinishing() || PrefUtils.isTemporaryHideAd(this))
                            return;
                        loadBannerAdBottom();
                    }, TimeUnit.MILLISECONDS.toMillis(delay));
                }
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the ironSource bottom banner destroyed in onPause. onRestart runs only after
        // onStop, so a pause without a stop does not rebuild it here.
        loadIronSourceBannerAdBottom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume but unregistered only in onDestroy, so the listener stays
        // active while the activity is paused or stopped.
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);
        if (mAdMobAdViewBannerBottom != null)
            mAdMobAdViewBannerBottom.resume();
        if (mAdMobAdViewBannerFullscreen != null)
            mAdMobAdViewBannerFullscreen.resume();
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        // AdMob views are paused and resumed rather than rebuilt, while the ironSource bottom
        // banner is destroyed here and rebuilt from onRestart.
        if (mAdMobAdViewBannerBottom != null)
            mAdMobAdViewBannerBottom.pause();
        if (mAdMobAdViewBannerFullscreen != null)
            mAdMobAdViewBannerFullscreen.pause();
        destroyIronSourceBannerBottom();
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops a later preference change from loading banners while the views
        // are torn down; posted loads also check isDestroyed().
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        destroyBannerBottom();
        destroyBannerFullscreen();
        super.onDestroy();
    }

    /**
     * Returns the layout id for setContentView; return zero or less to skip layout, toolbar and
     * bottom banner setup.
     */
    protected abstract int getLayoutResource();
}
