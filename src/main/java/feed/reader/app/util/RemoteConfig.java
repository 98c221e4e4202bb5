/*
 * Reads every app setting from Firebase Remote Config through one accessor that installs the XML
 * defaults on its first call. initiateRemoteConfig fetches, then activates, then sets the
 * fetch-complete flag in PrefUtils. When activation changes the values, it reloads the default
 * data on the disk executor. The getters return the active values: fetched ones if any, else the
 * XML defaults, else Firebase's static defaults ("", false, 0). The two random pickers parse a
 * JSON list and choose one entry per call.
 */
package feed.reader.app.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.model.APIKeys;
import feed.reader.app.model.UserAgents;

import java.util.Random;

import timber.log.Timber;

/**
 * The app's switches, ad units, URLs and filter lists, from Remote Config. Until a fetch brings
 * other values, the defaults in res/xml/remote_config_defaults.xml apply.
 */
public class RemoteConfig {

    private static final String TAG = RemoteConfig.class.getSimpleName();
    private static final Random RANDOM = new Random();
    /**
     * The flag is static and guarded by the synchronized accessor, so setDefaultsAsync is called
     * once per process.
     */
    private static boolean isDefaultsSet = false;

    private RemoteConfig() {
    }

    private static synchronized FirebaseRemoteConfig config() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (!isDefaultsSet) {
            // Defaults load asynchronously; a getter called before they finish sees Firebase's
            // static defaults.
            config.setDefaultsAsync(R.xml.remote_config_defaults);
            isDefaultsSet = true;
        }
        return config;
    }

    /**
     * Fetches the values, at most once per cache expiration (in seconds), and activates them. The
     * fetch-complete flag is false while a fetch runs.
     */
    public static void initiateRemoteConfig(Context context) {
        try {
            final Context appContext = context.getApplicationContext();
            final FirebaseRemoteConfig config = config();
            // The flag is cleared before the fetch starts and set again in the completion
            // listener, whether the fetch succeeded or not.
            PrefUtils.setRemoteConfigFetchComplete(appContext, false);
            // Within the cache expiration, fetch returns cached values instead of contacting the
            // server. continueWithTask runs activate even after a failed fetch, so values fetched
            // earlier but not yet activated can still be applied.
            config.fetch(PrefUtils.getRemoteConfigCacheExpiration(appContext))
                    .continueWithTask(task -> config.activate())
                    .addOnCompleteListener(task -> {
                        PrefUtils.setRemoteConfigFetchComplete(appContext, true);
                        // new values may bring a new version of the default feeds or YouTube module
                        if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult()) && appContext instanceof MyApplication) {
                            // Reloading runs on the single disk thread, ordered after any database
                            // work already queued there.
                            new AppExecutors().diskIO().execute(((MyApplication) appContext)::loadDefaultData);
                        }
                        if (BuildConfig.DEBUG) {
                            Timber.tag(TAG).d("initiateRemoteConfig() activated= %s", task.isSuccessful() && Boolean.TRUE.equals(task.getResult()));
                        }
                    });
        } catch (Exception e) {
            // This catches only failures while setting up the fetch; failures inside the task
            // chain reach the listener instead.
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One of the configured user agents at random, else the device's default one.
     */
    public static String getRandomOrDefaultUserAgent(Context context) {
        // randomItem returns "" for a missing or unparsable list, which leads to the fallbacks
        // below.
        String userAgent = randomItem(config().getString("user_agents_json"), UserAgents.class);
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        try {
            // If the WebView user agent cannot be read and throws, the JVM's http.agent property
            // is used, or "" when it is unset.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    /**
     * One of the configured YouTube Data API keys at random, else "".
     */
    public static String getApiAndroidDeveloperKey() {
        // Returns a different key from the list on each call, so requests spread across the
        // configured keys.
        return randomItem(config().getString("api_keys_json"), APIKeys.class);
    }

    private static String randomItem(String json, Class<?> type) {
        try {
            if (TextUtils.isEmpty(json)) return "";
            Object parsed = new Gson().fromJson(json, type);
            // Any type other than UserAgents is treated as APIKeys. Malformed JSON, a wrong type,
            // or a null result ends in the catch and gives "".
            String[] items = parsed instanceof UserAgents ? ((UserAgents) parsed).userAgents : ((APIKeys) parsed).keys;
            // Example: with three items, nextInt(3) yields 0, 1 or 2, each about equally often.
            return items == null || items.length == 0 ? "" : items[RANDOM.nextInt(items.length)];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The default feeds JSON (DefaultFeeds), "" when the asset's applies.
     */
    public static String getModuleFeedsJson() {
        // Returns the raw JSON unparsed; parsing and the "" check are left to the caller.
        return config().getString("module_feeds_json");
    }

    /**
     * The YouTube module JSON (ModuleMav), "" when the asset's applies.
     */
    public static String getModuleMavJson() {
        return config().getString("module_mav_json");
    }

    /**
     * Native ads in the grid: never for subscribers.
     */
    public static boolean isShowNativeAdsEntryGrid(Context context) {
        // The subscription check comes first and short-circuits, so subscribers never see native
        // grid ads whatever the config says.
        return !PrefUtils.hasSubscription(context) && config().getBoolean("show_native_ads_entry_grid");
    }

    public static String getAdMobBannerIdEntryDetail() {
        // Ad unit getters hand back the stored string unchanged; "" when the key is absent from
        // both fetched values and defaults.
        return config().getString("ad_mob_banner_id_entry_detail");
    }

    public static String getAdMobBannerIdEntryDetailTop() {
        return config().getString("ad_mob_banner_id_entry_detail_top");
    }

    public static String getAdMobBannerIdEntrySearch() {
        return config().getString("ad_mob_banner_id_entry_search");
    }

    public static String getAdMobBannerIdFullscreen() {
        return config().getString("ad_mob_banner_id_fullscreen");
    }

    public static String getAdMobBannerIdWebView() {
        return config().getString("ad_mob_banner_id_web_view");
    }

    public static String getAdMobBannerIdYoutubeSearch() {
        return config().getString("ad_mob_banner_id_youtube_search");
    }

    public static String getAdMobInterstitialIdEntryDetail() {
        // Raw AdMob interstitial id; passing it through AdUtils.getAdMobInterstitialAdUnit swaps
        // in the test unit for debug builds.
        return config().getString("ad_mob_interstitial_id_entry_detail");
    }

    public static String getAdMobInterstitialIdWebView() {
        return config().getString("ad_mob_interstitial_id_web_view");
    }

    public static String getAdMobInterstitialIdYoutube() {
        return config().getString("ad_mob_interstitial_id_youtube");
    }

    public static String getDefaultAdmobAdTypeModuleList() {
        // Ad type choices are plain strings; this method does not check them against any known
        // set.
        return config().getString("default_admob_ad_type_module_list");
    }

    public static String getAdMobRectangleBannerIdModuleList() {
        return config().getString("ad_mob_rectangle_banner_id_module_list");
    }

    public static String getAdMobNativeIdModuleList() {
        return config().getString("ad_mob_native_id_module_list");
    }

    public static String getAdMobNativeIdEntryGrid() {
        return config().getString("ad_mob_native_id_entry_grid");
    }

    public static String getAdMobNativeIdEntryList() {
        return config().getString("ad_mob_native_id_entry_list");
    }

    public static String getAdMobRectangleBannerIdEntryDetail() {
        return config().getString("ad_mob_rectangle_banner_id_entry_detail");
    }

    public static String getAdMobRectangleBannerIdEntryList() {
        return config().getString("ad_mob_rectangle_banner_id_entry_list");
    }

    public static String getAdmobNativeIdEntryDetail() {
        return config().getString("admob_native_id_entry_detail");
    }

    public static int getAdsLimitEntryGrid() {
        // getLong is narrowed to int, which keeps only the low 32 bits: 5 stays 5, while
        // 4294967299 becomes 3. An absent key gives 0.
        return (int) config().getLong("ads_limit_entry_grid");
    }

    public static int getAdsLimitEntryList() {
        return (int) config().getLong("ads_limit_entry_list");
    }

    public static int getAdsLimitModuleList() {
        return (int) config().getLong("ads_limit_module_list");
    }

    public static String getApiYoutubeBaseUrl() {
        // URLs come back unvalidated; an empty string means neither the remote nor the default
        // value set one.
        return config().getString("api_youtube_base_url");
    }

    public static String getApiYoutubePakuaUrl() {
        return config().getString("api_youtube_pakua_url");
    }

    public static String getAppCryptoJson() {
        // Returned as the raw JSON text, with no parsing done here.
        return config().getString("app_crypto_json");
    }

    public static String getAppDynamicLinkAFL() {
        return config().getString("app_dynamic_link_afl");
    }

    public static String getAppDynamicLinkDomain() {
        return config().getString("app_dynamic_link_domain");
    }

    public static String getAppDynamicLinksDomainJson() {
        return config().getString("app_dynamic_links_domain_json");
    }

    public static int getAppFooterDelayMillis() {
        // A millisecond delay narrowed to int; values above about 24.8 days would wrap.
        return (int) config().getLong("app_footer_delay_millis");
    }

    public static String getAppFullFeedContentJson() {
        return config().getString("app_full_feed_content_json");
    }

    public static String getAppNewUpdateDialogJson() {
        return config().getString("app_new_update_dialog_json");
    }

    public static String getAppPackageName() {
        return config().getString("app_package_name");
    }

    public static long getAppRaterDaysUntilPrompt() {
        // These threshold values stay long, so no narrowing happens.
        return config().getLong("app_rater_days_until_prompt");
    }

    public static long getAppRaterLaunchesUntilPrompt() {
        return config().getLong("app_rater_launches_until_prompt");
    }

    public static String getAppUnsafeWordsJson() {
        return config().getString("app_unsafe_words_json");
    }

    public static String getBloggerApiKey() {
        // A single fixed key, unlike getApiAndroidDeveloperKey, which rotates through a list.
        return config().getString("blogger_api_key");
    }

    public static String getBloggerJsonAPIVersion() {
        return config().getString("blogger_json_api_version");
    }

    public static String getContactEmail() {
        return config().getString("contact_email");
    }

    public static String getDefaultAdTypeEntryDetail() {
        // Default ad type strings, one per screen and ad format, returned as stored.
        return config().getString("default_ad_type_entry_detail");
    }

    public static String getDefaultAdmobAdTypeEntryList() {
        return config().getString("default_admob_ad_type_entry_list");
    }

    public static String getDefaultBannerAdsEntryDetail() {
        return config().getString("default_banner_ads_entry_detail");
    }

    public static String getDefaultBannerAdsEntryDetailTop() {
        return config().getString("default_banner_ads_entry_detail_top");
    }

    public static String getDefaultBannerAdsEntrySearch() {
        return config().getString("default_banner_ads_entry_search");
    }

    public static String getDefaultBannerAdsFullscreenFeeds() {
        return config().getString("default_banner_ads_fullscreen_feeds");
    }

    public static String getDefaultBannerAdsFullscreenWebView() {
        return config().getString("default_banner_ads_fullscreen_web_view");
    }

    public static String getDefaultBannerAdsRectangleEntryDetail() {
        return config().getString("default_banner_ads_rectangle_entry_detail");
    }

    public static String getDefaultBannerAdsWebView() {
        return config().getString("default_banner_ads_web_view");
    }

    public static String getDefaultBannerAdsWebViewTop() {
        return config().getString("default_banner_ads_web_view_top");
    }

    public static String getDefaultBannerAdsYoutubeSearch() {
        return config().getString("default_banner_ads_youtube_search");
    }

    public static String getDefaultInterstitialAdsEntryDetail() {
        return config().getString("default_interstitial_ads_entry_detail");
    }

    public static String getDefaultInterstitialAdsWebView() {
        return config().getString("default_interstitial_ads_web_view");
    }

    public static String getDefaultInterstitialAdsYouTubePlayer() {
        return config().getString("default_interstitial_ads_you_tube_player");
    }

    public static String getDefaultInterstitialAdsYouTubeSearch() {
        return config().getString("default_interstitial_ads_you_tube_search");
    }

    public static String getDefaultNativeAdsEntryDetail() {
        return config().getString("default_native_ads_entry_detail");
    }

    public static String getElementRemoveCssQueryJson() {
        // A JSON list of CSS queries, returned unparsed.
        return config().getString("element_remove_css_query_json");
    }

    public static String getFacebookBannerIdEntryDetail() {
        // Facebook placement ids, returned as stored; "" when unset.
        return config().getString("facebook_banner_id_entry_detail");
    }

    public static String getFacebookBannerIdEntryDetailTop() {
        return config().getString("facebook_banner_id_entry_detail_top");
    }

    public static String getFacebookBannerIdEntrySearch() {
        return config().getString("facebook_banner_id_entry_search");
    }

    public static String getFacebookBannerIdFullscreen() {
        return config().getString("facebook_banner_id_fullscreen");
    }

    public static String getFacebookBannerIdWebView() {
        return config().getString("facebook_banner_id_web_view");
    }

    public static String getFacebookBannerIdYoutubeSearch() {
        return config().getString("facebook_banner_id_youtube_search");
    }

    public static String getFacebookInterstitialIdEntryDetail() {
        return config().getString("facebook_interstitial_id_entry_detail");
    }

    public static String getFacebookInterstitialIdWebView() {
        return config().getString("facebook_interstitial_id_web_view");
    }

    public static String getFacebookInterstitialIdYouTube() {
        return config().getString("facebook_interstitial_id_you_tube");
    }

    public static String getFacebookNativeIdEntryDetail() {
        return config().getString("facebook_native_id_entry_detail");
    }

    public static String getFacebookRectangleBannerIdEntryDetail() {
        return config().getString("facebook_rectangle_banner_id_entry_detail");
    }

    public static int getFirstAdIndexEntryGrid() {
        // The position of the first ad in each list, narrowed from long to int.
        return (int) config().getLong("first_ad_index_entry_grid");
    }

    public static int getFirstAdIndexEntryList() {
        return (int) config().getLong("first_ad_index_entry_list");
    }

    public static int getFirstAdIndexModuleList() {
        return (int) config().getLong("first_ad_index_module_list");
    }

    public static String getImageSourceContainsJson() {
        // Image source filters as JSON text; parsing happens elsewhere.
        return config().getString("image_source_contains_json");
    }

    public static String getImageSourceEndsWithJson() {
        return config().getString("image_source_ends_with_json");
    }

    public static long getInterstitialAutoLoadDelayMinutes() {
        // Kept in minutes as a long; any conversion to milliseconds is left to the caller.
        return config().getLong("interstitial_auto_load_delay_minutes");
    }

    public static String getIpApiJsonUrl() {
        return config().getString("ip_api_json_url");
    }

    public static String getIronSourceBannerIdEntryDetail() {
        // ironSource ids, returned verbatim.
        return config().getString("iron_source_banner_id_entry_detail");
    }

    public static String getIronSourceBannerIdEntrySearch() {
        return config().getString("iron_source_banner_id_entry_search");
    }

    public static String getIronSourceBannerIdFullscreen() {
        return config().getString("iron_source_banner_id_fullscreen");
    }

    public static String getIronSourceBannerIdRectangleEntryDetail() {
        return config().getString("iron_source_banner_id_rectangle_entry_detail");
    }

    public static String getIronSourceBannerIdWebView() {
        return config().getString("iron_source_banner_id_web_view");
    }

    public static String getIronSourceBannerIdYoutubeSearch() {
        return config().getString("iron_source_banner_id_youtube_search");
    }

    public static String getIronSourceInterstitialIdEntryDetail() {
        return config().getString("iron_source_interstitial_id_entry_detail");
    }

    public static String getIronSourceInterstitialIdWebView() {
        return config().getString("iron_source_interstitial_id_web_view");
    }

    public static String getIronSourceInterstitialIdYouTube() {
        return config().getString("iron_source_interstitial_id_you_tube");
    }

    public static boolean getIsSingleEntryDetailLayout() {
        // The key differs from the method name; a missing key reads as false.
        return config().getBoolean("single_entry_detail_layout");
    }

    public static int getNumCountToScrollToTop() {
        // A count narrowed to int, 0 when the key is absent.
        return (int) config().getLong("num_count_to_scroll_to_top");
    }

    public static int getNumOfDataBetweenAdsEntryGrid() {
        // Spacing between ads for each list, narrowed to int.
        return (int) config().getLong("num_of_data_between_ads_entry_grid");
    }

    public static int getNumOfDataBetweenAdsEntryList() {
        return (int) config().getLong("num_of_data_between_ads_entry_list");
    }

    public static int getNumOfDataBetweenAdsModuleList() {
        return (int) config().getLong("num_of_data_between_ads_module_list");
    }

    public static long getOnShowBannerDelayMillis() {
        // A millisecond delay kept as a long.
        return config().getLong("on_show_banner_delay_millis");
    }

    public static String getRegionCode() {
        // The region code comes back as stored text.
        return config().getString("region_code");
    }

    public static String getReplaceUrlsJson() {
        return config().getString("replace_urls_json");
    }

    public static long getSplashDelaySeconds() {
        // The splash delay, in seconds, as a long.
        return config().getLong("splash_delay_seconds");
    }

    public static String getStreamDataCssQuery() {
        // A single CSS query string, not a JSON list.
        return config().getString("stream_data_css_query");
    }

    public static String getWebViewDisallowUrlsJson() {
        // WebView URL rules, each stored as JSON text.
        return config().getString("web_view_disallow_urls_json");
    }

    public static String getWebViewDownloadableUrlsJson() {
        return config().getString("web_view_downloadable_urls_json");
    }

    public static String getWebViewErrorJavascriptJson() {
        return config().getString("web_view_error_javascript_json");
    }

    public static String getWordpressJsonAPIVersion() {
        // Version and field strings for the WordPress JSON API.
        return config().getString("wordpress_json_api_version");
    }

    public static String getWordpressJsonApiFields() {
        return config().getString("wordpress_json_api_fields");
    }

    public static String getYoutubeChannelRssUrl() {
        // YouTube RSS URL templates, returned as stored.
        return config().getString("youtube_channel_rss_url");
    }

    public static String getYoutubePlaylistRssUrl() {
        return config().getString("youtube_playlist_rss_url");
    }

    public static String getYoutubeSearchJson() {
        // Search settings as unparsed JSON.
        return config().getString("youtube_search_json");
    }

    public static boolean isAllowVpOffscreenPageLimit() {
        // Boolean switches read false when the key is absent from both fetched values and
        // defaults.
        return config().getBoolean("allow_vp_offscreen_page_limit");
    }

    public static boolean isCheckCountryRestriction() {
        // Device and network check switches; this method only reports them, and acting on them is
        // left to the caller.
        return config().getBoolean("check_country_restriction");
    }

    public static boolean isCheckEmulator() {
        return config().getBoolean("check_emulator");
    }

    public static boolean isCheckInterstitialJustShown() {
        return config().getBoolean("check_interstitial_just_shown");
    }

    public static boolean isCheckRTL() {
        return config().getBoolean("check_rtl");
    }

    public static boolean isCheckRoot() {
        return config().getBoolean("check_root");
    }

    public static boolean isCheckVPN() {
        return config().getBoolean("check_vpn");
    }

    public static boolean isContentCentered() {
        // Switches for content layout and styling.
        return config().getBoolean("content_centered");
    }

    public static boolean isContentImageShadowed() {
        return config().getBoolean("content_image_shadowed");
    }

    public static boolean isDownloadWithExternalBrowserYt() {
        return config().getBoolean("download_with_external_browser_yt");
    }

    public static boolean isEnableLayoutToggle() {
        return config().getBoolean("enable_layout_toggle");
    }

    public static boolean isMediaRequireUserGesture() {
        return config().getBoolean("media_require_user_gesture");
    }

    public static boolean isOpenInExternalApp() {
        // Switches choosing whether links and videos open in other apps.
        return config().getBoolean("open_in_external_app");
    }

    public static boolean isPlayWithYoutubeApp() {
        return config().getBoolean("play_with_youtube_app");
    }

    public static boolean isReduceVpDragSensitivity() {
        return config().getBoolean("reduce_vp_drag_sensitivity");
    }

    public static boolean isShowAdsInEntryListCategories() {
        // Switches that show or hide feed UI parts and ads.
        return config().getBoolean("show_ads_in_entry_list_categories");
    }

    public static boolean isShowFeedCategoriesTabLayout() {
        return config().getBoolean("show_feed_categories_tab_layout");
    }

    public static boolean isShowFeedSearchButton() {
        return config().getBoolean("show_feed_search_button");
    }

    public static boolean isShowFeedTitle() {
        return config().getBoolean("show_feed_title");
    }

    public static boolean isShowInterstitialAdOnBackPressed() {
        // Interstitial trigger switches, read on each call so that newly activated values apply
        // right away.
        return config().getBoolean("show_interstitial_ad_on_back_pressed");
    }

    public static boolean isShowInterstitialAdOnRestart() {
        return config().getBoolean("show_interstitial_ad_on_restart");
    }

    public static boolean isShowPlayButtonYoutube() {
        return config().getBoolean("show_play_button_youtube");
    }

    public static boolean isUseAltThumb() {
        // Remaining display and WebView switches, with the same false default.
        return config().getBoolean("use_alt_thumb");
    }

    public static boolean isUseCustomWebView() {
        return config().getBoolean("use_custom_web_view");
    }

    public static boolean isVisitWebsite() {
        return config().getBoolean("visit_website");
    }
}
