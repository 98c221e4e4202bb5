/*
 * Single access point to the app database: every data method forwards one call to a DAO taken from
 * the stored AppDatabase and returns its result unchanged, except insertEntry, which narrows the
 * row id to int. The methods group by DAO: categories, feeds, entries, search results, MAV
 * modules, and the YouTube video and search tables. Entry and search-result calls come in parallel
 * pairs that differ only in the DAO they use. Apart from the database reference it holds no cache
 * or state, so every read goes straight to a DAO.
 */
package feed.reader.app.db;

import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;

import java.util.List;

/**
 * Repository handling the work with the app database.
 */
public class DataRepository {

    /**
     * The one shared instance, created lazily by getInstance.
     */
    private static DataRepository mInstance;

    private final AppDatabase mDatabase;

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private DataRepository(final AppDatabase database) {

        mDatabase = database;
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check, taken under the class lock, stops two threads from both constructing one. The
     * database argument is used only on the first call; later calls return the existing instance
     * and ignore the database they pass.
     */
    public static DataRepository getInstance(final AppDatabase database) {

        if (mInstance == null) {
            synchronized (DataRepository.class) {
                if (mInstance == null) {
                    mInstance = new DataRepository(database);
                }
            }
        }
        return mInstance;
    }

    /**
     * Exposes the wrapped database to callers that need a DAO this class does not forward, as
     * DataGenerator's methods do.
     */
    public AppDatabase getDatabase() {
        return mDatabase;
    }

    public List<CategoryEntity> getAllCategories() {
        return mDatabase.categoryDao().getAllCategories();
    }

    public void deleteAllCategories() {
        mDatabase.categoryDao().deleteAllCategories();
    }

    public void insertFeeds(List<FeedEntity> feeds) {
        mDatabase.feedDao().insertAll(feeds);
    }

    public List<FeedEntity> getFeedsForFetch() {
        return mDatabase.feedDao().loadFeedsForFetch();
    }

    /**
     * Overload that adds a feed id to the fetch query; which feeds qualify is decided entirely by
     * the DAO.
     */
    public List<FeedEntity> getFeedsForFetch(int feedId) {
        return mDatabase.feedDao().loadFeedsForFetch(feedId);
    }

    public List<FeedEntity> getFeedsForFetchByCategory(int categoryId) {
        return mDatabase.feedDao().loadFeedsForFetchByCategory(categoryId);
    }

    public List<FeedEntity> getFeedsForNotification() {
        return mDatabase.feedDao().loadFeedsForNotification();
    }

    public List<FeedEntity> getFeedsForSearch() {
        return mDatabase.feedDao().loadFeedsForSearch();
    }

    public FeedEntity getFeedForSearchBySiteUrl(String siteUrl) {
        return mDatabase.feedDao().getFeedForSearchBySiteUrl(siteUrl);
    }

    public FeedEntity getFeedById(int feedId) {
        return mDatabase.feedDao().getFeedById(feedId);
    }

    public FeedEntity getFeedByUrl(String url) {
        return mDatabase.feedDao().getFeedByUrl(url);
    }

    public void deleteAllFeeds() {
        mDatabase.feedDao().deleteAllFeeds();
    }

    public List<Long> insertEntries(List<EntryEntity> entries) {
        return mDatabase.entryDao().insertEntries(entries);
    }

    /**
     * The DAO's long result is cast to int, so callers get an int id; a value outside int range
     * would wrap.
     */
    public int insertEntry(EntryEntity entry) {
        return (int) mDatabase.entryDao().insertEntry(entry);
    }

    public List<Long> insertEntrySearchResult(List<EntrySearchEntity> entries) {
        return mDatabase.entrySearchDao().insertEntrySearchResult(entries);
    }

    /**
     * Passes back whatever int the DAO reports for the batch update.
     */
    public int updateEntries(List<EntryEntity> entries) {
        return mDatabase.entryDao().updateEntries(entries);
    }

    public int updateSearchResult(List<EntrySearchEntity> entries) {
        return mDatabase.entrySearchDao().updateEntries(entries);
    }

    public EntryEntity loadEntryById(int entryId) {
        return mDatabase.entryDao().loadEntryById(entryId);
    }

    public List<Integer> getEntriesIds() {
        return mDatabase.entryDao().loadEntriesIds();
    }

    public EntryEntity getEntryByFeedIdAndUrl(int feedId, String url) {
        return mDatabase.entryDao().getEntryByFeedIdAndUrl(feedId, url);
    }

    /**
     * The "Search" variants query the search-result DAO instead of the entry DAO.
     */
    public EntrySearchEntity getSearchEntryByFeedIdAndUrl(int feedId, String url) {
        return mDatabase.entrySearchDao().getEntryByFeedIdAndUrl(feedId, url);
    }

    public EntryEntity getEntryById(int entryId) {
        return mDatabase.entryDao().getEntryById(entryId);
    }

    public EntryEntity getEntryByUrl(String url) {
        return mDatabase.entryDao().getEntryByUrl(url);
    }

    public EntrySearchEntity getSearchEntryByUrl(String url) {
        return mDatabase.entrySearchDao().getEntryByUrl(url);
    }

    public String getEntryUrlById(int entryId) {
        return mDatabase.entryDao().getEntryUrlById(entryId);
    }

    public List<String> getReadEntriesUrls() {
        return mDatabase.entryDao().loadReadEntriesUrls();
    }

    /**
     * isUnread goes through as a plain int flag; the search and bookmark variants below use the
     * same flag-plus-urls shape.
     */
    public void updateEntriesUnreadByUrl(int isUnread, List<String> urls) {
        mDatabase.entryDao().updateEntriesUnreadByUrl(isUnread, urls);
    }

    public void updateSearchEntriesUnreadByUrl(int isUnread, List<String> urls) {
        mDatabase.entrySearchDao().updateEntriesUnreadByUrl(isUnread, urls);
    }

    public List<String> getBookmarkedEntriesUrls() {
        return mDatabase.entryDao().loadBookmarkedEntriesUrls();
    }

    public void updateEntriesBookmarkByUrl(int isBookmarked, List<String> urls) {
        mDatabase.entryDao().updateEntriesBookmarkByUrl(isBookmarked, urls);
    }

    /**
     * Overloaded below with a title-and-date variant; both pass the feed id and differ only in
     * which values the DAO matches on.
     */
    public int getNumEntriesByFeed(int feedId, String url) {
        return mDatabase.entryDao().getNumEntriesByFeed(feedId, url);
    }

    public int getNumSearchEntriesByFeed(int feedId, String url) {
        return mDatabase.entrySearchDao().getNumEntriesByFeed(feedId, url);
    }

    public int getNumEntriesByFeed(int feedId, String title, String date) {
        return mDatabase.entryDao().getNumEntriesByFeed(feedId, title, date);
    }

    public int getNumSearchEntriesByFeed(int feedId, String title, String date) {
        return mDatabase.entrySearchDao().getNumEntriesByFeed(feedId, title, date);
    }

    /**
     * Scoped to a single feed; the url- and id-based deletes below target individual entries
     * instead.
     */
    public void deleteEntriesByFeedId(int feedId) {
        mDatabase.entryDao().deleteEntriesByFeedId(feedId);
    }

    public void deleteEntryByUrl(String url) {
        mDatabase.entryDao().deleteEntryByUrl(url);
    }

    public void deleteEntriesByUrls(List<String> urls) {
        mDatabase.entryDao().deleteEntriesByUrls(urls);
    }

    public void deleteEntriesByIds(List<Integer> entryIds) {
        mDatabase.entryDao().deleteEntriesByIds(entryIds);
    }

    public void deleteEntrySearchResultByUrl(String url) {
        mDatabase.entrySearchDao().deleteEntrySearchResultByUrl(url);
    }

    public void deleteAllEntrySearchResult() {
        mDatabase.entrySearchDao().deleteAllEntrySearchResult();
    }

    /**
     * Entities built by DataGenerator.populateMavModules, which does not insert them itself, can
     * be stored through this call.
     */
    public void insertMavModules(List<ModuleMavEntity> moduleList) {
        mDatabase.mavModuleDao().insertMavModules(moduleList);
    }

    public int updateMavModules(List<ModuleMavEntity> mavModules) {
        return mDatabase.mavModuleDao().updateMavModules(mavModules);
    }

    public List<ModuleMavEntity> getAllMavModules() {
        return mDatabase.mavModuleDao().getAllMavModules();
    }

    public List<ModuleMavEntity> getAllMavModulesBySubModuleId(String subModuleId) {
        return mDatabase.mavModuleDao().getAllMavModulesBySubModuleId(subModuleId);
    }

    /**
     * Looks up by the string uniqueId, which DataGenerator fills from the kind id in the JSON.
     */
    public ModuleMavEntity getYoutubeKindByUniqueId(String uniqueId) {
        return mDatabase.mavModuleDao().getYoutubeKindByUniqueId(uniqueId);
    }

    /**
     * Unlike the search-table insert below, this one passes the DAO's long[] result back to the
     * caller.
     */
    public long[] insertYoutubeVideos(List<YoutubeVideoEntity> youtubeVideos) {
        return mDatabase.youtubeVideoDao().insertYoutubeVideos(youtubeVideos);
    }

    public void insertYoutubeSearchedVideos(List<YoutubeSearchEntity> youtubeVideos) {
        mDatabase.youtubeSearchDao().insertYoutubeVideos(youtubeVideos);
    }

    public int updateYoutubeVideos(List<YoutubeVideoEntity> youtubeVideos) {
        return mDatabase.youtubeVideoDao().updateYoutubeVideos(youtubeVideos);
    }

    /**
     * kindId here is an int, unlike the string uniqueId used by getYoutubeKindByUniqueId.
     */
    public YoutubeVideoEntity getYoutubeVideoByKindIdAndVideoId(int kindId, String videoId) {
        return mDatabase.youtubeVideoDao().getYoutubeVideoByKindIdAndVideoId(kindId, videoId);
    }

    public List<YoutubeVideoEntity> getYoutubeVideoList() {
        return mDatabase.youtubeVideoDao().getYoutubeVideoList();
    }

    public int getNumYoutubeVideosByKind(int kindId, String videoId) {
        return mDatabase.youtubeVideoDao().getNumYoutubeVideosByKind(kindId, videoId);
    }

    public void deleteAllYoutubeVideosByKindId(int kindId) {
        mDatabase.youtubeVideoDao().deleteAllYoutubeVideosByKindId(kindId);
    }

    /**
     * Deletes the given entities and returns the DAO's int result, whereas
     * deleteAllYoutubeVideosByKindId works from an id alone.
     */
    public int deleteAllYoutubeVideos(List<YoutubeVideoEntity> youtubeVideos) {
        return mDatabase.youtubeVideoDao().deleteAllYoutubeVideos(youtubeVideos);
    }

    /**
     * Takes no filter, so every call clears the YouTube search table as the DAO defines it.
     */
    public void deleteYoutubeSearchedVideos() {
        mDatabase.youtubeSearchDao().deleteYoutubeSearchedVideos();
    }
}
