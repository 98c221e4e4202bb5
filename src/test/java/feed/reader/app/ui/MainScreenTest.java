/*
 * Drives StartActivity and MainActivity under Robolectric: the start screen's routing, the drawer
 * pages, the layout toggle, paged rows, empty lists and opening an entry. In setUp, disk work is
 * drained and LocalSites is started on a new disk executor. main() syncs every fetchable feed
 * before building MainActivity, so each screen test sees the same synced entries. The screens hand
 * work to the disk executor and post results to the main looper, so settle waits on both in turn,
 * and every helper that changes a screen calls it before the test reads views. Lists are measured
 * and laid out at a fixed size before their adapters or view holders are read.
 */
package feed.reader.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.paging.PagedList;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import feed.reader.app.LocalSites;
import feed.reader.app.R;
import feed.reader.app.StartActivity;
import feed.reader.app.TestApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.service.feed.FeedSyncWorker;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.NoneActivity;
import feed.reader.app.ui.activities.SettingsActivity;
import feed.reader.app.ui.activities.feed.EntryDetailsActivity;
import feed.reader.app.ui.adapter.feed.EntryListAdapter;
import feed.reader.app.ui.adapter.feed.EntryListRelatedAdapter;
import feed.reader.app.ui.fragments.feed.EntryGridFragment;
import feed.reader.app.ui.fragments.feed.EntryListFragment;
import feed.reader.app.ui.fragments.feed.EntryListViewPagerFragment;
import feed.reader.app.ui.fragments.feed.EntryStagGridFragment;
import feed.reader.app.ui.fragments.feed.NoTabViewPagerFrag;
import feed.reader.app.ui.fragments.modules.mav.MavPostHomeViewPagerFrag;
import feed.reader.app.ui.view.AutoFitGridRecyclerView;
import feed.reader.app.ui.view.AutoFitStagGridRecyclerView;
import feed.reader.app.ui.view.RecyclerEmptyErrorView;
import feed.reader.app.ui.viewmodel.feed.EntryViewModel;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.SafetyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


