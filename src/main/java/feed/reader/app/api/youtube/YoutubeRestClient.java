/*
 * Hands out YoutubeInterface proxies from one cached Retrofit instance that can be cleared.
 */
package feed.reader.app.api.youtube;

import feed.reader.app.util.RemoteConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class YoutubeRestClient {
    private static Retrofit retrofit = null;

    // Builds the Retrofit instance lazily from the remotely configured base URL
    public static YoutubeInterface getYoutubeInterface() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(RemoteConfig.getApiYoutubeBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Only the Retrofit instance is cached, and each call creates a fresh proxy from it.
        return retrofit.create(YoutubeInterface.class);
    }

    /**
     * The next getYoutubeInterface call then rebuilds Retrofit with the current base URL.
     */
    public static void reset() { retrofit = null; }
}
