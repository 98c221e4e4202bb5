/*
 * Tracks whether the app is in the foreground and hangs work on the start and stop of a lifecycle
 * owner. On start it sets the shared static flag and loads remote configuration. On stop it clears
 * the flag and schedules periodic feed sync, so that scheduling is requested every time the owner
 * leaves the foreground. The create, pause and destroy callbacks only write debug logs.
 */
package feed.reader.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import feed.reader.app.service.feed.FeedPeriodicSyncWorker;
import feed.reader.app.util.RemoteConfig;

import timber.log.Timber;

public class AppLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * Public and static, so other classes can read it without holding this observer; this class
     * sets it in onStart and clears it in onStop.
     */
    public static boolean isAppOnForeground = false;
    private static final String TAG = "x_LifecycleObserver_x";
    private final Context mContext;

    public AppLifecycleObserver(Context context) {
        mContext = context;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onCreate() isAppOnForeground = %s", isAppOnForeground);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        isAppOnForeground = true;
        RemoteConfig.initiateRemoteConfig(mContext);

        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onStart() isAppOnForeground = %s", isAppOnForeground);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onPause()");
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        isAppOnForeground = false;
        FeedPeriodicSyncWorker.schedulePeriodicWork(mContext);
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onStop() isAppOnForeground = %s", isAppOnForeground);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onDestroy()");
        }
    }
}
