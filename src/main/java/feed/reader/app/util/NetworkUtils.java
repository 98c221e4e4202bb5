/*
 * Builds OkHttp clients derived from the shared OkHttpSingleton client and answers connectivity
 * questions through ConnectivityManager. Both getOkHttpClient overloads start from the singleton's
 * newBuilder(). Each result keeps the base settings and shares the base connection pool and
 * dispatcher, as OkHttp derived clients do, while adding its own cookie jar and timeouts. The
 * Bundle overload also installs an interceptor that applies headers parsed from the bundle and
 * decompresses gzip bodies through isGzipped and unzip.
 */
package feed.reader.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.TextUtils;

import feed.reader.app.BuildConfig;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.GzipSource;
import okio.Okio;

import timber.log.Timber;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    private NetworkUtils() {

    }

    /**
     * Cookies live in a fresh in-memory CookieManager per client, so two clients never see each
     * other's cookies. Timeouts are in seconds and are always applied, and OkHttp treats 0 as no
     * timeout.
     */
    public static OkHttpClient getOkHttpClient(boolean isAcceptCookies, long connTimeout, long readTimeout) {
        OkHttpClient client = OkHttpSingleton.getInstance().getClient();
        OkHttpClient.Builder okHttpBuilder = client.newBuilder();
        if (isAcceptCookies) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            okHttpBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        }
        return okHttpBuilder.connectTimeout(connTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient getOkHttpClient(Bundle bundle) {
        OkHttpClient client = OkHttpSingleton.getInstance().getClient();
        OkHttpClient.Builder okHttpBuilder = client.newBuilder();

        // This overload always accepts cookies, again with a jar private to the returned client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        okHttpBuilder.cookieJar(new JavaNetCookieJar(cookieManager));

        long connectionTimeout = bundle.getLong("connection_timeout");
        long readTimeout = bundle.getLong("read_timeout");
        // If a property is not present, Bundle.getLong() will return 0.
        ArrayList<String> aHeaders = bundle.getStringArrayList("headers");
        Headers headers = null;
        if (aHeaders != null && !aHeaders.isEmpty()) {
            Headers.Builder bHeaders = new Headers.Builder();
            String headerKey;
            String headerValue;
            // Each entry has the form "Name: value". Splitting with limit 2 keeps later colons in
            // the value, so "X-Time: 10:30" gives name X-Time and value 10:30. Entries with no
            // colon, or with an empty name or value after trimming, are dropped.
            for (String header : aHeaders) {
                if (!TextUtils.isEmpty(header) && header.contains(":")) {
                    String[] split = header.split(":", 2);
                    if (split.length >= 2) {
                        headerKey = split[0].trim();
                        headerValue = split[1].trim();
                        if (!TextUtils.isEmpty(headerKey) && !TextUtils.isEmpty(headerValue)) {
                            bHeaders.add(headerKey, headerValue);
                            if (BuildConfig.DEBUG) {
                                Timber.tag(TAG).i("addInterceptor(%s) = %s", headerKey, headerValue);
                            }
                        }
                    }
                }
            }
            // If every entry was dropped, the built Headers is empty, and the interceptor treats
            // it as no headers.
            headers = bHeaders.build();
        }
        // add headers to okHttp
        final Headers headersFinal = headers;
        okHttpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder();

            if (headersFinal != null && headersFinal.size() > 0) {
                // headers() replaces all of the original request's headers instead of merging
                // them, so headers set elsewhere on the request are lost whenever bundle headers
                // exist.
                requestBuilder.headers(headersFinal);
            }

            requestBuilder.method(original.method(), original.body());

            Request request = requestBuilder.build();
            Response response = chain.proceed(request);

            // OkHttp decompresses transparently only when it added Accept-Encoding itself. This
            // handles responses to a caller-supplied Accept-Encoding. If decompression fails, the
            // partly read response is closed and the call fails.
            if (isGzipped(response)) {
                try {
                    return unzip(response);
                }
                catch (Exception e) { response.close(); throw new IOException(e); }
            }
            return response;
        });

        // add timeouts to okHttp
        if (connectionTimeout > 0) {
            okHttpBuilder.connectTimeout(connectionTimeout, TimeUnit.SECONDS);
        }
        if (readTimeout > 0) {
            okHttpBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
        }

        return okHttpBuilder.build();
    }

    // decompress gzip responses
    private static Response unzip(Response response) throws Exception {

        // Reads the whole decompressed body into memory as a UTF-8 string, so it fits text
        // responses; a null body is returned untouched.
        if (response.body() == null) {return response;}

        GzipSource gzipSource = new GzipSource(response.body().source());
        String bodyString = Okio.buffer(gzipSource).readUtf8();

        ResponseBody responseBody = ResponseBody.create(response.body().contentType(), bodyString);
        // Content-Encoding and Content-Length describe the compressed bytes, not the new body, so
        // both are removed.
        Headers strippedHeaders = response.headers().newBuilder()
                .removeAll("Content-Encoding")
                .removeAll("Content-Length")
                .build();
        return response.newBuilder()
                .headers(strippedHeaders)
                .body(responseBody)
                .message(response.message())
                .build();
    }

    // check if gzipped
    private static boolean isGzipped(Response response) {
        try {
            // Substring match, so values such as "x-gzip" or "gzip, br" also count; any exception
            // while reading the header reports not gzipped.
            return response.header("Content-Encoding") != null &&
                    response.header("Content-Encoding").contains("gzip");
        }
        catch (Exception e) { return false; }
    }

    /**
     * Connected only when the active network has the internet capability and the system has
     * validated it, so a network stuck behind a captive portal reports false. A missing manager,
     * network or capability set gives false.
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                Network network = connMgr.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                    }
                    return false;
                }
            }
        } catch (final Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when RemoteConfig enables the check and the active network carries the VPN
     * transport. A missing network or capability set ends in a caught exception, which gives
     * false.
     */
    public static boolean isVPN(Context appContext) {
        try {
            boolean isCheckVPN = RemoteConfig.isCheckVPN();
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).i("isCheckVPN = %s", isCheckVPN);
            }
            if (isCheckVPN) {
                ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    Network activeNetwork = connMgr.getActiveNetwork();
                    NetworkCapabilities caps = connMgr.getNetworkCapabilities(activeNetwork);
                    return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }
        } catch (final Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
