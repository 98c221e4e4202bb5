package feed.reader.app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's background executors. Every instance hands out the same two pools: one thread for the
 * database, so its writes run in order, and a few threads for the network.
 */
public class AppExecutors {

    private static final Executor DISK_IO = Executors.newSingleThreadExecutor();
    private static final Executor NETWORK_IO = Executors.newFixedThreadPool(3);

    public Executor diskIO() {
        return DISK_IO;
    }

    public Executor networkIO() {
        return NETWORK_IO;
    }
}
