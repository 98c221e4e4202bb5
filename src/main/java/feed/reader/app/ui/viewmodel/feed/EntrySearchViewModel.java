/*
 * Backs an entry search screen with a paged view of the stored search-result table and two ways to
 * fill that table: search hands the query to FeedSearchWorker, and searchOfflineEntries copies
 * matching local entries into it on the disk executor. getSearchResult stays null until
 * loadSearchResult attaches a paged source built from the search DAO. deleteAllSearchResult sets a
 * cancel-trigger preference and then queues a delete of every search row. getWorkInfo exposes
 * WorkManager status for a tag so the screen can follow the worker.
 */
package feed.reader.app.ui.viewmodel.feed;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.service.feed.FeedSearchWorker;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class EntrySearchViewModel extends AndroidViewModel {

    private static final String TAG = EntrySearchViewModel.class.getSimpleName();
    private static final int PAGE_SIZE = 20;
    /**
     * Each view model creates its own AppExecutors; diskIO() supplies the executor used for paging
     * fetches and for the database work below.
     */
    private final AppExecutors mAppExecutors = new AppExecutors();
    private final WorkManager mWorkManager;
    private final DataRepository mRepo;
    /**
     * Starts as null and only receives values after loadSearchResult attaches a paged source; the
     * UI reads it through getSearchResult.
     */
    private final MediatorLiveData<PagedList<EntrySearchEntity>> mObservableSearchResult;

    public EntrySearchViewModel(Application application) {
        super(application);

        mWorkManager = WorkManager.getInstance(application.getApplicationContext());

        // The cast requires the Application to be MyApplication, otherwise construction throws
        // ClassCastException.
        mRepo = ((MyApplication) application).getRepository();

        mObservableSearchResult = new MediatorLiveData<>();

        // set by default null, until we get data from the database.
        mObservableSearchResult.setValue(null);
    }

    public LiveData<PagedList<EntrySearchEntity>> getSearchResult() {
        return mObservableSearchResult;
    }

    /**
     * Load search result via paging strategy
     */
    public void loadSearchResult() {
        // Each call builds a new paged LiveData and adds it as another source; sources added by
        // earlier calls are not removed here, and postValue forwards every PagedList they emit to
        // the mediator's observers.
        LiveData<PagedList<EntrySearchEntity>> entries = getLiveSearchResult();
        mObservableSearchResult.addSource(entries, mObservableSearchResult::postValue);
    }

    private LiveData<PagedList<EntrySearchEntity>> getLiveSearchResult() {
        // Rows are pulled from the DAO's data source in pages of PAGE_SIZE (20) on the disk IO
        // executor, so page loads run off the calling thread.
        return new LivePagedListBuilder<>(
                mRepo.getDatabase().entrySearchDao().loadSearchResult(), PAGE_SIZE)
                .setFetchExecutor(mAppExecutors.diskIO())
                .build();
    }

    /**
     * Start search worker
     *
     * @param query query from search box
     */
    public void search(String query, Bundle args) {
        Context context = getApplication().getApplicationContext();
        // Scheduling is left to FeedSearchWorker; results arrive asynchronously, and their
        // progress can be followed with getWorkInfo using the worker's tag.
        FeedSearchWorker.searchWork(context, query, args);
    }

    public LiveData<List<WorkInfo>> getWorkInfo(@NonNull String tag) {
        return mWorkManager.getWorkInfosByTagLiveData(tag);
    }

    /**
     * Delete all search result
     */
    public void deleteAllSearchResult() {
        Context context = getApplication().getApplicationContext();
        // The preference flag is set first, on the calling thread, and the table delete is only
        // queued afterwards on the disk executor, so the delete finishes some time after this
        // method returns.
        PrefUtils.setCancelWorkerTrigger(context);
        mAppExecutors.diskIO().execute(mRepo::deleteAllEntrySearchResult);
    }

    /**
     * Search offline entries
     *
     * @param query query from search box
     */
    public void searchOfflineEntries(String query) {
        // The whole search runs on the disk executor; an exception from the query or from the
        // insert is caught by the outer handler and abandons the whole batch, printing the trace
        // only in debug builds.
        mAppExecutors.diskIO().execute(() -> {
            try {
                List<EntryEntity> entryResults = mRepo.getDatabase().entryDao().searchAllEntries(query);
                // A null or empty result ends the task without touching the search table.
                if (entryResults != null && !entryResults.isEmpty()) {
                    List<EntrySearchEntity> newEntries = new ArrayList<>();
                    for (int i = 0; i < entryResults.size(); i++) {
                        try {
                            EntryEntity entryResult = entryResults.get(i);

                            EntrySearchEntity newEntry = new EntrySearchEntity();
                            newEntry.feedId = entryResult.feedId;
                            newEntry.feedTitle = entryResult.feedTitle;
                            newEntry.isShowInHome = entryResult.isShowInHome;
                            newEntry.isHidden = entryResult.isHidden;
                            newEntry.isVisitWebsite = entryResult.isVisitWebsite;

                            newEntry.title = entryResult.title;
                            newEntry.author = entryResult.author;
                            newEntry.date = entryResult.date;
                            newEntry.dateMillis = entryResult.dateMillis;
                            // timeStamp records the copy time, not the entry date; every other
                            // field is taken straight from the stored entry.
                            newEntry.timeStamp = System.currentTimeMillis();
                            newEntry.url = entryResult.url;
                            newEntry.thumbUrl = entryResult.thumbUrl;
                            newEntry.content = entryResult.content;
                            newEntry.excerpt = entryResult.excerpt;
                            newEntry.isUnread = entryResult.isUnread;
                            newEntry.isBookmarked = entryResult.isBookmarked;

                            // Entries whose url already has a stored search row are skipped, so
                            // repeating an offline search for the same query does not add those
                            // urls a second time.
                            if (!isEntryUrlExists(mRepo, newEntry)) {
                                newEntries.add(newEntry);
                            }
                        } catch (Exception e) {
                            if (BuildConfig.DEBUG) e.printStackTrace();
                        }
                    }

                    if (!newEntries.isEmpty()) {
                        // One insert call covers the whole batch; the returned row ids are used
                        // only for the debug log.
                        List<Long> rowIds = mRepo.insertEntrySearchResult(newEntries);
                        if (BuildConfig.DEBUG)
                            Timber.tag(TAG).d("%s new entrie(s) inserted! IDs= %s", String.valueOf(rowIds.size()), Arrays.toString(rowIds.toArray()));
                    }
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        });
    }

    /**
     * Check is entry url exists
     *
     * @param repo  DataRepository
     * @param entry EntrySearchEntity
     * @return true if entry url exists otherwise false
     */
    private boolean isEntryUrlExists(@NonNull DataRepository repo, @NonNull EntrySearchEntity entry) {
        boolean result = false;
        try {
            // If the lookup throws, result stays false and the entry is treated as new.
            EntrySearchEntity entryResult = repo.getSearchEntryByUrl(entry.url);
            result = entryResult != null;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return result;
    }
}
