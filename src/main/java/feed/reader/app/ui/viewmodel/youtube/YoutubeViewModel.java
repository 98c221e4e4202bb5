/*
 * Serves two paged YouTube video lists, stored channel or playlist videos for a kind id and stored
 * search results, and starts background workers to fetch more rows when a list is empty or
 * scrolled to its end. Paging boundary callbacks call refresh, loadMore or loadMoreSearchResults.
 * Those methods read two PrefUtils values, a searching flag and a next-page token, to choose
 * between an initial fetch and a next page, and to start nothing while a fetch is flagged as
 * running. Kind-scoped variants of those preferences serve channel and playlist lists, and the
 * variants without a kind serve search. The delete methods clear rows on the disk executor.
 */
package feed.reader.app.ui.viewmodel.youtube;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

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
import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.service.modules.youtube.YoutubeKindVideoWorker;
import feed.reader.app.service.modules.youtube.YoutubeSearchWorker;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.PrefUtils;

import java.util.List;

import timber.log.Timber;

public class YoutubeViewModel extends AndroidViewModel {

    /**
     * Read by the search list's end-of-list callback at the moment it fires, so it has to hold the
     * current query before the searched list reaches its end; loadMoreSearchResults expects a
     * non-null value.
     */
    public String mQuery;
    public static final int PAGE_SIZE = 20;
    private final AppExecutors mExecutors = new AppExecutors();
    private final WorkManager mWorkManager;
    private final DataRepository mRepo;
    private final MediatorLiveData<PagedList<YoutubeSearchEntity>> mObservableSearchedVideos;
    /**
     * Both mediators start at null and only emit after the matching load method attaches a source.
     */
    private final MediatorLiveData<PagedList<YoutubeVideoEntity>> mObservablePagedVideos;

    public YoutubeViewModel(Application application) {
        super(application);

        mWorkManager = WorkManager.getInstance(application.getApplicationContext());

        mRepo = ((MyApplication) application).getRepository();

        mObservableSearchedVideos = new MediatorLiveData<>();
        mObservablePagedVideos = new MediatorLiveData<>();

        // set by default null, until we get data from the database.
        mObservableSearchedVideos.setValue(null);
        mObservablePagedVideos.setValue(null);
    }

    public LiveData<PagedList<YoutubeVideoEntity>> getPagedVideos() {
        return mObservablePagedVideos;
    }

    /**
     * Load paged videos via paging strategy
     */
    public void loadPagedVideos(int kindId, @NonNull String uniqueId, boolean isChannel) {
        // isChannel selects which DAO query feeds the list and is passed to the boundary
        // callbacks, so later fetches target the same kind. Each call adds another source, and
        // earlier ones stay attached.
        LiveData<PagedList<YoutubeVideoEntity>> videos = isChannel ?
                getPagedChannelVideos(kindId, uniqueId) : getPagedPlaylistVideos(kindId, uniqueId);
        mObservablePagedVideos.addSource(videos, mObservablePagedVideos::postValue);
    }

    private LiveData<PagedList<YoutubeVideoEntity>> getPagedChannelVideos(int kindId, @NonNull String uniqueId) {
        // Placeholders are on, the first load hint and the page size are both 20, and the prefetch
        // distance is 5, so the list asks for more data once access comes within 5 items of the
        // loaded edge.
        PagedList.Config.Builder builder = new PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPrefetchDistance(5)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .setPageSize(PAGE_SIZE);
        return new LivePagedListBuilder<>(
                mRepo.getDatabase().youtubeVideoDao().loadPagedYoutubeChannelVideos(kindId), builder.build())
                .setFetchExecutor(mExecutors.diskIO())
                .setBoundaryCallback(new PagedList.BoundaryCallback<YoutubeVideoEntity>() {
                    @Override
                    public void onZeroItemsLoaded() {
                        // Fires when the stored query returns no rows; this requests an initial
                        // fetch rather than a next page.
                        refresh(kindId, uniqueId, true);
                    }

                    @Override
                    public void onItemAtEndLoaded(@NonNull YoutubeVideoEntity itemAtEnd) {
                        // Fires once the last stored row has been loaded; loadMore only starts
                        // work if a next-page token was saved.
                        loadMore(kindId, uniqueId, true);
                    }
                })
                .build();
    }

    /**
     * Same setup as the channel list, but it reads playlist videos and passes isChannel false to
     * the callbacks.
     */
    private LiveData<PagedList<YoutubeVideoEntity>> getPagedPlaylistVideos(int kindId, @NonNull String uniqueId) {
        PagedList.Config.Builder builder = new PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPrefetchDistance(5)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .setPageSize(PAGE_SIZE);
        return new LivePagedListBuilder<>(
                mRepo.getDatabase().youtubeVideoDao().loadPagedYoutubePlaylistVideos(kindId), builder.build())
                .setFetchExecutor(mExecutors.diskIO())
                .setBoundaryCallback(new PagedList.BoundaryCallback<YoutubeVideoEntity>() {
                    @Override
                    public void onZeroItemsLoaded() {
                        refresh(kindId, uniqueId, false);
                    }

                    @Override
                    public void onItemAtEndLoaded(@NonNull YoutubeVideoEntity itemAtEnd) {
                        loadMore(kindId, uniqueId, false);
                    }
                })
                .build();
    }

