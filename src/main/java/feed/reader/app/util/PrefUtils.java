/*
 * Static getters and setters over the app's default SharedPreferences file, each tied to one
 * string key constant. Getters read a key with a fixed fallback for when nothing has been written,
 * and setters write through apply(), which updates memory at once and saves to disk in the
 * background. Some keys take a numeric id appended at call time, so one prefix holds a separate
 * value per feed, category or kind. The UUID-writing methods and the global refresh toggle store a
 * new value on every call so that listeners attached through
 * registerOnSharedPreferenceChangeListener are notified. The public key constants let other
 * classes match the key a listener receives.
 */
package feed.reader.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.ui.enums.Theme;

import java.util.UUID;

/**
 * Holds no instance state; all data lives in the shared preferences file that every method reaches
 * through getSharedPreferences.
 */
public class PrefUtils {

    /**
     * Private keys are read and written only through this class's accessors, so renaming one
     * orphans any value already saved under the old string.
     */
    private static final String PREF_HAS_SUBSCRIPTION = "has_subscription";
    private static final String PREF_ONESIGNAL_APP_ID = "onesignal_app_id_x";
    private static final String PREF_IS_REMOTE_CONFIG_FETCH_COMPLETE = "is_remote_config_fetch_complete";
    private static final String PREF_REMOTE_CONFIG_CACHE_EXPIRATION = "remote_config_cache_expiration";

    /**
     * Public, unlike most keys, so code outside this class can compare it with the key passed to a
     * change listener or refer to it directly.
     */
    public static final String PREF_APP_THEME = "theme_app";

    /**
     * The global key holds a boolean that flips on each call, while the menu key holds a random
     * UUID; either way the stored value changes and listeners fire.
     */
    public static final String PREF_GLOBAL_REFRESH = "global_refresh";
    public static final String PREF_MENU_REFRESH = "menu_refresh";

    private static final String PREF_APP_RATER_DATE_FIRST_LAUNCH = "app_rater_date_first_launch";
    private static final String PREF_APP_RATER_LAUNCH_COUNT = "app_rater_launch_count";
    private static final String PREF_IS_DISABLE_APP_RATER = "is_disable_app_rater";
    private static final String PREF_POPUP_APP_RATER = "is_popup_app_rater";
    private static final String PREF_POPUP_APP_NEW_UPDATE_DIALOG = "is_popup_app_new_update_dialog";

    private static final String PREF_IS_SAFE_COUNTRY = "is_safe_country";

    private static final String PREF_IS_SPLASH_DELAY_FIRST_RUN = "is_splash_delay_first_run";

    private static final String PREF_MODULE_FEEDS_JSON_VERSION = "module_feeds_json_version";
    public static final String PREF_MODULE_MAV_JSON_VERSION = "module_mav_json_version";
    private static final String PREF_IS_TEMPLATE_CLIENT_SAVED = "is_template_client_saved";

    private static final String PREF_NAVIGATION_SELECTED_ITEM = "navigation_selected_item";

    /**
     * These prefixes are completed with an id at call time, so feedId 7 is stored under
     * "is_feed_refreshed_7" and categoryId 7 under "is_category_refreshed_7".
     */
    public static final String PREF_IS_FEED_REFRESHED = "is_feed_refreshed_";
    public static final String PREF_IS_CATEGORY_REFRESHED = "is_category_refreshed_";

    /**
     * These keys have no trailing underscore, so feedId 7 becomes "current_list_position_feed7";
     * ids 1 and 12 still give distinct keys because the id is appended whole.
     */
    private static final String PREF_CURRENT_LIST_POSITION_FEED = "current_list_position_feed";
    private static final String PREF_CURRENT_LIST_POSITION_CAT = "current_list_position_cat";

    /**
     * Event keys whose stored value is a random UUID; what matters is that they change, not what
     * they hold.
     */
    public static final String PREF_TOOLBAR_CLICKED = "pref_toolbar_clicked";
    public static final String PREF_SCROLL_ENTRY_LIST_TO_TOP = "scroll_entry_list_to_top";
    public static final String PREF_WEB_VIEW_PAGE_DOWN = "web_view_page_down";

    public static final String PREF_LAYOUT_TYPE = "entry_layout_type";

    public static final String PREF_ENTRY_DETAIL_FONT_SIZE = "entry_detail_font_size";

    public static final String PREF_IS_TEMPORARY_HIDE_AD = "is_temporary_hide_ad";

