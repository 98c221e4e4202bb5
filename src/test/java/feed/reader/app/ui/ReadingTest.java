/*
 * Robolectric tests of reading: the entry detail page and its bookmark toggle, links between
 * stored posts, banners while ads are hidden, the entry pager, deep links, copying a share link,
 * search and the in-app browser. setUp waits for the application's seeding on the disk executor
 * and points networking at the local sites through LocalSites, with workers run on that same disk
 * executor. It then queues a refresh for each feed to fetch and waits again, so every test starts
 * with the fetched entries stored. Database reads go through TestApplication.onDisk, so they run
 * on the app's single database thread, queued behind its writes.
 */
package feed.reader.app.ui;

import static feed.reader.app.TestApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import feed.reader.app.LocalSites;
import feed.reader.app.R;
import feed.reader.app.TestApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.service.feed.FeedSyncWorker;
import feed.reader.app.ui.activities.DeepLinkActivity;
import feed.reader.app.ui.activities.MyWebViewActivity;
import feed.reader.app.ui.activities.feed.EntryDetailActivity;
import feed.reader.app.ui.activities.feed.EntryDetailsActivity;
import feed.reader.app.ui.activities.feed.EntrySearchActivity;
import feed.reader.app.ui.adapter.feed.EntryListRelatedAdapter;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Reading: the detail, the pager, deep links, share and search, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * The application Robolectric creates afresh for each test; its repository wraps that
     * application's own database.
     */
    private TestApplication app;
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        app = (TestApplication) RuntimeEnvironment.getApplication();
        // Waits for the loadDefaultData task queued by onCreate, so the seeded feeds exist before
        // anything asks for feeds to fetch.
        TestApplication.awaitDiskIO();
        // Workers then run on the app's single disk thread, so awaitDiskIO waits for them as it
        // does for any database task.
        LocalSites.start(app, new AppExecutors().diskIO());
        repo = app.getRepository();
        // getFeedsForFetch reads the database, so the refreshes are queued from the disk thread.
        TestApplication.onDisk(() -> {
            for (FeedEntity feed : repo.getFeedsForFetch()) FeedSyncWorker.refreshFeedWork(app, feed.id);
        });
        // Lets the refresh work queued above run before the test reads any entry.
        TestApplication.awaitDiskIO();
    }

    /**
     * Reads the entry with that URL on the disk thread; the one-element array carries the result
     * out of the lambda.
     */
    private EntryEntity stored(String url) throws Exception {
        EntryEntity[] entry = new EntryEntity[1];
        TestApplication.onDisk(() -> entry[0] = repo.getEntryByUrl(url));
        return entry[0];
    }

    @Test
    public void theDetailRendersTheStoredEntryAndTogglesItsBookmark() throws Exception {
        String url = "https://news.example/city-council-approves-new-park/";
        Bundle bundle = new Bundle();
        // The id the refresh gave the stored entry; the detail screen reads it as entry_id from
        // the bundle under i_bundle.
        bundle.putInt("entry_id", stored(url).id);
        EntryDetailActivity activity = Robolectric.buildActivity(EntryDetailActivity.class,
                new Intent(app, EntryDetailActivity.class).putExtra("i_bundle", bundle)).setup().get();
        // Lets the entry load from the database and the page be built before the WebView is
        // inspected.
        settle();
        // The HTML the activity last passed to loadDataWithBaseURL, holding the title, the content
        // and the feed name.
        String page = shadowOf((WebView) activity.findViewById(R.id.detailWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("City council approves new park"));
        assertTrue(page.contains("The city council approved the riverside park on Tuesday."));
        assertTrue(page.contains("Daily News"));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_font_size).getIcon());

        // Two presses must set isBookmarked to 1 and then back to 0, each read back from the
        // database after settle.
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_bookmark);
        settle();
        assertEquals(1, stored(url).isBookmarked);
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_bookmark);
        settle();
        assertEquals(0, stored(url).isBookmarked);

        // a link in the article to another stored post opens that post
        String linked = "https://news.example/library-extends-opening-hours/";
        WebView webView = activity.findViewById(R.id.detailWebView);
        // Hands the WebView client a tap on a link to another stored post, as the WebView would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tap(linked));
        settle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The started detail screen must carry the linked entry's id in the same bundle shape.
        assertEquals(stored(linked).id, opened.getBundleExtra("i_bundle").getInt("entry_id"));

        // a tap on a related row that has no position yet opens nothing
        List<EntryEntity> chosen = new ArrayList<>();
        // The view holder is created but never bound, so it has no adapter position; its click
        // must not reach the callback.
        EntryListRelatedAdapter related = new EntryListRelatedAdapter(activity, chosen::add);
        related.submitList(new ArrayList<>(Collections.singletonList(stored(linked))));
        related.onCreateViewHolder(new FrameLayout(activity), 0).itemView.performClick();
        assertTrue(chosen.isEmpty());
    }

    @Test
    public void whileAdsAreHiddenARestartBringsNoBottomBannerBack() throws Exception {
        // Refetches Remote Config with this query, which selects a banner network for the detail
        // screen.
        LocalSites.useConfig(app, "?default_banner_ads_entry_detail=ironSource");
        Bundle bundle = new Bundle();
        bundle.putInt("entry_id", stored("https://news.example/city-council-approves-new-park/").id);
        ActivityController<EntryDetailActivity> detail = Robolectric.buildActivity(EntryDetailActivity.class,
                new Intent(app, EntryDetailActivity.class).putExtra("i_bundle", bundle)).setup();
        settle();
        ViewGroup bottom = detail.get().findViewById(R.id.bannerLayoutBottom);
        // With the banner configured, the bottom layout holds one banner view.
        assertEquals(1, bottom.getChildCount());
        // Hiding ads takes effect on the open screen: after settle the banner is gone.
        PrefUtils.setTemporaryHideAd(app, true);
        settle();
        assertEquals(0, bottom.getChildCount());
        // Cycles the same activity through stop and restart; the two-second idle lets any delayed
        // banner load run, and none may come back.
        detail.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, bottom.getChildCount());
    }

    /** A link tapped in a page, as the WebView hands it to its client. */
    private static WebResourceRequest tap(String url) {
        // Answers every method with the parsed Uri, so it serves only callers that ask the request
        // for its URL.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void thePagerMovesThroughTheListsEntriesInItsOrder() throws Exception {
        int[][] ids = new int[1][];
        // Entry ids newest first: the order the pager is expected to follow.
        TestApplication.onDisk(() -> ids[0] = repo.getDatabase().entryDao().getEntryIdsNewestFirst());
        Bundle bundle = new Bundle();
        // Opens the second entry, so the pager must start at index 1.
        bundle.putInt("entry_id", ids[0][1]);
        bundle.putInt("feed_id", -1);
        EntryDetailsActivity activity = Robolectric.buildActivity(EntryDetailsActivity.class,
                new Intent(app, EntryDetailsActivity.class).putExtra("i_bundle", bundle)).setup().get();
        settle();
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        assertEquals(ids[0].length, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        // The subtitle counts from one: index 1 of n shows 2/n.
        assertEquals("2/" + ids[0].length, activity.getSupportActionBar().getSubtitle().toString());
        // Jumps to index 2 without animation; the entry shown there must then be stored as read,
        // isUnread 0.
        pager.setCurrentItem(2, false);
        settle();
        assertEquals("3/" + ids[0].length, activity.getSupportActionBar().getSubtitle().toString());
        EntryEntity[] third = new EntryEntity[1];
        TestApplication.onDisk(() -> third[0] = repo.getEntryById(ids[0][2]));
        assertEquals(0, third[0].isUnread);
    }

    @Test
    public void aDeepLinkToAPostPageStoresAndOpensThatPost() throws Exception {
        // Removes the post so the deep link must fetch and store it anew.
        TestApplication.onDisk(() -> repo.deleteEntryByUrl("https://news.example/library-extends-opening-hours/"));
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("feedsite://http://news.example/library-extends-opening-hours/")))
                .setup().get();
        // Repeated settles with pauses give the page fetch, the storing and the start of the
        // detail screen time to finish.
        for (int i = 0; i < 5; i++) {
            settle();
            Thread.sleep(200);
        }
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), detail.getComponent().getClassName());
        int entryId = detail.getBundleExtra("i_bundle").getInt("entry_id");
        EntryEntity[] entry = new EntryEntity[1];
        FeedEntity[] deepLinkFeed = new FeedEntity[1];
        TestApplication.onDisk(() -> {
            entry[0] = repo.getEntryById(entryId);
            // The deep-linked post must be stored under the feed with this URL.
            deepLinkFeed[0] = repo.getFeedByUrl("https://deeplink.example/feed");
        });
        assertEquals("Library extends opening hours", entry[0].title);
        assertEquals(deepLinkFeed[0].id, entry[0].feedId);
    }

    @Test
    public void shareWithTheShortLinkServiceGoneStillCopiesTheLongLink() throws Exception {
        // Any activity with a fragment manager can host the dialog; the search screen is used.
        EntrySearchActivity host = Robolectric.buildActivity(EntrySearchActivity.class).setup().get();
        Bundle share = AppUtils.createShareBundle("101", "City council approves new park",
                "https://news.example/city-council-approves-new-park/", "", "https://news.example/city-council-approves-new-park/",
                app.getString(R.string.scheme_my_app));
        ShareDialogFragment dialog = ShareDialogFragment.newInstance(share);
        dialog.show(host.getSupportFragmentManager(), "share");
        settle();
        // Copying the link: with the short-link service unreachable, the clipboard must still get
        // the long link.
        dialog.getDialog().findViewById(R.id.copy_link).performClick();
        for (int i = 0; i < 5; i++) {
            settle();
            Thread.sleep(100);
        }
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("https://feedsite.page.link/"));
        // The long link carries the post's URL in its link parameter and the app package in apn.
        assertTrue(copied, Uri.parse(copied).getQueryParameter("link").equals("https://news.example/city-council-approves-new-park/"));
        assertEquals("com.feedsite.app", Uri.parse(copied).getQueryParameter("apn"));
    }

    @Test
    public void searchShowsSiteAndStoredResultsOpensOneAndIgnoresAnEmptyQuery() throws Exception {
        EntrySearchActivity activity = Robolectric.buildActivity(EntrySearchActivity.class).setup().get();
        settle();
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search_view).getActionView();
        // A blank query submitted must leave the result list empty.
        searchView.setQuery(" ", true);
        settle();
        RecyclerView results = activity.findViewById(R.id.recycler_view_list);
        assertEquals(0, results.getAdapter().getItemCount());

        searchView.setQuery("climate", true);
        for (int i = 0; i < 3; i++) settle();
        // Measuring and laying out makes the RecyclerView create view holders for the rows it now
        // has.
        results.measure(1080, 1920);
        results.layout(0, 0, 1080, 1920);
        // the stored RSS entry; no WordPress or Blogger post mentions climate
        assertEquals(1, results.getAdapter().getItemCount());

        searchView.setQuery("park", true);
        for (int i = 0; i < 3; i++) settle();
        results.measure(1080, 1920);
        results.layout(0, 0, 1080, 1920);
        // Daily News (WordPress search): park and marathon posts; Dev Blog (Blogger search): release notes
        assertEquals(3, results.getAdapter().getItemCount());

        View first = results.findViewHolderForAdapterPosition(0).itemView;
        // A tap on the first result must open the detail screen.
        first.performClick();
        for (int i = 0; i < 3; i++) settle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(EntryDetailActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theInAppBrowserLoadsThePageAndOpensItOutside() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("b_url", "https://world.example/summit-ends-with-climate-deal/");
        bundle.putString("title", "Summit ends with climate deal");
        MyWebViewActivity activity = Robolectric.buildActivity(MyWebViewActivity.class,
                new Intent(app, MyWebViewActivity.class).putExtra("i_bundle", bundle)).setup().get();
        settle();
        WebView webView = activity.findViewById(R.id.myWebView);
        // The browser loads the URL passed as b_url.
        assertEquals("https://world.example/summit-ends-with-climate-deal/", shadowOf(webView).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.menu_open_in_browser);
        // Open in browser starts an intent whose data is the page's URL.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://world.example/summit-ends-with-climate-deal/"), outside.getData());

        // A mailto link handed to the client must start a SENDTO intent with that same URI instead
        // of loading in the WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tap("mailto:desk@harbor.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:desk@harbor.example"), mail.getData());
    }
}
