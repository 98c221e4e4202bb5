package feed.reader.app.util;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole app, so every derived client shares its connection pool and
 * dispatcher.
 */
public class OkHttpSingleton {

    private static OkHttpSingleton instance;
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpSingleton() {
    }

    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null) {
            instance = new OkHttpSingleton();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
