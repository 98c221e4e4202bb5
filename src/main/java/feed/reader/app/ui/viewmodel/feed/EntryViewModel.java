/*
 * Exposes a paged list of stored feed entries whose source is chosen from a Bundle (bookmarks, one
 * category, one feed, or everything) and starts FeedSyncWorker jobs to refresh a category's feeds
 * or a single feed. Observers read getPagedEntries, which stays null until loadPagedEntries
 * attaches a paged source, and getWorkInfo reports WorkManager status for a tag.
 */
package feed.reader.app.ui.viewmodel.feed;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import feed.reader.app.MyApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.service.feed.FeedSyncWorker;
import feed.reader.app.util.AppExecutors;

import java.util.List;
import java.util.Objects;

public class EntryViewModel extends AndroidViewModel {

    private static final int PAGE_SIZE = 20;
    private final AppExecutors mAppExecutors = new AppExecutors();
    private final WorkManager mWorkManager;
    private final DataRepository mRepo;
    private final MediatorLiveData<PagedList<EntryEntity>> mObservablePagedEntries;

    public EntryViewModel(Application application) {
        super(application);

        mWorkManager = WorkManager.getInstance(application.getApplicationContext());

        mRepo = ((MyApplication) application).getRepository();

        mObservablePagedEntries = new MediatorLiveData<>();

        // set by default null, until we get data from the database.
        mObservablePagedEntries.setValue(null);
    }

    public LiveData<PagedList<EntryEntity>> getPagedEntries() {
        return mObservablePagedEntries;
    }

    /**
     * Load paged entries via paging strategy
     *
     * @param args "position" 2 loads the bookmark list, otherwise "is_category"/"cat_id" or "feed_id" select the entries
     */
    public void loadPagedEntries(@NonNull Bundle args) {
        LiveData<PagedList<EntryEntity>> entries = getPagedEntries(args);
        // Every call adds another source to the mediator; sources attached by earlier calls remain
        // attached.
        mObservablePagedEntries.addSource(entries, mObservablePagedEntries::postValue);
    }

    private LiveData<PagedList<EntryEntity>> getPagedEntries(@NonNull Bundle args) {
        int source = args.getInt("position");
        // A missing feed_id reads as -1, and any value of 0 or less falls through to the
        // all-entries list.
        int feedId = args.getInt("feed_id", -1);
        boolean isCategory = args.getBoolean("is_category");

        DataSource.Factory<Integer, EntryEntity> factory;
        // Position 2 takes priority over every other key, so the category and feed keys are
        // ignored. Objects.equals boxes both ints and compares their values, the same as source ==
        // 2.
        if (Objects.equals(source, 2)) {
            factory = mRepo.getDatabase().entryDao().loadAllBookmarkedEntriesNewestFirst();
        } else {
            if (isCategory) {
                // A missing cat_id reads as 0.
                int catId = args.getInt("cat_id");
                factory = mRepo.getDatabase().entryDao().loadAllEntriesByCategoryNewestFirst(catId);
            } else {
                if (feedId > 0) {
                    factory = mRepo.getDatabase().entryDao().loadAllEntriesByFeedNewestFirst(feedId);
                } else {
                    // Example: position 0, is_category false and no feed_id gives feedId -1, so
                    // all entries are loaded newest first.
                    factory = mRepo.getDatabase().entryDao().loadAllEntriesNewestFirst();
                }
            }
        }

        // Pages of PAGE_SIZE (20) rows are loaded on the disk IO executor.
        return new LivePagedListBuilder<>(factory, PAGE_SIZE)
                .setFetchExecutor(mAppExecutors.diskIO())
                .build();
    }

    /**
     * Start feed sync worker to refresh category's feed
     */
    public void refreshCatFeeds(int catId, boolean isCategory) {
        Context context = getApplication().getApplicationContext();
        // The isCategory flag is passed through unchanged; FeedSyncWorker decides how the work is
        // scheduled.
        FeedSyncWorker.refreshCatFeedsWork(context, catId, isCategory);
    }

    /**
     * Start feed sync worker to refresh feed
     */
    public void refreshFeed(int feedId) {
        Context context = getApplication().getApplicationContext();
        FeedSyncWorker.refreshFeedWork(context, feedId);
    }

    public LiveData<List<WorkInfo>> getWorkInfo(@NonNull String tag) {
        return mWorkManager.getWorkInfosByTagLiveData(tag);
    }
}