/** The start, its gate, and the main screen with its pages and lists, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private TestApplication app;

    @Before
    public void setUp() throws Exception {
        // The cast requires the Robolectric application to be a TestApplication.
        app = (TestApplication) RuntimeEnvironment.getApplication();
        TestApplication.awaitDiskIO();
        // work the screens start runs off the main thread, as on a device
        LocalSites.start(app, new AppExecutors().diskIO());
    }

    /** Lets the disk executor and the main looper finish what the screens started. */
    private static void settle() throws Exception {
        // Several rounds are used because main-looper work can queue more disk work and the
        // reverse; each round waits for disk tasks, then idles the looper for 100 ms.
        for (int i = 0; i < 6; i++) {
            TestApplication.awaitDiskIO();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private Intent startedBy(StartActivity start) throws Exception {
        // Runs main-looper messages due within three seconds before settling, then returns the
        // next activity the start launched, or null if it launched none.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void startOpensALaunchUrlOrTheMainScreenBehindTheGate() throws Exception {
        String url = "https://news.example/library-extends-opening-hours/";
        StartActivity withUrl = Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class).putExtra("launchURL", url)).setup().get();
        Intent view = startedBy(withUrl);
        // With a launchURL extra, the start opens that same URI as an ACTION_VIEW intent and
        // finishes itself.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertTrue(withUrl.isFinishing());

        StartActivity plain = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = startedBy(plain);
        // The expected target is computed from these checks: if any is true, NoneActivity is
        // expected, otherwise MainActivity, so the assertion holds on any host.
        boolean isGated = !SafetyUtils.isValidInstall(app) || SafetyUtils.isEmulator() || SafetyUtils.isRooted() || NetworkUtils.isVPN(app);
        assertEquals((isGated ? NoneActivity.class : MainActivity.class).getName(), next.getComponent().getClassName());
        // The flag is tested by masking, so other flags may be set as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the IP lookup of the start reached the stand-in
        assertTrue(PrefUtils.getIpApiJson(app).contains("\"countryCode\""));
    }

    /**
     * Refreshes every feed inside onDisk, waits for disk work, then builds and settles
     * MainActivity so its pages load from a filled database.
     */
    private MainActivity main() throws Exception {
        TestApplication.onDisk(() -> {
            DataRepository repo = app.getRepository();
            for (FeedEntity feed : repo.getFeedsForFetch()) FeedSyncWorker.refreshFeedWork(app, feed.id);
        });
        TestApplication.awaitDiskIO();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        // The current page is whatever fragment sits in main_container; the tests read it after
        // each navigation.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static RecyclerView list(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Measuring and laying out at 1080 by 1920 lets the RecyclerView bind visible holders,
        // which item counts and findViewHolderForAdapterPosition rely on.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void select(MainActivity activity, int itemId) throws Exception {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        // The listener is called directly with the drawer's item instead of clicking the drawer,
        // then the screen is settled.
        activity.onNavigationItemSelected(item);
        settle();
    }

    @Test
    public void homeShowsCategoryTabsWithTheSyncedEntriesAndTheToggleCyclesLayouts() throws Exception {
        MainActivity activity = main();
        assertTrue(page(activity) instanceof EntryListViewPagerFragment);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Two category tabs, All first and then Tech.
        assertEquals(2, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Tech", tabs.getTabAt(1).getText().toString());
        // grid by default: the home entries (all feeds shown at home)
        assertEquals(6, list(activity, R.id.entry_grid).getAdapter().getItemCount());

        // Each toggle advances the stored layout type one step from grid, so four toggles run
        // through large, compact and staggered and wrap back to grid; pages gives the child
        // fragment expected for each step, with large also using the grid fragment.
        String[] cycle = {"layout_type_large", "layout_type_compact", "layout_type_staggered_grid", "layout_type_grid"};
        Class<?>[] pages = {EntryGridFragment.class, EntryListFragment.class, EntryStagGridFragment.class, EntryGridFragment.class};
        for (int i = 0; i < cycle.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_toggle_layout);
            settle();
            assertEquals(cycle[i], PrefUtils.getLayoutType(app));
            Fragment current = null;
            // The pager holds several child fragments; the resumed one counts as the visible page,
            // and if more than one is resumed the last wins.
            for (Fragment f : page(activity).getChildFragmentManager().getFragments()) {
                if (f.isResumed()) current = f;
            }
            assertEquals(pages[i], current.getClass());
            // Only the compact layout uses entry_list; the other layouts share entry_grid.
            int listId = cycle[i].equals("layout_type_compact") ? R.id.entry_list : R.id.entry_grid;
            // Every layout shows the same six home entries.
            assertEquals(6, list(activity, listId).getAdapter().getItemCount());
        }
    }

    @Test
    public void navigationOpensEachKindOfPage() throws Exception {
        MainActivity activity = main();
        select(activity, R.id.navigation_bookmarks);
        assertTrue(page(activity) instanceof NoTabViewPagerFrag);
        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle().toString());

        select(activity, R.id.navigation_youtube);
        assertTrue(page(activity) instanceof MavPostHomeViewPagerFrag);
        // the module's tabs, titled from the YouTube Data API
        settle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Example Channel Live", tabs.getTabAt(0).getText().toString());
        assertEquals("Weekend Projects", tabs.getTabAt(1).getText().toString());

        // the drawer's categories: News, its feeds, Tech, its feeds
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Index 2 of the categories submenu is World Report because the items run News, Daily
        // News, World Report.
        MenuItem worldReport = nav.getMenu().findItem(R.id.navigation_categories).getSubMenu().getItem(2);
        assertEquals("World Report", worldReport.getTitle().toString().trim());
        activity.onNavigationItemSelected(worldReport);
        settle();
        assertTrue(page(activity) instanceof NoTabViewPagerFrag);
        assertEquals("World Report", activity.getSupportActionBar().getTitle().toString());
        // The page lists only World Report's two synced entries.
        assertEquals(2, list(activity, R.id.entry_grid).getAdapter().getItemCount());

        select(activity, R.id.navigation_settings);
        // Settings opens as its own activity, not as a page in main_container.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a theme chosen in Settings recreates Settings, and the main screen when it comes back
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first fragment in SettingsActivity is taken to be its preference screen.
        ListPreference theme = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference(PrefUtils.PREF_APP_THEME);
        // The value is set only if the change listener accepts DARK, the same order a
        // ListPreference follows for a user's pick.
        if (theme.callChangeListener("DARK")) theme.setValue("DARK");
        // Pausing and resuming MainActivity brings it back into view after Settings, and that
        // return is when the theme change must recreate it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
        assertTrue(settings.isDestroyed());
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void aRowOfAnEntryNotLoadedYetIsEmpty() throws Exception {
        // more entries than the first load takes, so the last rows wait for their page
        TestApplication.onDisk(() -> {
            List<EntryEntity> many = new ArrayList<>();
            for (int i = 0; i < 70; i++) {
                EntryEntity entry = new EntryEntity();
                entry.title = "Entry " + i;
                entry.url = "https://news.example/entry-" + i + "/";
                // dateMillis runs from 70 down to 1, so Entry 0 is the newest and Entry 69 the
                // oldest of the seventy.
                entry.dateMillis = 70 - i;
                many.add(entry);
            }
            app.getRepository().insertEntries(many);
        });
        EntryViewModel viewModel = new EntryViewModel(app);
        viewModel.loadPagedEntries(new Bundle());
        List<PagedList<EntryEntity>> lists = new ArrayList<>();
        // Every non-null PagedList emitted is kept, and the last one is submitted, since each
        // emission supersedes the one before.
        viewModel.getPagedEntries().observeForever(list -> { if (list != null) lists.add(list); });
        settle();
        EntryListAdapter adapter = new EntryListAdapter(app, R.layout.list_item_entry_compact, null);
        adapter.submitList(lists.get(lists.size() - 1));
        settle();
        // The holder is created on a bare FrameLayout parent and bound by hand, with no
        // RecyclerView involved.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        TextView title = row.itemView.findViewById(R.id.titleTextView);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Entry 0", title.getText().toString());
        // Position 69 lies beyond the first page loaded, so its item is still null and binding
        // leaves the title empty.
        adapter.onBindViewHolder(row, 69);
        assertEquals("", title.getText().toString());
    }

    @Test
    public void anEmptyListStaysHiddenBehindItsEmptyViewWhateverElseItShows() {
        // The adapter has no items; each setter is followed by a check, so attaching a recommended
        // title view or a load-more view must not reveal the empty list.
        EntryListRelatedAdapter none = new EntryListRelatedAdapter(app, null);
        AutoFitGridRecyclerView grid = new AutoFitGridRecyclerView(app);
        grid.setAdapter(none);
        grid.setEmptyView(new View(app));
        grid.setRecommendedTitleView(new View(app));
        assertEquals(View.GONE, grid.getVisibility());
        grid.setLoadMoreButtonView(new View(app));
        assertEquals(View.GONE, grid.getVisibility());

        // The staggered grid is checked the same way, but without a load-more view.
        AutoFitStagGridRecyclerView staggered = new AutoFitStagGridRecyclerView(app);
        staggered.setAdapter(none);
        staggered.setEmptyView(new View(app));
        staggered.setRecommendedTitleView(new View(app));
        assertEquals(View.GONE, staggered.getVisibility());

        RecyclerEmptyErrorView plain = new RecyclerEmptyErrorView(app);
        plain.setAdapter(none);
        plain.setEmptyView(new View(app));
        plain.setRecommendedTitleView(new View(app));
        assertEquals(View.GONE, plain.getVisibility());
        plain.setLoadMoreButtonView(new View(app));
        assertEquals(View.GONE, plain.getVisibility());
    }

    @Test
    public void withNoAdFillOpeningAnEntryGoesStraightToTheDetail() throws Exception {
        MainActivity activity = main();
        // With no interstitial loaded, the click should open the detail directly.
        assertTrue(!activity.isInterstitialAdLoaded());
        RecyclerView grid = list(activity, R.id.entry_grid);
        // A holder exists at position 0 only because list laid the grid out first.
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        assertNotNull(first);
        first.itemView.performClick();
        settle();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The first grid item is the river post, and its URL reaches the detail in the bundle
        // i_bundle under the key b_url.
        assertEquals("https://world.example/river-levels-fall-after-floods/", detail.getBundleExtra("i_bundle").getString("b_url"));
    }
}
