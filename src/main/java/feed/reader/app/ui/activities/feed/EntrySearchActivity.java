/*
 * Runs the entry-search screen: it applies the theme and toolbar, puts a search fragment into the
 * content frame on first creation, and shows one bottom banner ad whose network is picked by
 * remote config, unless the user has a subscription. The banner follows the activity lifecycle.
 * AdMob views are resumed and paused, IronSource banners are destroyed on pause and reloaded after
 * a remote-config delay on restart, and every banner is torn down on destroy. The three banner
 * fields are shared by the load and destroy helpers, and each load call sets at most one of them.
 */
package feed.reader.app.ui.activities.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import feed.reader.app.R;
import feed.reader.app.ui.activities.BaseActivity;
import feed.reader.app.ui.fragments.feed.EntrySearchFragment;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.concurrent.TimeUnit;

public class EntrySearchActivity extends BaseActivity {

    /** AdMob Banner Ad */
    private AdView mAdMobAdViewBannerBottom;

    /** Facebook Banner Ad */
    private com.facebook.ads.AdView mFacebookAdViewBannerBottom;

    /** IronSource Banner Ad */
    private IronSourceBannerLayout mIronSourceBannerLayoutBottom;

    @Override
    protected Class<?> getExtendingClass() {
        return EntrySearchActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated layout picks up the
        // chosen theme.
        AppUtils.setAppTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_search);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Toolbar Menu
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Fragments
        if (savedInstanceState == null) {
            // Runs only on first creation, because after recreation the fragment manager restores
            // the existing fragment and a second transaction would add a duplicate.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            EntrySearchFragment fragment = null;
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Bundle args = intent.getBundleExtra("i_bundle");
                // A missing or empty "i_bundle" extra falls through to the no-argument fragment
                // below, so the screen always gets a fragment.
                if (args != null && (!args.isEmpty())) {
                    fragment = EntrySearchFragment.newInstance(args);
                }
            }
            if (fragment == null) {
                fragment = new EntrySearchFragment();
            }
            transaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
            // Uses replace rather than add so the content frame holds a single search fragment.
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // Banner Ad
        loadBannerAdBottom();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Call to onPrepareOptionsMenu every time invalidateOptionsMenu is called
        MenuItem searchItem = menu.findItem(R.id.action_search_view);
        if (searchItem != null) {
            AppUtils.tintMenuItemIcon(this, searchItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.onActivityEnterExit(this);
    }

    @Override
    protected void onRestart() {
        // onPause destroys an IronSource banner, so returning from the stopped state has to build
        // a new one.
        super.onRestart();
        // Reload IronSource Banner Ad
        loadIronSourceBannerAdBottom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AdMob Banner Ad
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.resume();
        }
        // IronSource Banner Ad
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        // AdMob Banner Ad
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.pause();
        }
        // IronSource Banner Ad
        destroyIronSourceBannerBottom();

        // The IronSource banner is destroyed before super.onPause and IronSource.onPause run. It
        // is rebuilt through onRestart, not onResume.
        super.onPause();
        // IronSource Banner Ad
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the banner container can still be looked up and emptied.
        destroyBannerBottom();

        super.onDestroy();
    }

    // IronSource Banner Ad
    private void loadIronSourceBannerAdBottom() {
        // The delay comes from remote config in milliseconds. toMillis on a MILLISECONDS unit
        // returns it unchanged, so 2000 stays 2000 ms.
        long delay = RemoteConfig.getOnShowBannerDelayMillis();
        new Handler().postDelayed(() -> {
            // Checked when the delayed task fires, because the activity may be finishing by then.
            // loadBannerAdBottom would build whichever network is configured, and this condition
            // limits the reload to IronSource.
            if (!isDestroyed() && !isFinishing() &&
                    "ironSource".equals(RemoteConfig.getDefaultBannerAdsEntrySearch())) {
                loadBannerAdBottom();
            }
        }, TimeUnit.MILLISECONDS.toMillis(delay));
    }

    /**
     * Destroys IronSource Banner Ad Bottom
     */
    public void destroyIronSourceBannerBottom() {
        // IronSource Banner Ad
        if ("ironSource".equals(RemoteConfig.getDefaultBannerAdsEntrySearch())) {
            // Only IronSource banners are torn down here, so AdMob and Facebook banners survive a
            // pause and are released only in onDestroy.
            destroyBannerBottom();
        }
    }

    // Helper Methods
    // Banner Ad
    private void loadBannerAdBottom() {
        // Subscribers get no banner, and the fields stay null so the resume, pause and destroy
        // paths skip them.
        if (!PrefUtils.hasSubscription(this)) {
            switch (RemoteConfig.getDefaultBannerAdsEntrySearch()) {
                case "admob":
                    mAdMobAdViewBannerBottom = new AdView(this);
                    String adMobBannerId = RemoteConfig.getAdMobBannerIdEntrySearch();
                    AdUtils.loadAdMobBannerAd(this, mAdMobAdViewBannerBottom, adMobBannerId, true);
                    break;
                case "facebook":
                    // Tablets get the 90-high Facebook banner and other devices the 50-high one.
                    AdSize adSize = (AppUtils.isTablet(this))
                            ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    String facebookBannerId = RemoteConfig.getFacebookBannerIdEntrySearch();
                    mFacebookAdViewBannerBottom = new com.facebook.ads.AdView(this, facebookBannerId, adSize);
                    AdUtils.loadFacebookBannerAd(this, mFacebookAdViewBannerBottom, true);
                    break;
                case "ironSource":
                    // Tablets get the LARGE IronSource size and other devices the standard BANNER
                    // size.
                    ISBannerSize isBannerSize = (AppUtils.isTablet(this))
                            ? ISBannerSize.LARGE : ISBannerSize.BANNER;
                    String ironSourceBannerId = RemoteConfig.getIronSourceBannerIdEntrySearch();
                    mIronSourceBannerLayoutBottom = IronSource.createBanner(this, isBannerSize);
                    AdUtils.loadIronSourceBannerAd(this, mIronSourceBannerLayoutBottom, ironSourceBannerId, true);
                    break;
                // Any other configured value, including an empty one, shows no banner.
                default:
                    break;
            }
        }
    }

    private void destroyBannerBottom() {
        // AdMob Banner Ad
        if (mAdMobAdViewBannerBottom != null) {
            mAdMobAdViewBannerBottom.destroy();
        }
        // Facebook Banner Ad
        if (mFacebookAdViewBannerBottom != null) {
            mFacebookAdViewBannerBottom.destroy();
            // The Facebook reference is cleared after destroy, so a second call to this helper
            // does not destroy it again.
            mFacebookAdViewBannerBottom = null;
        }
        // IronSource Banner Ad
        if (mIronSourceBannerLayoutBottom != null) {
            IronSource.destroyBanner(mIronSourceBannerLayoutBottom);
        }

        // Remove Banner Layout Bottom
        RelativeLayout layout = findViewById(R.id.bannerLayoutBottom);
        // Removes every child of the bottom banner container, so no released ad view stays on
        // screen.
        if (layout != null) {
            layout.removeAllViews();
        }
    }
}
