package feed.reader.app;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import feed.reader.app.db.DataRepository;
import feed.reader.app.util.RemoteConfig;
import feed.reader.app.util.AppExecutors;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's MyApplication, started afresh for each test: the process-wide repository and Remote
 * Config of the test before are dropped, so each test gets its own database and config values
 * (robolectric.properties names this class).
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            reset(DataRepository.class, "mInstance", null);
            reset(FirebaseRemoteConfig.class, "instance", null);
            reset(RemoteConfig.class, "isDefaultsSet", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void reset(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body on the disk executor, as the app reaches its database, and rethrows its failure. */
    public static void onDisk(Body body) throws Exception {
        Throwable[] failure = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        new AppExecutors().diskIO().execute(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            latch.countDown();
        });
        if (!latch.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("disk executor busy");
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** Waits until the disk executor has run what was queued before, e.g. the seeding. */
    public static void awaitDiskIO() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        new AppExecutors().diskIO().execute(latch::countDown);
        if (!latch.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("disk executor busy");
    }
}
