/*
 * Exercises the seeded database through DataRepository and EntryDao, running each test body on the
 * disk executor, where the app itself reaches the database. Each test gets a fresh TestApplication
 * with its own database. setUp first lets the queued seeding finish. The helpers find seeded feeds
 * by title, build entries whose date string is derived from their millis, and read the ids a
 * paging factory yields, so that they can be compared with the DAO's id arrays.
 */
package feed.reader.app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import feed.reader.app.StartActivity;
import feed.reader.app.TestApplication;
import feed.reader.app.db.dao.feed.EntryDao;
import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.util.PrefUtils;

import androidx.paging.DataSource;
import androidx.room.paging.LimitOffsetDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The database as MyApplication builds and seeds it, through DataRepository. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private TestApplication app;
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        app = (TestApplication) RuntimeEnvironment.getApplication();
        // Without this wait the seeding may still be running, and the tests would see missing
        // categories and feeds.
        TestApplication.awaitDiskIO();
        repo = app.getRepository();
    }

    /**
     * Only feeds returned by getFeedsForFetchByCategory are matched by title. When no title
     * matches, this returns the deep-link feed rather than null.
     */
    private FeedEntity feed(String title) {
        for (CategoryEntity c : repo.getAllCategories()) {
            for (FeedEntity f : repo.getFeedsForFetchByCategory(c.id)) if (title.equals(f.title)) return f;
        }
        return repo.getFeedByUrl("https://deeplink.example/feed");
    }

    /**
     * The date string is "d" plus the millis, so entry(news, "b", 2) stores "d2", which the
     * title-and-date count query matches later. isShowInHome is copied from the feed so that home
     * queries filter these rows as they would filter fetched ones.
     */
    private EntryEntity entry(FeedEntity feed, String url, long dateMillis) {
        EntryEntity e = new EntryEntity();
        e.feedId = feed.id;
        e.feedTitle = feed.title;
        e.isShowInHome = feed.isShowInHome;
        e.url = url;
        e.title = "title " + url;
        e.date = "d" + dateMillis;
        e.dateMillis = dateMillis;
        return e;
    }

    /**
     * The cast to LimitOffsetDataSource lets loadRange read the first 100 rows synchronously,
     * without a PagedList. The tests insert far fewer rows than that.
     */
    private static List<Integer> ids(DataSource.Factory<Integer, EntryEntity> factory) {
        List<Integer> ids = new ArrayList<>();
        for (EntryEntity e : ((LimitOffsetDataSource<EntryEntity>) factory.create()).loadRange(0, 100)) ids.add(e.id);
        return ids;
    }

    /**
     * Boxes the DAO's int[] so it can be compared with assertEquals against the List from ids.
     */
    private static List<Integer> list(int[] array) {
        List<Integer> ids = new ArrayList<>();
        for (int id : array) ids.add(id);
        return ids;
    }

    @Test
    public void seedsTheShippedFeedsAndYoutubeKindsOnce() throws Exception {
        TestApplication.onDisk(() -> {
            List<CategoryEntity> categories = repo.getAllCategories();
            // Seeding order puts News first and Tech second.
            assertEquals(Arrays.asList("News", "Tech"), Arrays.asList(categories.get(0).title, categories.get(1).title));
            FeedEntity deepLink = repo.getFeedByUrl("https://deeplink.example/feed");
            assertEquals(categories.get(0).id, deepLink.categoryId);
            // The deep-link feed is seeded hidden and excluded from fetching, and it belongs to
            // the first category.
            assertEquals(1, deepLink.isHidden);
            assertEquals(0, deepLink.isFetch);
            FeedEntity wordpress = feed("Daily News");
            assertEquals(1, wordpress.isJson);
            assertEquals(1, wordpress.isNotify);
            assertEquals(0, feed("Dev Blog").isShowInHome);
            assertEquals(4, repo.getFeedsForFetch().size());
            assertEquals(2, repo.getFeedsForSearch().size());
            assertEquals(1, repo.getFeedsForNotification().size());

            // The two YouTube kinds come back channel first.
            List<ModuleMavEntity> kinds = repo.getAllMavModulesBySubModuleId("sub_module_youtube");
            assertEquals(2, kinds.size());
            assertEquals(1, kinds.get(0).isChannel);
            assertEquals(0, kinds.get(1).isChannel);
            assertEquals("1", PrefUtils.getModuleFeedsJsonVersion(app));

            // the same version seeds nothing again
            app.loadDefaultData();
            assertEquals(2, repo.getAllCategories().size());
            assertEquals(2, repo.getAllMavModulesBySubModuleId("sub_module_youtube").size());
            // another version re-seeds the feeds and leaves no entries of the old ones
            repo.insertEntry(entry(wordpress, "old", 1));
            // A stored version of "0" differs from the seeded "1", which makes loadDefaultData
            // re-seed. Entry "old" belonged to a replaced feed and must be gone afterwards.
            PrefUtils.setModuleFeedsJsonVersion(app, "0");
            app.loadDefaultData();
            assertNull(repo.getEntryByUrl("old"));
        });
    }

    @Test
    public void pagingSourcesAndPagerIdsAgreeNewestFirst() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            FeedEntity world = feed("World Report");
            FeedEntity tech = feed("Tech Notes");
            FeedEntity dev = feed("Dev Blog");
            // The dates are 100 to 400, and w1 and n2 tie at 300, which tests the tie-break.
            // Expected home order: n2, w1, t1, n1.
            repo.insertEntries(Arrays.asList(entry(news, "n1", 100), entry(world, "w1", 300),
                    entry(tech, "t1", 200), entry(dev, "d1", 400), entry(news, "n2", 300)));
            EntryDao dao = repo.getDatabase().entryDao();

            List<Integer> all = ids(dao.loadAllEntriesNewestFirst());
            assertEquals(4, all.size()); // the Dev Blog entry is not shown at home
            // The paging source and the id array must list the same rows in the same order.
            assertEquals(all, list(dao.getEntryIdsNewestFirst()));
            long previous = Long.MAX_VALUE;
            for (int id : all) {
                long millis = repo.getEntryById(id).dateMillis;
                assertTrue(millis <= previous);
                previous = millis;
            }
            // equal dates: the later insert first
            assertEquals("n2", repo.getEntryUrlById(all.get(0)));

            int newsCategory = news.categoryId;
            assertEquals(ids(dao.loadAllEntriesByCategoryNewestFirst(newsCategory)), list(dao.getEntryIdsByCategoryNewestFirst(newsCategory)));
            // Three of the five inserted entries fall in the Daily News feed's category.
            assertEquals(3, dao.getEntryIdsByCategoryNewestFirst(newsCategory).length);
            assertEquals(ids(dao.loadAllEntriesByFeedNewestFirst(news.id)), list(dao.getEntryIdsByFeedNewestFirst(news.id)));
            // Only n1 and n2 belong to the Daily News feed.
            assertEquals(2, dao.getEntryIdsByFeedNewestFirst(news.id).length);

            repo.updateEntriesBookmarkByUrl(1, Arrays.asList("t1", "n1"));
            // Bookmarks follow the same newest-first order, so t1 (200) comes before n1 (100)
            // regardless of the order passed in.
            assertEquals(Arrays.asList("t1", "n1"), urls(ids(dao.loadAllBookmarkedEntriesNewestFirst())));
        });
    }

    /**
     * Looks up each id separately and keeps the input order, so order assertions hold.
     */
    private List<String> urls(List<Integer> ids) {
        List<String> urls = new ArrayList<>();
        for (int id : ids) urls.add(repo.getEntryUrlById(id));
        return urls;
    }

    @Test
    public void readAndBookmarkFlagsCountsAndTrimmingByUrlAndId() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            repo.insertEntries(Arrays.asList(entry(news, "a", 1), entry(news, "b", 2), entry(news, "c", 3)));
            // Unread flag 0 marks a and c read. The read list has no asserted order, hence the
            // sort.
            repo.updateEntriesUnreadByUrl(0, Arrays.asList("a", "c"));
            List<String> read = repo.getReadEntriesUrls();
            Collections.sort(read);
            assertEquals(Arrays.asList("a", "c"), read);
            repo.updateEntriesBookmarkByUrl(1, Collections.singletonList("b"));
            assertEquals(Collections.singletonList("b"), repo.getBookmarkedEntriesUrls());

            assertEquals(1, repo.getNumEntriesByFeed(news.id, "b"));
            assertEquals(0, repo.getNumEntriesByFeed(news.id, "x"));
            // This overload matches by title and date string: "title b" and "d2" are what entry()
            // built for b with millis 2, while "d3" matches nothing.
            assertEquals(1, repo.getNumEntriesByFeed(news.id, "title b", "d2"));
            assertEquals(0, repo.getNumEntriesByFeed(news.id, "title b", "d3"));
            assertEquals("b", repo.getEntryByFeedIdAndUrl(news.id, "b").url);

            // newest first: the storage limit keeps the head of this list
            List<Integer> ids = repo.getEntriesIds();
            assertEquals(Arrays.asList("c", "b", "a"), urls(ids));
            // The list is c, b, a, so subList(2, 3) holds only the id of a, the oldest. Deleting
            // it by id and then c by url leaves b.
            repo.deleteEntriesByIds(ids.subList(2, 3));
            repo.deleteEntriesByUrls(Collections.singletonList("c"));
            assertEquals(Collections.singletonList("b"), urls(repo.getEntriesIds()));
            assertNull(repo.getEntryByUrl("a"));
        });
    }

    @Test
    public void searchTableInsertsUpdatesAndMarksRead() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity news = feed("Daily News");
            EntrySearchEntity hit = new EntrySearchEntity();
            hit.feedId = news.id;
            hit.url = "s1";
            hit.title = "Search hit";
            hit.date = "2024";
            EntrySearchEntity other = new EntrySearchEntity();
            other.feedId = news.id;
            other.url = "s2";
            // One row id comes back for each inserted search entity.
            List<Long> rowIds = repo.insertEntrySearchResult(Arrays.asList(hit, other));
            assertEquals(2, rowIds.size());

            assertEquals(1, repo.getNumSearchEntriesByFeed(news.id, "s1"));
            assertEquals(0, repo.getNumSearchEntriesByFeed(news.id, "s3"));
            assertEquals(1, repo.getNumSearchEntriesByFeed(news.id, "Search hit", "2024"));

            EntrySearchEntity stored = repo.getSearchEntryByFeedIdAndUrl(news.id, "s1");
            stored.title = "Renamed";
            // The return value is the number of rows updated: one for the single stored entry.
            assertEquals(1, repo.updateSearchResult(Collections.singletonList(stored)));
            repo.updateSearchEntriesUnreadByUrl(0, Collections.singletonList("s1"));
            EntrySearchEntity updated = repo.getSearchEntryByUrl("s1");
            assertEquals("Renamed", updated.title);
            assertEquals(0, updated.isUnread);
            // s2 was inserted without setting isUnread and still reads 1, so marking s1 read
            // touches only that url.
            assertEquals(1, repo.getSearchEntryByUrl("s2").isUnread);
        });
    }

    @Test
    public void clearDataAtStartEmptiesTheDeepLinkFeedAndTheSearchResults() throws Exception {
        TestApplication.onDisk(() -> {
            FeedEntity deepLink = repo.getFeedByUrl("https://deeplink.example/feed");
            FeedEntity news = feed("Daily News");
            repo.insertEntries(Arrays.asList(entry(deepLink, "deep", 1), entry(news, "kept", 2)));
            EntrySearchEntity hit = new EntrySearchEntity();
            hit.url = "s";
            repo.insertEntrySearchResult(Collections.singletonList(hit));
            // The refreshed flag is per feed id, and clearData is expected to reset it.
            PrefUtils.setIsFeedRefreshed(app, news.id, true);

            // clearData empties the deep-link feed's entries and all search results, keeps other
            // feeds' entries and clears the refreshed flag.
            StartActivity.clearData(app);

            assertNull(repo.getEntryByUrl("deep"));
            assertEquals("kept", repo.getEntryByUrl("kept").url);
            assertNull(repo.getSearchEntryByUrl("s"));
            assertTrue(!PrefUtils.isFeedRefreshed(app, news.id));
        });
    }
}