    public void refresh(int kindId, @NonNull String uniqueId, boolean isChannel) {
        if (BuildConfig.DEBUG)
            Timber.d("refresh() kindId= %s, uniqueId= %s, isChannel= %s", kindId, uniqueId, isChannel);

        Context context = getApplication().getApplicationContext();
        String nextPageToken = PrefUtils.getYoutubeNextPageToken(context, kindId);
        // An initial fetch only happens when no fetch is flagged for this kind and no next-page
        // token is stored; a stored token means earlier pages were already fetched, which is
        // loadMore's case.
        if (!PrefUtils.isYoutubeSearching(context, kindId) && TextUtils.isEmpty(nextPageToken)) {
            // The flag is set before enqueueing, so further boundary callbacks return early while
            // it stays set.
            PrefUtils.setIsYoutubeSearching(context, kindId, true);
            YoutubeKindVideoWorker.refreshWork(context, kindId, uniqueId, isChannel);
        }
    }

    public void loadMore(int kindId, @NonNull String uniqueId, boolean isChannel) {
        if (BuildConfig.DEBUG)
            Timber.d("loadMore() kindId= %s, uniqueId= %s, isChannel= %s", kindId, uniqueId, isChannel);

        Context context = getApplication().getApplicationContext();
        String nextPageToken = PrefUtils.getYoutubeNextPageToken(context, kindId);
        // This mirrors refresh but requires a non-empty token. Example: with an empty token and
        // the flag false, refresh starts work and loadMore does nothing; with a token and the flag
        // false, it is the reverse; with the flag true, neither starts work.
        if (!PrefUtils.isYoutubeSearching(context, kindId) && !TextUtils.isEmpty(nextPageToken)) {
            PrefUtils.setIsYoutubeSearching(context, kindId, true);
            YoutubeKindVideoWorker.loadMoreWork(context, kindId, uniqueId, isChannel);
        }
    }

    public void deleteAllVideosByKindId(int kindId) {
        // Runs on the disk executor; failures are swallowed, and the trace is printed only in
        // debug builds.
        mExecutors.diskIO().execute(() -> {
            try {
                mRepo.deleteAllYoutubeVideosByKindId(kindId);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        });
    }

    public LiveData<PagedList<YoutubeSearchEntity>> getSearchedVideos() {
        return mObservableSearchedVideos;
    }

    /**
     * Load searched videos via paging strategy
     */
    public void loadSearchedVideos() {
        // The try also covers building the list, so an exception there leaves the mediator without
        // a source and still null.
        try {
            PagedList.Config.Builder builder = new PagedList.Config.Builder()
                    .setEnablePlaceholders(true)
                    .setPrefetchDistance(5)
                    .setInitialLoadSizeHint(PAGE_SIZE)
                    .setPageSize(PAGE_SIZE);
            LiveData<PagedList<YoutubeSearchEntity>> videos =
                    new LivePagedListBuilder<>(
                            mRepo.getDatabase().youtubeSearchDao().loadPagedVideos(), builder.build())
                            .setFetchExecutor(mExecutors.diskIO())
                            .setBoundaryCallback(new PagedList.BoundaryCallback<YoutubeSearchEntity>() {
                                @Override
                                public void onZeroItemsLoaded() {
                                }

                                @Override
                                public void onItemAtEndLoaded(YoutubeSearchEntity itemAtEnd) {
                                    // Uses the field mQuery as it is when the callback runs.
                                    loadMoreSearchResults(mQuery);
                                }
                            }).build();
            mObservableSearchedVideos.addSource(videos, mObservableSearchedVideos::postValue);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Search youtube videos
     *
     * @param query query from searchBox
     */
    public void searchVideos(@NonNull String query) {
        Context context = getApplication().getApplicationContext();
        String nextPageToken = PrefUtils.getYoutubeNextPageToken(context);
        // Uses the search-wide flag and token, not the kind-scoped ones, with the same rule as
        // refresh: start only when idle and when no token is stored.
        if (!PrefUtils.isYoutubeSearching(context) && TextUtils.isEmpty(nextPageToken)) {
            PrefUtils.setIsYoutubeSearching(context, true);
            YoutubeSearchWorker.searchWork(context, query);
        }
    }

    /**
     * Load more searched videos
     *
     * @param query query from search box
     */
    public void loadMoreSearchResults(@NonNull String query) {
        Context context = getApplication().getApplicationContext();
        String nextPageToken = PrefUtils.getYoutubeNextPageToken(context);
        // Called on every invocation, before the flag and token check, so it runs even when no
        // worker is started.
        PrefUtils.webViewPageDown(context);
        if (!PrefUtils.isYoutubeSearching(context) && !TextUtils.isEmpty(nextPageToken)) {
            PrefUtils.setIsYoutubeSearching(context, true);
            YoutubeSearchWorker.loadMoreWork(context, query);
        }
    }

    public LiveData<List<WorkInfo>> getSearchInfo(@NonNull String tag) {
        return mWorkManager.getWorkInfosByTagLiveData(tag);
    }

    public LiveData<List<WorkInfo>> getLoadMoreInfo(@NonNull String tag) {
        // Same WorkManager lookup as getSearchInfo; only the tag argument decides which work is
        // watched.
        return mWorkManager.getWorkInfosByTagLiveData(tag);
    }

    public void deleteSearchedVideos() {
        Context context = getApplication().getApplicationContext();
        // The cancel trigger is set synchronously, and the delete of searched videos is then
        // queued on the disk executor with its failures swallowed.
        PrefUtils.setCancelWorkerTrigger(context);
        mExecutors.diskIO().execute(() -> {
            try {
                mRepo.deleteYoutubeSearchedVideos();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        });
    }
}
