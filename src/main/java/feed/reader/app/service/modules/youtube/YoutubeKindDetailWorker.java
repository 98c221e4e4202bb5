/*
 * Refreshes the stored titles and channel/playlist flag of YouTube module entries from the YouTube
 * API in a background WorkManager job. updateYoutubeKindWork enqueues the worker. doWork loads the
 * entries for the YouTube sub-module and splits their ids into channels and playlists. It then
 * makes at most two blocking API calls and passes each response to inputKindDetails. That method
 * builds updated copies of the matching stored rows and writes them back in one batch.
 */
package feed.reader.app.service.modules.youtube;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.api.youtube.YoutubeRestClient;
import feed.reader.app.api.youtube.model.kind.KindItem;
import feed.reader.app.api.youtube.model.kind.YoutubeKind;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

public class YoutubeKindDetailWorker extends Worker {

    private static final String KIND_UPDATE_WORK_NAME = "kind_update_work";

    public YoutubeKindDetailWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The input data is empty; doWork reads nothing from it.
     */
    public static void updateYoutubeKindWork(Context context) {

        Data inputData = new Data.Builder().build();

        OneTimeWorkRequest updateWork =
                new OneTimeWorkRequest.Builder(YoutubeKindDetailWorker.class)
                        .setInputData(inputData)
                        .build();

        // Unique work with KEEP so that repeated calls don't enqueue duplicate work.
        WorkManager.getInstance(context)
                .beginUniqueWork(KIND_UPDATE_WORK_NAME, ExistingWorkPolicy.KEEP, updateWork)
                .enqueue();
    }

    /**
     * Returns failure when no entries are stored or anything throws, such as a network error. An
     * unsuccessful HTTP response does not fail the work, because inputKindDetails just returns in
     * that case.
     */
    @Override
    public Result doWork() {
        try {
            final Context applicationContext = getApplicationContext();
            // The cast requires the application object to be MyApplication; otherwise the
            // ClassCastException is caught below and the work fails.
            final DataRepository repo = ((MyApplication) applicationContext).getRepository();

            final String API_KEY = RemoteConfig.getApiAndroidDeveloperKey();

            List<ModuleMavEntity> kinds = repo.getAllMavModulesBySubModuleId("sub_module_youtube");
            if (kinds == null || kinds.isEmpty()) {
                return Result.failure();
            }

            final List<String> kindIdsForChannel = new ArrayList<>();
            final List<String> kindIdsForPlaylist = new ArrayList<>();
            for (ModuleMavEntity kind: kinds) {
                // Only the value 1 counts as a channel; every other value, including 0, sends the
                // id to the playlist list.
                final boolean isChannel = (kind.isChannel == 1);
                if (isChannel) {
                    kindIdsForChannel.add(kind.uniqueId);
                } else {
                    kindIdsForPlaylist.add(kind.uniqueId);
                }
            }

            if (!kindIdsForChannel.isEmpty()) {
                // All ids go into one request as a comma-separated list, so ["a","b"] becomes
                // "a,b".
                final String joinedChannelIds = TextUtils.join(",", kindIdsForChannel);
                // The channel call runs before the playlist call, so an exception here means
                // playlists are never fetched.
                Response<YoutubeKind> response = YoutubeRestClient.getYoutubeInterface().getChannelDetails(joinedChannelIds, API_KEY).execute();
                inputKindDetails(applicationContext, repo, response);
            }

            if (!kindIdsForPlaylist.isEmpty()) {
                final String joinedPlaylistIds = TextUtils.join(",", kindIdsForPlaylist);
                Response<YoutubeKind> response = YoutubeRestClient.getYoutubeInterface().getPlaylistDetails(joinedPlaylistIds, API_KEY).execute();
                inputKindDetails(applicationContext, repo, response);
            }

        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            return Result.failure();
        }

        return Result.success();
    }

    private void inputKindDetails(final Context applicationContext, final DataRepository repo, Response<YoutubeKind> response) {
        if (!response.isSuccessful() || response.body() == null) {
            return;
        }
        YoutubeKind youtubeKind = response.body();
        List<KindItem> items = youtubeKind.items;
        if (items == null || items.isEmpty()) {
            return;
        }

        final List<ModuleMavEntity> kindEntityList = new ArrayList<>();
        String title;
        boolean isChannel;
        for (KindItem item: items) {
            // The try is per item, so one bad item, for example an id with no stored row, is
            // skipped without dropping the rest.
            try {
                title = "";
                if (item.snippet != null) {
                    title = item.snippet.title;
                }
                final boolean titleEmpty = TextUtils.isEmpty(title);
                // A missing or empty title falls back to the platform "untitled" string with angle
                // brackets stripped, or to the literal "untitled" if that lookup throws.
                if (titleEmpty) {
                    title = "untitled";
                    try {
                        title = applicationContext.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                    } catch (Exception e) {}
                }

                // Defaults to channel; only a kind of "playlist" (case-insensitive, after removing
                // "youtube#") marks a playlist, while "youtube#channel" or a missing kind stays a
                // channel.
                isChannel = true;
                if (!TextUtils.isEmpty(item.kind) && item.kind.replace("youtube#", "").equalsIgnoreCase("playlist")) {
                    isChannel = false;
                }

                final ModuleMavEntity current = repo.getYoutubeKindByUniqueId(item.id);
                // A new entity copies the stored row's id, sub-module, unique id, URL, layout and
                // ordering, so the update carries the response's title and kind while keeping the
                // existing placement.
                final ModuleMavEntity updateKindEntity = new ModuleMavEntity();
                updateKindEntity.id = current.id;
                updateKindEntity.subModuleId = current.subModuleId;
                updateKindEntity.uniqueId = current.uniqueId;
                updateKindEntity.title = title;
                updateKindEntity.url = current.url;
                updateKindEntity.layout = current.layout;
                updateKindEntity.orderBy = current.orderBy;
                updateKindEntity.orderNum = current.orderNum;
                updateKindEntity.isChannel = isChannel ? 1: 0;
                kindEntityList.add(updateKindEntity);

            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        if (!kindEntityList.isEmpty()) {
            // All collected rows are written in one update call; the returned count is only logged
            // in debug builds.
            int updateCount = repo.updateMavModules(kindEntityList);
            if (BuildConfig.DEBUG) Timber.d("%s Youtube kind(s) updated!", String.valueOf(updateCount));
        }
    }
}
