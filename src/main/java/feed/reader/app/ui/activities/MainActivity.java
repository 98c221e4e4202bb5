/*
 * Builds the main screen's navigation and hosts whichever page fragment the drawer selects, along
 * with one interstitial ad the lists share. onCreate records the theme, wires the toolbar and
 * drawer, fills the category submenu from the database on a disk thread and, on a fresh start,
 * reopens the drawer item saved in preferences. Each category or feed item gets a generated id
 * counting up from Menu.FIRST, and its page bundle sits at the matching index of mFeedPages, so
 * onNavigationItemSelected finds the bundle by subtraction. A Remote Config string picks the ad
 * network, showing an ad immediately loads the next one, and onResume recreates the screen when
 * the stored theme has changed.
 */
package feed.reader.app.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;

import feed.reader.app.AppRater;
import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.model.AppUpdate;
import feed.reader.app.ui.fragments.feed.EntryListViewPagerFragment;
import feed.reader.app.ui.fragments.feed.NoTabViewPagerFrag;
import feed.reader.app.ui.fragments.modules.mav.MavPostHomeViewPagerFrag;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar and a navigation drawer leading to the home tabs, the YouTube module,
 * the bookmarks, each category and feed, and the settings. It holds the interstitial the lists
 * show before opening an entry, and shows the app rater and the update prompt.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Navigation positions carried in the pages' "position" argument; 2 is the bookmarks.
     */
    private static final int POSITION_HOME = 0;
    private static final int POSITION_YOUTUBE = 1;
    private static final int POSITION_BOOKMARKS = 2;
    private static final int POSITION_FEEDS = 3;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private AppBarLayout mAppBarLayout;
    private ActionBar mActionBar;
    // the page bundle of each category and feed item of the drawer, by item id
    private final List<Bundle> mFeedPages = new ArrayList<>();
    // the theme this screen was created with; another one set in Settings recreates it
    private String mAppTheme;

    /**
     * Which of these is filled depends on the network string Remote Config returns. The AdMob ad
     * is set by its load callback and set back to null after it is shown or when a load fails.
     */
    private InterstitialAd mAdMobInterstitialAd;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme name is kept so onResume can tell whether Settings changed it after this
        // instance was created.
        mAppTheme = PrefUtils.getAppTheme(this);
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mAppBarLayout = findViewById(R.id.appbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // The toggle puts the drawer icon on the toolbar and opens or closes the drawer; syncState
        // makes the icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The submenu is filled on a later UI-thread turn, after onCreate returns, so the restore
        // below sees only the items the menu resource defines; a null lookup falls back to home.
        loadFeedPages();
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the last page itself.
        if (savedInstanceState == null) {
            MenuItem selected = mNavigationView.getMenu().findItem(PrefUtils.getNavigationSelectedItem(this));
            onNavigationItemSelected(selected != null ? selected : mNavigationView.getMenu().findItem(R.id.navigation_home));
        }

        loadInterstitialAd();
        // Each prompt flag is cleared before its prompt is shown, so a prompt appears once for
        // each time its flag is set.
        if (PrefUtils.isPopupAppRater(this)) {
            PrefUtils.setIsPopupAppRater(this, false);
            new AppRater(this).initializeAppRater(false);
        }
        if (PrefUtils.isPopupAppNewUpdateDialog(this)) {
            PrefUtils.setIsPopupAppNewUpdateDialog(this, false);
            showAppUpdateDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Adds every category, and under it each of its feeds, to the drawer's categories.
     */
    private void loadFeedPages() {
        // Database reads run on the disk executor and the menu is built on the UI thread. The
        // finishing or destroyed check drops the results if the screen went away meanwhile. feeds
        // is filled in category order, so feeds.get(i) belongs to categories.get(i).
        new AppExecutors().diskIO().execute(() -> {
            DataRepository repository = ((MyApplication) getApplicationContext()).getRepository();
            List<CategoryEntity> categories = repository.getAllCategories();
            List<List<FeedEntity>> feeds = new ArrayList<>();
            for (CategoryEntity category : categories) {
                feeds.add(repository.getFeedsForFetchByCategory(category.id));
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                SubMenu subMenu = mNavigationView.getMenu().findItem(R.id.navigation_categories).getSubMenu();
                // The submenu and mFeedPages are cleared together so that item ids and bundle
                // indexes stay aligned if the pages are loaded again.
                subMenu.clear();
                mFeedPages.clear();
                for (int i = 0; i < categories.size(); i++) {
                    CategoryEntity category = categories.get(i);
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", POSITION_FEEDS);
                    bundle.putBoolean("is_category", true);
                    bundle.putInt("cat_id", category.id);
                    bundle.putString("cat_title", category.title);
                    addFeedPage(subMenu, category.title, bundle);
                    for (FeedEntity feed : feeds.get(i)) {
                        // A hidden feed gets no drawer item, but its category still does.
                        if (feed.isHidden == 1) continue;
                        Bundle feedBundle = new Bundle();
                        feedBundle.putInt("position", POSITION_FEEDS);
                        feedBundle.putInt("cat_id", category.id);
                        feedBundle.putInt("feed_id", feed.id);
                        feedBundle.putString("feed_title", feed.title);
                        // The two leading spaces indent a feed under its category in the drawer.
                        addFeedPage(subMenu, "  " + feed.title, feedBundle);
                    }
                }
            });
        });
    }

    /**
     * Gives the page the next free id. The first page gets Menu.FIRST (1) and the third gets 3,
     * and its bundle is stored at index id - Menu.FIRST. The items are checkable so the drawer can
     * highlight the open page.
     */
    private void addFeedPage(SubMenu subMenu, String title, Bundle bundle) {
        subMenu.add(R.id.navigation_group_main, Menu.FIRST + mFeedPages.size(), Menu.NONE, title).setCheckable(true);
        mFeedPages.add(bundle);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Settings opens its own screen and returns false, so the drawer does not mark it
        // selected. Every other choice replaces the main container's fragment, saves the id for
        // the next launch, checks the item, closes the drawer and expands the app bar.
        int id = item.getItemId();
        if (id == R.id.navigation_settings) {
            AppUtils.openSettingsActivity(this);
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return false;
        }
        Fragment fragment;
        Bundle bundle = new Bundle();
        if (id == R.id.navigation_youtube) {
            bundle.putInt("position", POSITION_YOUTUBE);
            fragment = new MavPostHomeViewPagerFrag();
            fragment.setArguments(bundle);
            setActionBarTitles(item.getTitle().toString(), "");
        } else if (id == R.id.navigation_bookmarks) {
            bundle.putInt("position", POSITION_BOOKMARKS);
            fragment = NoTabViewPagerFrag.newInstance(bundle);
        } else if (id >= Menu.FIRST && id < Menu.FIRST + mFeedPages.size()) {
            // A feed item with id 4 opens the bundle at index 3. The bundle is copied, so changes
            // the fragment makes to its arguments do not reach the stored one.
            fragment = NoTabViewPagerFrag.newInstance(new Bundle(mFeedPages.get(id - Menu.FIRST)));
        } else {
            // Any id not matched above, including a stale saved one, opens home, and id is reset
            // so that home is what gets saved.
            id = R.id.navigation_home;
            bundle.putInt("position", POSITION_HOME);
            fragment = new EntryListViewPagerFragment();
            fragment.setArguments(bundle);
            setActionBarTitles(getString(R.string.app_name), "");
        }
        PrefUtils.setNavigationSelectedItem(this, id);
        item.setChecked(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        mDrawerLayout.closeDrawer(GravityCompat.START);
        resetAppBarLayoutScroll();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void setActionBarTitles(String title, String subTitle) {
        if (mActionBar != null) {
            mActionBar.setTitle(!TextUtils.isEmpty(title) ? title : "");
            mActionBar.setSubtitle(subTitle);
        }
    }

    public void resetAppBarLayoutScroll() {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, true);
        }
    }

    /**
     * The update prompt of the Remote Config update JSON, when it offers a newer version.
     */
    private void showAppUpdateDialog() {
        // Any failure, such as malformed JSON, is caught and no prompt is shown; the stack trace
        // is printed only in debug builds.
        try {
            String json = RemoteConfig.getAppNewUpdateDialogJson();
            if (TextUtils.isEmpty(json)) return;
            AppUpdate appUpdate = new Gson().fromJson(json, AppUpdate.class);
            // The prompt appears only when the JSON flags an update and its versionCode is above
            // this build's; for example, 42 against an installed 41 shows it and 41 does not.
            if (!appUpdate.isUpdate || appUpdate.versionCode <= BuildConfig.VERSION_CODE) return;
            // When the JSON gives no URL, the store page of the package that Remote Config names
            // is opened instead.
            String url = !TextUtils.isEmpty(appUpdate.url) ? appUpdate.url
                    : "market://details?id=" + RemoteConfig.getAppPackageName();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(appUpdate.title)
                    .setMessage(appUpdate.message)
                    .setCancelable(appUpdate.isCancelable)
                    .setPositiveButton(R.string.dialog_button_install,
                            (dialog, which) -> AppUtils.openExternalBrowser(this, url));
            // A prompt that cannot be cancelled gets no Cancel button and ignores back, so Install
            // is the only button.
            if (appUpdate.isCancelable) {
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            builder.show();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    //region Interstitial ad
    private void loadInterstitialAd() {
        // Subscribers load no ad. A network string that matches no case loads nothing.
        if (PrefUtils.hasSubscription(this)) return;
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                InterstitialAd.load(this,
                        AdUtils.getAdMobInterstitialAdUnit(RemoteConfig.getAdMobInterstitialIdEntryDetail()),
                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                mAdMobInterstitialAd = interstitialAd;
                                AdUtils.onAdMobInterstitialAdLoaded(MainActivity.this);
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                mAdMobInterstitialAd = null;
                                AdUtils.onAdMobInterstitialAdFailedToLoad(MainActivity.this, loadAdError);
                            }
                        });
                break;
            case "facebook":
                // The ad object is created here and passed to AdUtils to load; onDestroy releases
                // the current one.
                mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, RemoteConfig.getFacebookInterstitialIdEntryDetail());
                AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);
                break;
            case "ironSource":
                AdUtils.loadIronSourceInterstitialAd(this);
                break;
        }
    }

    public boolean isInterstitialAdLoaded() {
        // Readiness is checked for the network Remote Config names at call time; any other value
        // gives false.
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

    /**
     * Shows the loaded interstitial; the lists wait for its closed event. The next one is loaded
     * right away.
     */
    public boolean showInterstitialAd(Activity activity) {
        // Returns whether a show was started for the current network.
        boolean isShown = false;
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                if (mAdMobInterstitialAd != null) {
                    mAdMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            AdUtils.onAdMobInterstitialAdShowed(activity);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdUtils.onAdMobInterstitialAdDismissed(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            AdUtils.onAdMobInterstitialAdFailedToShow(activity, adError);
                        }
                    });
                    mAdMobInterstitialAd.show(activity);
                    // The reference is dropped right after show, so a second call cannot show the
                    // same ad and isInterstitialAdLoaded reports false until the next load
                    // arrives.
                    mAdMobInterstitialAd = null;
                    isShown = true;
                }
                break;
            case "facebook":
                // Because of short-circuiting, show() is called only when the ad exists and has
                // loaded, and its own result decides isShown.
                isShown = mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded() && mFacebookInterstitialAd.show();
                break;
            case "ironSource":
                if (IronSource.isInterstitialReady()) {
                    String placement = RemoteConfig.getIronSourceInterstitialIdEntryDetail();
                    // An empty placement id shows the default placement.
                    if (TextUtils.isEmpty(placement)) IronSource.showInterstitial();
                    else IronSource.showInterstitial(placement);
                    isShown = true;
                }
                break;
        }
        // The next ad is loaded only after a show has started; when nothing was shown, no new load
        // begins.
        if (isShown) loadInterstitialAd();
        return isShown;
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // ironSource gets the resume and pause lifecycle calls from this screen.
        IronSource.onResume(this);
        // A theme picked in Settings while this screen was in the back stack takes effect by
        // recreating it; TextUtils.equals also handles a null name.
        if (!TextUtils.equals(mAppTheme, PrefUtils.getAppTheme(this))) recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The Facebook ad is destroyed together with the activity.
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
        }
        super.onDestroy();
    }
}