    /**
     * Each ad event has its own key, so a single listener can tell the events apart by the key it
     * is given.
     */
    public static final String PREF_ON_NATIVE_AD_LOADED = "on_native_ad_loaded";
    public static final String PREF_ON_NATIVE_AD_FAILED = "on_native_ad_failed";
    public static final String PREF_ON_NATIVE_AD_CLICKED = "on_native_ad_clicked";
    public static final String PREF_ON_NATIVE_AD_ENTER_FULLSCREEN = "on_native_ad_enter_fullscreen";
    public static final String PREF_ON_NATIVE_AD_EXIT_FULLSCREEN = "on_native_ad_exit_fullscreen";

    public static final String PREF_ON_INTERSTITIAL_AD_LOADED = "on_interstitial_ad_loaded";
    public static final String PREF_ON_INTERSTITIAL_AD_FAILED = "on_interstitial_ad_failed";
    public static final String PREF_ON_INTERSTITIAL_AD_OPENED = "on_interstitial_ad_opened";
    public static final String PREF_ON_INTERSTITIAL_AD_CLOSED = "on_interstitial_ad_closed";

    private static final String PREF_APP_NOTIFICATIONS = "app_notifications";
    private static final String PREF_NEW_FEED_ENTRY_NOTIFICATIONS = "new_feed_entry_notifications";

    private static final String PREF_ITEMS_STORAGE_LIMIT = "items_storage_limit";

    /**
     * The searching flag and the next page token are used both bare and with a kindId suffix, so
     * "is_youtube_searching" and "is_youtube_searching3" are independent values.
     */
    private static final String PREF_IS_YOUTUBE_SEARCHING = "is_youtube_searching";
    private static final String PREF_YOUTUBE_NEXTPAGETOKEN = "youtube_next_page_token";
    private static final String PREF_IS_YOUTUBE_KINDS_UPDATED = "is_youtube_kinds_updated";
    private static final String PREF_YOUTUBE_TERMS_AND_PRIVACY = "youtube_terms_and_privacy";

    private static final String PREF_IPS_API_JSON = "ip_api_json";

    // set to a random value so that preference listeners get notified
    private static final String PREF_CANCEL_WORKER_TRIGGER = "cancel_worker_trigger";

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private PrefUtils() {
    }

