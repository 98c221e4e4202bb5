// Replacement for Firebase Remote Config (com.google.firebase:firebase-config, not served here). Defaults come
// from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>); fetch reads the
// JSON {"entries": {key: value}} from the URL in the system property "remoteconfig.url" (with none set, only
// the defaults apply); activate makes the fetched values active. Getters answer active values over defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "remoteconfig.url";
    private static FirebaseRemoteConfig instance;
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser xml = context.getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                    if ("entry".equals(tag)) key = null;
                    if ("value".equals(tag) && key != null) map.put(key, "");
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = xml.getText().trim();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    map.put(key, xml.getText());
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.putAll(map);
        }
        return Tasks.forResult(null);
    }

    /** Fetches the values from the configured URL, unless the last fetch is younger than the interval. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        final String url = System.getProperty(URL_PROPERTY, "");
        synchronized (this) {
            // With no URL set, the task succeeds without fetching anything, unlike the library,
            // which fetches from the Firebase backend and fails the task when that fetch fails.
            if (url.isEmpty() || System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
                return Tasks.forResult(null);
            }
        }
        return Tasks.call(EXECUTOR, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                JSONObject entries = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONObject("entries");
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, entries.get(key).toString());
                }
                synchronized (this) {
                    fetched = values;
                    lastFetchMillis = System.currentTimeMillis();
                }
                return null;
            } finally {
                conn.disconnect();
            }
        });
    }

    /** Makes the last fetched values active; true when there were new ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim();
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("t");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
