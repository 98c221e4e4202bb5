/*
 * Drives the feed workers the way the app enqueues them, then checks what they leave in the
 * database and among posted notifications. In setUp, the repository is taken from the application
 * only after pending disk work has drained and LocalSites has started. Worker calls and database
 * reads run inside TestApplication.onDisk blocks. The helpers feed and titles read results back by
 * feed title and feed id. Each test checks its scenario through visible effects such as stored
 * rows, preferences, search rows and notifications, never through worker internals.
 */
package feed.reader.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import feed.reader.app.LocalSites;
import feed.reader.app.StartActivity;
import feed.reader.app.TestApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.service.feed.FeedPeriodicSyncWorker;
import feed.reader.app.service.feed.FeedSearchWorker;
import feed.reader.app.service.feed.FeedSyncWorker;
import feed.reader.app.ui.viewmodel.feed.EntrySearchViewModel;
import feed.reader.app.util.PrefUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The workers that fill the database, as the app enqueues them, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {
    private TestApplication app;
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        // The cast requires the Robolectric application to be a TestApplication; any other
        // application class fails every test here.
        app = (TestApplication) RuntimeEnvironment.getApplication();
        // Pending disk work is drained before LocalSites starts, so no task left over from
        // application start overlaps the setup.
        TestApplication.awaitDiskIO();
        LocalSites.start(app);
        repo = app.getRepository();
    }

    /**
     * Returns the first feed whose title matches exactly among getFeedsForFetch; a missing title
     * fails the test with an AssertionError naming it instead of returning null.
     */
    private FeedEntity feed(String title) {
        for (FeedEntity f : repo.getFeedsForFetch()) if (title.equals(f.title)) return f;
        throw new AssertionError(title);
    }

    private List<String> titles(int feedId) {
        List<String> titles = new ArrayList<>();
        // Titles follow the order of getEntryIdsByFeedNewestFirst, each fetched by id, so a list
        // assertion checks both which entries exist and their date order.
        for (int id : repo.getDatabase().entryDao().getEntryIdsByFeedNewestFirst(feedId)) titles.add(repo.getEntryById(id).title);
        return titles;
    }

    @Test
    public void wordPressRssAndAtomFeedsSyncIntoEntries() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            FeedSyncWorker.refreshFeedWork(app, news.id);
            assertEquals(Arrays.asList("Marathon closes roads on Sunday", "Library extends opening hours",
                    "City council approves new park"), titles(news.id));
            EntryEntity park = repo.getEntryByUrl("https://news.example/city-council-approves-new-park/");
            assertEquals("https://news.example/images/park.jpg", park.thumbUrl);
            assertEquals("Daily News", park.feedTitle);
            // New entries arrive unread, and the flag is stored as the int 1 rather than a
            // boolean.
            assertEquals(1, park.isUnread);
            assertTrue(park.excerpt.startsWith("The city council approved"));
            // the thumbnail of a post without featured media comes from its content
            assertEquals("https://news.example/images/library.jpg",
                    repo.getEntryByUrl("https://news.example/library-extends-opening-hours/").thumbUrl);
            // The sync records per feed id that a refresh happened, and isFeedRefreshed reads that
            // record back.
            assertTrue(PrefUtils.isFeedRefreshed(app, news.id));

            FeedEntity world = feed("World Report");
            FeedSyncWorker.refreshFeedWork(app, world.id);
            assertEquals(Arrays.asList("River levels fall after floods", "Summit ends with climate deal"), titles(world.id));
            EntryEntity summit = repo.getEntryByUrl("https://world.example/summit-ends-with-climate-deal/");
            assertEquals("https://world.example/images/summit.jpg", summit.thumbUrl);
            assertEquals("Chen Wu", summit.author);

            FeedEntity tech = feed("Tech Notes");
            FeedSyncWorker.refreshFeedWork(app, tech.id);
            assertEquals(Collections.singletonList("Faster builds with caching"), titles(tech.id));
        });
    }

    @Test
    public void resyncKeepsReadAndBookmarkFlagsAndAddsNoDuplicates() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            FeedSyncWorker.refreshFeedWork(app, news.id);
            String park = "https://news.example/city-council-approves-new-park/";
            String marathon = "https://news.example/marathon-closes-roads-on-sunday/";
            // The park is marked read and the marathon bookmarked between the two syncs, so the
            // second sync must match stored rows by URL to keep these flags.
            repo.updateEntriesUnreadByUrl(0, Collections.singletonList(park));
            repo.updateEntriesBookmarkByUrl(1, Collections.singletonList(marathon));

            FeedSyncWorker.refreshFeedWork(app, news.id);
            // Three rows, not six: the second sync merges into the existing rows instead of
            // appending copies.
            assertEquals(3, titles(news.id).size());
            assertEquals(0, repo.getEntryByUrl(park).isUnread);
            assertEquals(1, repo.getEntryByUrl(marathon).isBookmarked);
            // The marathon is still unread, so the bookmark update by URL touched only the
            // bookmark flag.
            assertEquals(1, repo.getEntryByUrl(marathon).isUnread);
        });
    }

    @Test
    public void storageLimitTrimsTheOldestAndAnUnreachableFeedChangesNothing() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            FeedEntity world = feed("World Report");
            FeedSyncWorker.refreshFeedWork(app, news.id);
            // The limit is set after Daily News has stored three entries, so the World Report sync
            // is what raises the total to five and has to trim back to three.
            PrefUtils.setItemsStorageLimit(app, 3);
            FeedSyncWorker.refreshFeedWork(app, world.id);
            List<Integer> ids = repo.getEntriesIds();
            assertEquals(3, ids.size());
            // the oldest of the five, the park (May 1) and the summit (May 2, 18:00 after the library), are gone
            List<String> kept = new ArrayList<>();
            // Titles are read in the order getEntriesIds returns, so the expected list fixes that
            // ordering as well as which three entries survive.
            for (int id : ids) kept.add(repo.getEntryById(id).title);
            assertEquals(Arrays.asList("River levels fall after floods", "Marathon closes roads on Sunday",
                    "Summit ends with climate deal"), kept);

            // a feed the server does not know answers 404: the table stays as it was
            FeedEntity gone = new FeedEntity();
            gone.title = "Gone";
            gone.feedUrl = "https://gone.example/feed";
            gone.siteUrl = "https://gone.example";
            gone.categoryId = news.categoryId;
            repo.insertFeeds(Collections.singletonList(gone));
            // The feed is looked up again by URL to get the id the database assigned on insert.
            FeedSyncWorker.refreshFeedWork(app, repo.getFeedByUrl("https://gone.example/feed").id);
            // Comparing the whole id list shows the failed fetch neither deleted nor added any
            // entry.
            assertEquals(ids, repo.getEntriesIds());
        });
    }

    @Test
    public void searchFindsPostsOnTheSitesAndInStoredEntries() throws Exception {
        // The view model is made outside onDisk; its offline search queues disk work, which
        // awaitDiskIO waits for before the rows are read.
        EntrySearchViewModel viewModel = new EntrySearchViewModel(app);
        TestApplication.onDisk(() -> {
            // World Report is synced first because the offline search for climate can only find
            // entries already stored.
            FeedSyncWorker.refreshFeedWork(app, feed("World Report").id);
            FeedSearchWorker.searchWork(app, "park", null);
        });
        viewModel.searchOfflineEntries("climate");
        TestApplication.awaitDiskIO();
        TestApplication.onDisk(() -> {
            // WordPress search= on Daily News, Blogger posts/search on Dev Blog, and the stored RSS entry
            assertNotNull(repo.getSearchEntryByUrl("https://news.example/city-council-approves-new-park/"));
            assertNotNull(repo.getSearchEntryByUrl("https://news.example/marathon-closes-roads-on-sunday/"));
            // The library post does not match park, and no search row exists for it.
            assertEquals(null, repo.getSearchEntryByUrl("https://news.example/library-extends-opening-hours/"));
            EntrySearchEntity blog = repo.getSearchEntryByUrl("https://devblog.example/2024/05/release-notes/");
            assertEquals("Release notes for May", blog.title);
            assertNotNull(repo.getSearchEntryByUrl("https://world.example/summit-ends-with-climate-deal/"));

            // searching again updates the hits in place
            FeedSearchWorker.searchWork(app, "park", null);
            // A count of one for the park URL under Daily News shows the repeated search kept a
            // single row for it.
            assertEquals(1, repo.getNumSearchEntriesByFeed(feed("Daily News").id, "https://news.example/city-council-approves-new-park/"));
        });
    }

    @Test
    public void aDataPushWithALaunchUrlPostsANotificationThatOpensIt() throws Exception {
        // The keys carry the push fields: title becomes the notification title, CTA the label of
        // the first action, and launchURL an extra on the tap intent.
        Data push = new Data.Builder()
                .putString("notificationId", "n1")
                .putString("title", "Breaking")
                .putString("content", "The park opens today")
                .putString("launchURL", "https://news.example/city-council-approves-new-park/")
                .putString("CTA", "Read")
                .build();
        // The enqueue happens inside onDisk and waits on getResult, so it has completed before
        // notifications are read on the test thread.
        TestApplication.onDisk(() -> WorkManager.getInstance(app).enqueue(
                new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(push).build()).getResult().get());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read", notification.actions[0].title.toString());
        // The content intent is a PendingIntent, so the intent saved in its shadow is what shows a
        // tap would open StartActivity carrying the launch URL.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://news.example/city-council-approves-new-park/", tap.getStringExtra("launchURL"));
    }

    @Test
    public void aPushWithoutCallToActionSyncsAndNotifiesTheNewestEntryOfANotifiedFeed() throws Exception {
        TestApplication.onDisk(() -> {
            // The unique work runs only once its constraints hold, so the test driver marks them
            // met for every instance under that unique name.
            FeedPeriodicSyncWorker.scheduleOneSignalWork(app);
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed_onesignal_sync_work").get()) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
            }
        });
        // The sync triggered by the push leaves seven entries stored across the feeds.
        TestApplication.onDisk(() -> assertEquals(7, repo.getEntriesIds().size()));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, titled with the feed and carrying Marathon, the
        // entry the first test finds newest in Daily News.
        assertEquals(1, posted.size());
        assertEquals("Daily News", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marathon closes roads on Sunday", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
