package feed.reader.app;

import android.app.ActivityManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import feed.reader.app.db.AppDatabase;
import feed.reader.app.db.DataRepository;
import feed.reader.app.util.RemoteConfig;
import feed.reader.app.util.AppExecutors;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's MyApplication, started afresh for each test with its own database and Remote Config
 * values (robolectric.properties names this class).
 */
public class TestApplication extends MyApplication {
    private DataRepository repository;

    @Override
    public void onCreate() {
        try {
            // what the test before left on the disk executor still runs against its own database
            awaitDiskIO();
            reset(FirebaseRemoteConfig.class, "instance", null);
            reset(RemoteConfig.class, "isDefaultsSet", false);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // one database connection (Room journals without WAL on a low-RAM device): the invalidation
        // tracker's temporary table then lives on the connection every query uses
        Shadows.shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        super.onCreate();
    }

    /**
     * This application's own repository over its own database: work left over from the test
     * before keeps using its application's.
     */
    @Override
    public synchronized DataRepository getRepository() {
        if (repository == null) {
            try {
                Field database = MyApplication.class.getDeclaredField("mAppDatabase");
                database.setAccessible(true);
                Constructor<DataRepository> constructor = DataRepository.class.getDeclaredConstructor(AppDatabase.class);
                constructor.setAccessible(true);
                repository = constructor.newInstance(database.get(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return repository;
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

    /** Lets the disk executor and the main looper finish what the screens started. */
    public static void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            awaitDiskIO();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
