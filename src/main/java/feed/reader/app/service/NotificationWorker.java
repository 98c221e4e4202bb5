/*
 * Runs as a one-off WorkManager job that loads remote config. If the user allows both app and
 * new-entry notifications, it then builds a notification from the pushed Data through
 * NotificationUtil.
 */
package feed.reader.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import feed.reader.app.BuildConfig;
import feed.reader.app.util.NotificationUtil;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import timber.log.Timber;

public class NotificationWorker extends Worker {

    private final Context mContext;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Every error is caught and logged only in debug builds, and success is returned
        // regardless, so WorkManager never retries a failed notification.
        try {
            RemoteConfig.initiateRemoteConfig(mContext);
            Data data = getInputData();
            initializeNotification(data);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("doWork() error= %s", e.getMessage());
            }
        }
        return Result.success();
    }

    private void initializeNotification(Data data) {
        // Both preferences must be on; if either is off, the pushed data is dropped without any
        // notification.
        boolean isNotify = PrefUtils.isEnableAppNotifications(mContext)
                && PrefUtils.isEnableNewFeedEntryNotifications(mContext);
        if (isNotify) {
            NotificationUtil notificationUtil = new NotificationUtil(mContext);
            notificationUtil.createNewFCMNotification(data);
        }
    }

}
