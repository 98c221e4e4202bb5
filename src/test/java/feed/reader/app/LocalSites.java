package feed.reader.app;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import feed.reader.app.api.youtube.YoutubeRestClient;
import feed.reader.app.util.OkHttpSingleton;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;
import feedsite.FeedSiteServer;

import java.lang.reflect.Field;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowLooper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Points the app at the stand-in server (stubs/server) on a free local port: every host the app's
 * OkHttp client asks for is answered there (the Host header tells the server which site), so is
 * every http page jsoup loads (through the server as proxy), Remote
 * Config is read from it, and WorkManager runs work synchronously (or on the given executor).
 */
public final class LocalSites {
    private static FeedSiteServer server;
    private static OkHttpClient original;

    private LocalSites() {
    }

    public static FeedSiteServer start(Context context) throws Exception {
        return start(context, new SynchronousExecutor());
    }

    /** With the executor that runs the workers, e.g. the app's disk executor for work started by screens. */
    public static FeedSiteServer start(Context context, Executor workExecutor) throws Exception {
        if (server == null) {
            server = new FeedSiteServer(Path.of("stubs/server/data"), 0);
            server.start();
        }
        final int port = server.port();
        Field field = OkHttpSingleton.class.getDeclaredField("client");
        field.setAccessible(true);
        if (original == null) original = (OkHttpClient) field.get(OkHttpSingleton.getInstance());
        // pages that jsoup loads over http take the server as their proxy
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("http".equals(uri.getScheme())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        field.set(OkHttpSingleton.getInstance(), original.newBuilder().proxy(Proxy.NO_PROXY).addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url();
            HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(request.newBuilder().url(local).header("Host", url.host()).build());
        }).build());
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(workExecutor).build());
        useConfig(context, "");
        return server;
    }

    /** Fetches and activates the server's Remote Config values (the query may leave some out). */
    public static void useConfig(Context context, String query) throws Exception {
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.baseUrl() + "/remote-config" + query);
        PrefUtils.setRemoteConfigCacheExpiration(context, 0);
        RemoteConfig.initiateRemoteConfig(context);
        for (int i = 0; i < 200 && !PrefUtils.isRemoteConfigFetchComplete(context); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        YoutubeRestClient.reset();
    }
}
