package feed.reader.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        if (server != null) server.stop(0);
    }

    @Test
    public void answersDefaultsThenFetchedValues() throws Exception {
        assertTrue(RemoteConfig.isCheckEmulator());
        assertEquals("https://www.googleapis.com/youtube/v3/", RemoteConfig.getApiYoutubeBaseUrl());
        assertEquals("", RemoteConfig.getApiAndroidDeveloperKey());
        assertEquals(1L, RemoteConfig.getSplashDelaySeconds());

        byte[] body = ("{\"entries\":{\"api_youtube_base_url\":\"http://127.0.0.1/yt/\",\"check_emulator\":\"false\","
                + "\"splash_delay_seconds\":\"4\",\"api_keys_json\":\"{\\\"api_keys\\\":[\\\"k1\\\"]}\"}}")
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/config");

        RemoteConfig.initiateRemoteConfig(context);
        assertFalse(PrefUtils.isRemoteConfigFetchComplete(context));
        for (int i = 0; i < 100 && !PrefUtils.isRemoteConfigFetchComplete(context); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(PrefUtils.isRemoteConfigFetchComplete(context));
        assertEquals("http://127.0.0.1/yt/", RemoteConfig.getApiYoutubeBaseUrl());
        assertFalse(RemoteConfig.isCheckEmulator());
        assertEquals(4L, RemoteConfig.getSplashDelaySeconds());
        assertEquals("k1", RemoteConfig.getApiAndroidDeveloperKey());
        // keys the fetch did not bring keep their defaults
        assertTrue(RemoteConfig.isCheckRoot());
    }
}