    /**
     * Every accessor goes through this method, so every caller shares the same default preferences
     * file and any listener registered here sees writes from all of them.
     */
    private static SharedPreferences getSharedPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasSubscription(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_HAS_SUBSCRIPTION, false);
    }

    public static void setHasSubscription(final Context context, final boolean hasSubscription) {
        getSharedPreferences(context).edit().putBoolean(PREF_HAS_SUBSCRIPTION, hasSubscription).apply();
    }

    public static boolean isRemoteConfigFetchComplete(final Context context) {
        // Defaults to true, so before any write the fetch is reported as complete.
        return getSharedPreferences(context).getBoolean(PREF_IS_REMOTE_CONFIG_FETCH_COMPLETE, true);
    }

    public static void setRemoteConfigFetchComplete(final Context context, final boolean isRemoteConfigFetchComplete) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_REMOTE_CONFIG_FETCH_COMPLETE, isRemoteConfigFetchComplete).apply();
    }

    public static long getRemoteConfigCacheExpiration(final Context context) {
        // Returns 30 until a value has been stored with the setter below.
        return getSharedPreferences(context).getLong(PREF_REMOTE_CONFIG_CACHE_EXPIRATION, 30);
    }

    public static void setRemoteConfigCacheExpiration(final Context context, final long remoteConfigCacheExpiration) {
        getSharedPreferences(context).edit().putLong(PREF_REMOTE_CONFIG_CACHE_EXPIRATION, remoteConfigCacheExpiration).apply();
    }

    public static String getOneSignalAppId(final Context context) {
        // Falls back to the onesignal_app_id string resource until setOneSignalAppId writes a
        // value; once one is stored, the resource is no longer consulted.
        return getSharedPreferences(context).getString(PREF_ONESIGNAL_APP_ID, context.getString(R.string.onesignal_app_id));
    }

    public static void setOneSignalAppId(final Context context, final String oneSignalAppId) {
        getSharedPreferences(context).edit().putString(PREF_ONESIGNAL_APP_ID, oneSignalAppId).apply();
    }

    public static String getAppTheme(final Context context) {
        // The default comes from Constants.Const.APP_THEME, while the setter stores theme.name(),
        // so once set the value is the exact name of a Theme constant.
        return getSharedPreferences(context).getString(PREF_APP_THEME, Constants.Const.APP_THEME);
    }

    public static void setAppTheme(final Context context, final Theme theme) {
        getSharedPreferences(context).edit().putString(PREF_APP_THEME, theme.name()).apply();
    }

    /**
     * Reads the current boolean and writes its inverse, so false becomes true and then false
     * again; each call changes the value, which is what makes listeners fire.
     */
    public static void globalRefresh(final Context context) {
        setGlobalRefresh(context, !isGlobalRefresh(context));
    }

    private static boolean isGlobalRefresh(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_GLOBAL_REFRESH, false);
    }

    private static void setGlobalRefresh(final Context context, final boolean globalRefresh) {
        getSharedPreferences(context).edit().putBoolean(PREF_GLOBAL_REFRESH, globalRefresh).apply();
    }

    public static void menuRefresh(final Context context) {
        // A new random UUID differs from the stored one, so the write counts as a change and
        // listeners are told the menu key was updated.
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_MENU_REFRESH, randomStr).apply();
    }

    public static long getAppRaterDateFirstLaunch(final Context context) {
        // Returns 0 until a first launch value has been stored, which lets a caller detect that
        // none was recorded.
        return getSharedPreferences(context).getLong(PREF_APP_RATER_DATE_FIRST_LAUNCH, 0);
    }

    public static void setAppRaterDateFirstLaunch(final Context context, final long appRaterDateFirstLaunch) {
        getSharedPreferences(context).edit().putLong(PREF_APP_RATER_DATE_FIRST_LAUNCH, appRaterDateFirstLaunch).apply();
    }

    public static long getAppRaterLaunchCount(final Context context) {
        // Stored as a long with a default of 0; the caller is responsible for reading,
        // incrementing and writing it back.
        return getSharedPreferences(context).getLong(PREF_APP_RATER_LAUNCH_COUNT, 0);
    }

    public static void setAppRaterLaunchCount(final Context context, final long appRaterLaunchCount) {
        getSharedPreferences(context).edit().putLong(PREF_APP_RATER_LAUNCH_COUNT, appRaterLaunchCount).apply();
    }

    public static boolean isDisableAppRater(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_DISABLE_APP_RATER, false);
    }

    public static void setIsDisableAppRater(final Context context, final boolean isDisableAppRater) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_DISABLE_APP_RATER, isDisableAppRater).apply();
    }

    public static boolean isPopupAppRater(final Context context) {
        // Defaults to true, so the rater popup counts as enabled until it is turned off.
        return getSharedPreferences(context).getBoolean(PREF_POPUP_APP_RATER, true);
    }

    public static void setIsPopupAppRater(final Context context, final boolean isPopupAppRater) {
        getSharedPreferences(context).edit().putBoolean(PREF_POPUP_APP_RATER, isPopupAppRater).apply();
    }

    public static boolean isPopupAppNewUpdateDialog(final Context context) {
        // Defaults to true, like the rater popup flag above.
        return getSharedPreferences(context).getBoolean(PREF_POPUP_APP_NEW_UPDATE_DIALOG, true);
    }

    public static void setIsPopupAppNewUpdateDialog(final Context context, final boolean isPopupAppNewUpdateDialog) {
        getSharedPreferences(context).edit().putBoolean(PREF_POPUP_APP_NEW_UPDATE_DIALOG, isPopupAppNewUpdateDialog).apply();
    }

    public static boolean isSafeCountry(final Context context) {
        // Defaults to true until setIsSafeCountry stores a value.
        return getSharedPreferences(context).getBoolean(PREF_IS_SAFE_COUNTRY, true);
    }

    public static void setIsSafeCountry(final Context context, final boolean isSafeCountry) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_SAFE_COUNTRY, isSafeCountry).apply();
    }

    public static boolean isSplashDelayFirstRun(final Context context) {
        // Defaults to true, so the first read reports a first run until the setter writes false.
        return getSharedPreferences(context).getBoolean(PREF_IS_SPLASH_DELAY_FIRST_RUN, true);
    }

    public static void setIsSplashDelayFirstRun(final Context context, final boolean splashDelayFirstRun) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_SPLASH_DELAY_FIRST_RUN, splashDelayFirstRun).apply();
    }

    public static String getModuleFeedsJsonVersion(final Context context) {
        // Returns an empty string until a version has been saved, so any saved version differs
        // from the unset state.
        return getSharedPreferences(context).getString(PREF_MODULE_FEEDS_JSON_VERSION, "");
    }

    public static void setModuleFeedsJsonVersion(final Context context, final String moduleFeedsJsonVersion) {
        getSharedPreferences(context).edit().putString(PREF_MODULE_FEEDS_JSON_VERSION, moduleFeedsJsonVersion).apply();
    }

    public static String getModuleMavJsonVersion(final Context context) {
        return getSharedPreferences(context).getString(PREF_MODULE_MAV_JSON_VERSION, "");
    }

    public static void setModuleMavJsonVersion(final Context context, final String moduleMavJsonVersion) {
        getSharedPreferences(context).edit().putString(PREF_MODULE_MAV_JSON_VERSION, moduleMavJsonVersion).apply();
    }

    public static int getNavigationSelectedItem(final Context context) {
        // Falls back to the R.id.navigation_home resource id when no item has been saved.
        return getSharedPreferences(context).getInt(PREF_NAVIGATION_SELECTED_ITEM, R.id.navigation_home);
    }

    public static void setNavigationSelectedItem(final Context context, final int itemId) {
        getSharedPreferences(context).edit().putInt(PREF_NAVIGATION_SELECTED_ITEM, itemId).apply();
    }

    public static boolean isFeedRefreshed(final Context context, final int feedId) {
        // A feed with no stored flag reads as false; each feedId has its own key.
        return getSharedPreferences(context).getBoolean(PREF_IS_FEED_REFRESHED + feedId, false);
    }

    public static void setIsFeedRefreshed(final Context context, final int feedId, final boolean isFeedRefreshed) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_FEED_REFRESHED + feedId, isFeedRefreshed).apply();
    }

    public static boolean isCategoryRefreshed(final Context context, final int categoryId) {
        return getSharedPreferences(context).getBoolean(PREF_IS_CATEGORY_REFRESHED + categoryId, false);
    }

    public static void setIsCategoryRefreshed(final Context context, final int categoryId, final boolean isCategoryRefreshed) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_CATEGORY_REFRESHED + categoryId, isCategoryRefreshed).apply();
    }

    public static int getCurrentListPositionFeed(final Context context, final int feedId) {
        // Returns 0 for a feed whose position was never saved.
        return getSharedPreferences(context).getInt(PREF_CURRENT_LIST_POSITION_FEED + feedId, 0);
    }

    /**
     * Both position setters are static synchronized and so share the PrefUtils class lock; that
     * serializes their edit and apply calls with each other but not with the other, unsynchronized
     * setters.
     */
    public synchronized static void setCurrentListPositionFeed(final Context context, final int feedId, final int currentListPositionFeed) {
        getSharedPreferences(context).edit().putInt(PREF_CURRENT_LIST_POSITION_FEED + feedId, currentListPositionFeed).apply();
    }

    public static int getCurrentListPositionCat(final Context context, final int catId) {
        // Returns 0 for a category whose position was never saved.
        return getSharedPreferences(context).getInt(PREF_CURRENT_LIST_POSITION_CAT + catId, 0);
    }

    public synchronized static void setCurrentListPositionCat(final Context context, final int catId, final int currentListPositionCat) {
        getSharedPreferences(context).edit().putInt(PREF_CURRENT_LIST_POSITION_CAT + catId, currentListPositionCat).apply();
    }

    /**
     * Writes a fresh UUID so a listener on PREF_TOOLBAR_CLICKED fires on every click, even
     * repeated ones.
     */
    public static void toolbarClick(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_TOOLBAR_CLICKED, randomStr).apply();
    }

    /**
     * Despite the set prefix, takes no value; each call stores a new UUID under
     * PREF_SCROLL_ENTRY_LIST_TO_TOP as a signal.
     */
    public static void setScrollEntryListToTop(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_SCROLL_ENTRY_LIST_TO_TOP, randomStr).apply();
    }

    /**
     * Same signalling pattern as the toolbar key, on PREF_WEB_VIEW_PAGE_DOWN.
     */
    public static void webViewPageDown(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_WEB_VIEW_PAGE_DOWN, randomStr).apply();
    }

    public static String getLayoutType(final Context context) {
        // Returns "layout_type_grid" when no layout has been chosen; the setter accepts any string
        // without checking it.
        return getSharedPreferences(context).getString(PREF_LAYOUT_TYPE, "layout_type_grid");
    }

    public static void setLayoutType(final Context context, final String value) {
        getSharedPreferences(context).edit().putString(PREF_LAYOUT_TYPE, value).apply();
    }

    public static String getEntryDetailFontSize(final Context context) {
        // The font size is kept as a string, with "2" as the default, so callers must parse it
        // before using it as a number.
        return getSharedPreferences(context).getString(PREF_ENTRY_DETAIL_FONT_SIZE, "2");
    }

    public static void setEntryDetailFontSize(final Context context, final String value) {
        getSharedPreferences(context).edit().putString(PREF_ENTRY_DETAIL_FONT_SIZE, value).apply();
    }

    public static boolean isTemporaryHideAd(final Context context) {
        // Defaults to false, so ads are not hidden until the setter stores true.
        return getSharedPreferences(context).getBoolean(PREF_IS_TEMPORARY_HIDE_AD, false);
    }

    public static void setTemporaryHideAd(final Context context, final boolean isTemporaryHideAd) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_TEMPORARY_HIDE_AD, isTemporaryHideAd).apply();
    }

    /**
     * Only read here, with a default of true; no setter for this key exists in this class.
     */
    public static boolean isEnableAppNotifications(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_APP_NOTIFICATIONS, true);
    }

    /**
     * Read-only here as well, also defaulting to true.
     */
    public static boolean isEnableNewFeedEntryNotifications(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_NEW_FEED_ENTRY_NOTIFICATIONS, true);
    }

    public static int getItemsStorageLimit(final Context context) {
        // Returns 1500 until a different limit is stored with the setter below.
        return getSharedPreferences(context).getInt(PREF_ITEMS_STORAGE_LIMIT, 1500);
    }

    public static void setItemsStorageLimit(final Context context, final int itemsStorageLimit) {
        getSharedPreferences(context).edit().putInt(PREF_ITEMS_STORAGE_LIMIT, itemsStorageLimit).apply();
    }

    /**
     * Per-kind variant: the kindId is appended to the key, so it never collides with the bare flag
     * read by the overload without an id.
     */
    public static boolean isYoutubeSearching(final Context context, final int kindId) {
        return getSharedPreferences(context).getBoolean(PREF_IS_YOUTUBE_SEARCHING + kindId, false);
    }

    public static void setIsYoutubeSearching(final Context context, final int kindId, final boolean isYoutubeSearching) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_YOUTUBE_SEARCHING + kindId, isYoutubeSearching).apply();
    }

    /**
     * Bare variant using the unsuffixed key, kept apart from every per-kind flag.
     */
    public static boolean isYoutubeSearching(final Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_YOUTUBE_SEARCHING, false);
    }

    public static void setIsYoutubeSearching(final Context context, final boolean isYoutubeSearching) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_YOUTUBE_SEARCHING, isYoutubeSearching).apply();
    }

    public static String getYoutubeNextPageToken(final Context context, final int kindId) {
        // Returns an empty string when no token is stored for the given kindId, for example before
        // the first page has been fetched for it.
        return getSharedPreferences(context).getString(PREF_YOUTUBE_NEXTPAGETOKEN + kindId, "");
    }

    public static void setYoutubeNextPageToken(final Context context, final int kindId, final String youtubeNextPageToken) {
        getSharedPreferences(context).edit().putString(PREF_YOUTUBE_NEXTPAGETOKEN + kindId, youtubeNextPageToken).apply();
    }

    public static String getYoutubeNextPageToken(final Context context) {
        // Unsuffixed token, separate from every per-kind token.
        return getSharedPreferences(context).getString(PREF_YOUTUBE_NEXTPAGETOKEN, "");
    }

    public static void setYoutubeNextPageToken(final Context context, final String youtubeNextPageToken) {
        getSharedPreferences(context).edit().putString(PREF_YOUTUBE_NEXTPAGETOKEN, youtubeNextPageToken).apply();
    }

    public static boolean isYoutubeKindsUpdated(final Context context) {
        // Defaults to false until setYoutubeKindsUpdated writes true.
        return getSharedPreferences(context).getBoolean(PREF_IS_YOUTUBE_KINDS_UPDATED, false);
    }

    public static void setYoutubeKindsUpdated(final Context context, final boolean isYoutubeKindsUpdated) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_YOUTUBE_KINDS_UPDATED, isYoutubeKindsUpdated).apply();
    }

    public static boolean isYoutubeTermsAccepted(final Context context) {
        // Stored under the "youtube_terms_and_privacy" key and defaults to false, so the terms
        // count as not accepted until the setter runs.
        return getSharedPreferences(context).getBoolean(PREF_YOUTUBE_TERMS_AND_PRIVACY, false);
    }

    public static void setAcceptYoutubeTerms(final Context context, final boolean isYoutubeTermsAccepted) {
        getSharedPreferences(context).edit().putBoolean(PREF_YOUTUBE_TERMS_AND_PRIVACY, isYoutubeTermsAccepted).apply();
    }

    public static String getIpApiJson(final Context context) {
        // Holds the raw JSON text as saved; it returns an empty string when nothing is stored, and
        // parsing is left to the caller.
        return getSharedPreferences(context).getString(PREF_IPS_API_JSON, "");
    }

    public static void setIpApiJson(final Context context, final String ipApiJson) {
        getSharedPreferences(context).edit().putString(PREF_IPS_API_JSON, ipApiJson).apply();
    }

    public static boolean isTemplateClientSaved(final Context context) {
        // Defaults to false until setTemplateClientSaved writes true.
        return getSharedPreferences(context).getBoolean(PREF_IS_TEMPLATE_CLIENT_SAVED, false);
    }

    public static void setTemplateClientSaved(final Context context, final boolean templateClientSaved) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_TEMPLATE_CLIENT_SAVED, templateClientSaved).apply();
    }

    /**
     * Returns the last trigger UUID, or an empty string if the trigger has never been set.
     */
    public static String getCancelWorkerTrigger(final Context context) {
        return getSharedPreferences(context).getString(PREF_CANCEL_WORKER_TRIGGER, "");
    }

    /**
     * Each call replaces the stored UUID with a new one, giving listeners a change notification
     * for PREF_CANCEL_WORKER_TRIGGER.
     */
    public static void setCancelWorkerTrigger(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_CANCEL_WORKER_TRIGGER, randomStr).apply();
    }

    /**
     * Ad event signal: the UUID only guarantees a changed value, so a listener on
     * PREF_ON_NATIVE_AD_LOADED runs once per call.
     */
    public static void setOnNativeAdLoaded(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_NATIVE_AD_LOADED, randomStr).apply();
    }

    /**
     * Same pattern for a failed native ad, on its own key.
     */
    public static void setOnNativeAdFailed(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_NATIVE_AD_FAILED, randomStr).apply();
    }

    /**
     * Same pattern for a native ad click.
     */
    public static void setOnNativeAdClicked(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_NATIVE_AD_CLICKED, randomStr).apply();
    }

    /**
     * Same pattern for a native ad entering fullscreen.
     */
    public static void setOnNativeAdEnterFullscreen(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_NATIVE_AD_ENTER_FULLSCREEN, randomStr).apply();
    }

    /**
     * Same pattern for a native ad leaving fullscreen.
     */
    public static void setOnNativeAdExitFullscreen(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_NATIVE_AD_EXIT_FULLSCREEN, randomStr).apply();
    }

    /**
     * Interstitial ad events follow the native ad pattern, each on its own key, starting here with
     * a loaded ad.
     */
    public static void setOnInterstitialAdLoaded(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_INTERSTITIAL_AD_LOADED, randomStr).apply();
    }

    /**
     * Signals a failed interstitial ad.
     */
    public static void setOnInterstitialAdFailed(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_INTERSTITIAL_AD_FAILED, randomStr).apply();
    }

    /**
     * Signals an opened interstitial ad.
     */
    public static void setOnInterstitialAdOpened(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_INTERSTITIAL_AD_OPENED, randomStr).apply();
    }

    /**
     * Signals a closed interstitial ad.
     */
    public static void setOnInterstitialAdClosed(final Context context) {
        String randomStr = UUID.randomUUID().toString();
        getSharedPreferences(context).edit().putString(PREF_ON_INTERSTITIAL_AD_CLOSED, randomStr).apply();
    }

    /**
     * SharedPreferences keeps registered listeners only weakly, so the caller must hold a strong
     * reference to the listener or it may stop receiving callbacks. Any exception here is caught;
     * its stack trace is printed only in debug builds, and in other builds it is ignored silently.
     */
    public static void registerOnSharedPreferenceChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart to the registration above, with the same exception handling; callers should pass
     * the same listener instance they registered.
     */
    public static void unregisterOnSharedPreferenceChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
