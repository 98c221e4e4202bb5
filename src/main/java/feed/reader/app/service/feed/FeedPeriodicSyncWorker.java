/*
 * Runs feed syncs through WorkManager in two passes of this same worker. A run with no input,
 * queued by schedulePeriodicWork or scheduleOneSignalWork, records the largest entry id and
 * enqueues a unique chain: one FeedSyncWorker per fetchable feed, then this worker carrying that
 * id. The second run sees the id in its input, looks for entries above it in feeds with
 * notifications on, and posts at most one notification. The saved id in the input Data is the only
 * state the two runs share.
 */
package feed.reader.app.service.feed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.service.MyFirebaseMessagingService;
import feed.reader.app.util.NotificationUtil;
import feed.reader.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Syncs the feeds in the background (periodically, and when a data push arrives) and notifies the
 * newest entry that the sync brought to a feed with notifications on. A run syncs each fetchable
 * feed with FeedSyncWorker, then runs again with the largest entry id from before the sync, to
 * find what is new.
 */
public class FeedPeriodicSyncWorker extends Worker {

    /**
     * Unique-work names: the periodic job, the push-triggered job and the sync chain each keep at
     * most one instance under their name.
     */
    private static final String PERIODIC_WORK_NAME = "feed_periodic_sync_work";
    private static final String ONESIGNAL_WORK_NAME = "feed_onesignal_sync_work";
    private static final String SYNC_CHAIN_NAME = "feed_periodic_sync_chain";
    /**
     * Input key that marks the second, notifying run; its absence marks the first.
     */
    private static final String KEY_MAX_ENTRY_ID = "max_entry_id";

    public FeedPeriodicSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /**
     * Every hour while the network is up; an already scheduled sync is kept.
     */
    public static void schedulePeriodicWork(Context context) {
        // One hour is above WorkManager's 15-minute minimum period for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(FeedPeriodicSyncWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * One sync now, for a data push; a pending one is replaced.
     */
    public static void scheduleOneSignalWork(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FeedPeriodicSyncWorker.class)
                .setConstraints(networkConstraints())
                .build();
        // Both the push job and the periodic job can start a chain, but the chain's own unique
        // name with KEEP lets only one chain be pending at a time.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(ONESIGNAL_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            DataRepository repository = ((MyApplication) getApplicationContext()).getRepository();
            // -1 is the default when the key is absent; startSync always stores 0 or more, so the
            // chained run always takes the notify branch.
            int maxEntryId = getInputData().getInt(KEY_MAX_ENTRY_ID, -1);
            if (maxEntryId < 0) {
                startSync(repository);
            } else {
                notifyNewEntries(repository, maxEntryId);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.e("doWork() error= %s", e.getMessage());
            }
        }
        // Success is returned even on error, so WorkManager never retries a failed run; the
        // periodic job still comes back at its next period.
        return Result.success();
    }

    private void startSync(DataRepository repository) {
        List<FeedEntity> feeds = repository.getFeedsForFetch();
        // With no feeds to fetch, nothing is enqueued and no notifying run follows.
        if (feeds == null || feeds.isEmpty()) return;
        int maxEntryId = 0;
        // E.g. stored ids 3, 9 and 5 give 9; with no entries the value stays 0, so every entry the
        // sync adds counts as new.
        for (int id : repository.getEntriesIds()) {
            maxEntryId = Math.max(maxEntryId, id);
        }
        List<OneTimeWorkRequest> syncs = new ArrayList<>();
        for (FeedEntity feed : feeds) {
            // Each sync learns its feed through the feed_id input key.
            syncs.add(new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                    .setInputData(new Data.Builder().putInt("feed_id", feed.id).build())
                    .build());
        }
        OneTimeWorkRequest notify = new OneTimeWorkRequest.Builder(FeedPeriodicSyncWorker.class)
                .setInputData(new Data.Builder().putInt(KEY_MAX_ENTRY_ID, maxEntryId).build())
                .build();
        // The syncs in the list run in parallel, and notify starts only after all of them succeed;
        // a failed sync leaves notify failed too, so nothing is posted. KEEP drops this chain if
        // one with the same name is still unfinished.
        WorkManager.getInstance(getApplicationContext())
                .beginUniqueWork(SYNC_CHAIN_NAME, ExistingWorkPolicy.KEEP, syncs)
                .then(notify)
                .enqueue();
    }

    private void notifyNewEntries(DataRepository repository, int maxEntryId) {
        Context context = getApplicationContext();
        // Both the app-wide and the new-entry notification settings must be on.
        if (!PrefUtils.isEnableAppNotifications(context) || !PrefUtils.isEnableNewFeedEntryNotifications(context)) {
            return;
        }
        // A set makes the feed check per entry a single lookup.
        Set<Integer> notifyFeedIds = new HashSet<>();
        for (FeedEntity feed : repository.getFeedsForNotification()) {
            notifyFeedIds.add(feed.id);
        }
        // ids come newest first, so the first new entry of a notified feed is the newest one
        for (int id : repository.getEntriesIds()) {
            // Ids at or below the saved maximum existed before the sync.
            if (id <= maxEntryId) continue;
            // Each candidate is loaded in full; a null result, such as for an id with no row, is
            // passed over.
            EntryEntity entry = repository.loadEntryById(id);
            if (entry != null && notifyFeedIds.contains(entry.feedId)) {
                // The notification id comes from the entry id, e.g. entry_42 for entry 42, and the
                // data uses MyFirebaseMessagingService's keys for the title, text and large icon.
                Data data = new Data.Builder()
                        .putString("notificationId", "entry_" + entry.id)
                        .putString(MyFirebaseMessagingService.KEY_TITLE, entry.feedTitle)
                        .putString(MyFirebaseMessagingService.KEY_CONTENT, entry.title)
                        .putString(MyFirebaseMessagingService.KEY_LARGE_ICON, entry.thumbUrl)
                        .build();
                new NotificationUtil(context).createNewFCMNotification(data);
                // Returning on the first match posts one notification per run, even when several
                // feeds got new entries.
                return;
            }
        }
    }
}
