/*
 * Static helpers that apply the stored theme, open screens and other apps, share content, read
 * device configuration, build service URLs and turn remote-config JSON into URLs, match results
 * and bundles. Many launch helpers fall back in a chain: customWebView falls back to
 * chromeCustomTabs, which uses openCustomTab, then openCustomIntent, then openExternalBrowser,
 * while the share helpers fall back to the generic chooser in share. createShareBundle writes the
 * share keys that getShareIntent, prepareShareActionButton and buildDeepLink read back. Many
 * methods catch every exception, print the stack trace only in debug builds, and return a default
 * value instead of throwing.
 */
package feed.reader.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.R;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.model.IpAPI;
import feed.reader.app.model.MyItems;
import feed.reader.app.model.crypto.MyCrypto;
import feed.reader.app.model.feed.BruteFeed;
import feed.reader.app.model.feed.BruteForce;
import feed.reader.app.model.streaming.replace.ReplaceUrl;
import feed.reader.app.model.streaming.replace.ReplaceUrls;
import feed.reader.app.ui.activities.MyWebViewActivity;
import feed.reader.app.ui.activities.SettingsActivity;
import feed.reader.app.ui.activities.youtube.YoutubePlayerFsActivity;
import feed.reader.app.ui.activities.youtube.YoutubeSearchActivity;
import feed.reader.app.ui.enums.Theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import timber.log.Timber;

/**
 * This class hold the helper methods
 */

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Bundle keys for the custom scheme and URI; createShareBundle writes them and buildDeepLink
     * reads them back.
     */
    private static final String BUNDLE_SHARE_CUSTOM_SCHEME = "shareCustomScheme";
    private static final String BUNDLE_SHARE_CUSTOM_URI = "shareCustomUri";

    // Declare numbers
    private static final long[] NUMBERS = new long[]{1000, 1000000, 1000000000, 1000000000000L};

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private AppUtils() {
    }

    /**
     * Looks up the stored theme name as a Theme constant and applies either its navigation variant
     * (isNav true) or its plain variant. If the name is not a Theme constant, valueOf throws, the
     * catch swallows it, and the context keeps its current theme.
     */
    public static void setAppTheme(Context context, boolean isNav) {
        try {
            int navTheme = Theme.valueOf(PrefUtils.getAppTheme(context)).getNavigationThemeId();
            int appTheme = Theme.valueOf(PrefUtils.getAppTheme(context)).getThemeId();

            if (isNav) {
                context.setTheme(navTheme);
            } else {
                context.setTheme(appTheme);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only DARK and NIGHT count as dark. Together with isLightTheme this does not cover every
     * theme: GREEN and LIGHT_GREEN are in neither set, which is why getSwipeRefreshColor tests
     * them on their own.
     */
    public static boolean isDarkTheme(Context context) {
        return PrefUtils.getAppTheme(context).equals(Theme.DARK.name()) || PrefUtils.getAppTheme(context).equals(Theme.NIGHT.name());
    }

    public static boolean isLightTheme(Context context) {
        return PrefUtils.getAppTheme(context).equals(Theme.LIGHT.name()) || PrefUtils.getAppTheme(context).equals(Theme.FLAMINGO.name())
                || PrefUtils.getAppTheme(context).equals(Theme.LIME.name()) || PrefUtils.getAppTheme(context).equals(Theme.BANANA.name())
                || PrefUtils.getAppTheme(context).equals(Theme.ORANGE.name());
    }

    /**
     * Returns a color resource id, not a resolved color. NIGHT and DARK each get their own
     * placeholder and every other theme gets the default; the catch also returns the default if
     * comparing the stored name throws.
     */
    public static int getPlaceholderColor(Context context) {
        String theme = PrefUtils.getAppTheme(context);
        try {
            if (theme.equals(Theme.NIGHT.name())) {
                return R.color.image_placeholder_night;
            } else if (theme.equals(Theme.DARK.name())) {
                return R.color.image_placeholder_dark;
            } else {
                return R.color.image_placeholder;
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            return R.color.image_placeholder;
        }
    }

    /**
     * Returns a color resource id. For the progress spinner (isProgress true), LIGHT is tested
     * first and gets white, even though isLightTheme would also match it. The other light themes,
     * the dark themes, GREEN and LIGHT_GREEN get grey, and any other theme gets white. Otherwise
     * the theme's accent color is used, and black is the result only when the name is not a Theme
     * constant.
     */
    public static int getSwipeRefreshColor(Context context, boolean isProgress) {
        int color;
        String theme = PrefUtils.getAppTheme(context);

        if (isProgress) {
            try {
                if (theme.equals(Theme.LIGHT.name())) {
                    return android.R.color.white;
                } else if (isLightTheme(context) || isDarkTheme(context)
                        || theme.equals(Theme.GREEN.name()) || theme.equals(Theme.LIGHT_GREEN.name())) {
                    return R.color.grey_deepen;
                } else {
                    return android.R.color.white;
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
                return android.R.color.white;
            }
        } else {
            try {
                color = Theme.valueOf(theme).getAccentColorId();
                return color;
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        return android.R.color.black;
    }

    /**
     * Flags 0 means activities without the DEFAULT category also count, so this can be true where
     * an implicit startActivity would still find nothing.
     */
    public static boolean canResolveIntent(final Intent intent, Activity activity) {
        final List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
        return !resolveInfo.isEmpty();
    }

    /**
     * A null launch intent means the package is missing or has no launcher entry. Otherwise the
     * launch intent is resolved again with MATCH_DEFAULT_ONLY, and any failure reports false.
     */
    public static boolean isPackageInstalled(Activity activity, String packageName) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return !list.isEmpty();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads title, m_module and b_url from the bundle. For the MUV module with a title but no
     * extractable video id, it adds search_query to the caller's bundle and opens the in-app
     * search. Otherwise a remote-config flag picks the external YouTube app or the in-app
     * fullscreen player.
     */
    public static void openYouTube(Activity activity, Bundle bundle) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("openYouTube() activity = %s", activity.getClass().getSimpleName());
        }

        boolean isSearchTrailer = false;

        String title = bundle.getString("title");
        String module = bundle.getString("m_module", "");
        String url = bundle.getString("b_url", "");
        String videoId = getYoutubeVideoId(url);

        if ("MUV".equalsIgnoreCase(module) && !TextUtils.isEmpty(title) && TextUtils.isEmpty(videoId)) {
            isSearchTrailer = true;
        }

        if (isSearchTrailer) {
            bundle.putString("search_query", title);
            inAppYouTubeSearch(activity, bundle);
        } else {
            if (RemoteConfig.isPlayWithYoutubeApp()) {
                externalYouTube(activity, videoId);
            } else {
                inAppFullscreenYouTube(activity, bundle);
            }
        }
    }

    /**
     * The bundle travels under i_bundle along with the caller's simple class name.
     * FLAG_ACTIVITY_NO_ANIMATION suppresses the default transition so that the fade set right
     * after it is the one shown.
     */
    public static void inAppFullscreenYouTube(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity.getApplicationContext(), YoutubePlayerFsActivity.class);
        intent.putExtra("i_bundle", bundle);
        intent.putExtra("activity_name", activity.getClass().getSimpleName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // overridePendingTransition only affects the transition of the startActivity call just
        // made, so this must follow it directly.
        onActivityEnterExit(activity);
    }

    private static void externalYouTube(Activity activity, String videoId) {
        Uri webLink = Uri.parse("http://www.youtube.com/watch?v=" + videoId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));

        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() == 0) {
            intent = new Intent(Intent.ACTION_VIEW, webLink);
            preferPackageForIntent(activity, intent, "com.google.android.youtube");
        }

        activity.startActivityForResult(intent, 1500);
    }

    /**
     * Passes the caller's bundle unchanged under i_bundle; when called from openYouTube it already
     * holds search_query.
     */
    public static void inAppYouTubeSearch(Activity activity, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.putExtra("i_bundle", bundle);
            intent.setClass(activity.getApplicationContext(), YoutubeSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the transition for the platform fade in/out animations; failures are ignored because
     * the launch has already happened.
     */
    public static void onActivityEnterExit(Activity activity) {
        try {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the in-app web view for result with request code 1066. If that launch throws, the same
     * page opens instead through custom tabs, using the b_url value from the bundle.
     */
    public static void customWebView(Activity activity, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.putExtra("i_bundle", bundle);
            intent.putExtra("activity_name", activity.getClass().getSimpleName());
            intent.setClass(activity, MyWebViewActivity.class);
            activity.startActivityForResult(intent, 1066);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            chromeCustomTabs(activity, bundle.getString("b_url"));
        }
    }

    // Use Chrome Custom Tabs
    public static void chromeCustomTabs(Activity activity, String url) {
        // All builder options, including the share action button, must be set before build(),
        // because the built CustomTabsIntent is fixed. Any exception, such as a null url, falls
        // back to openCustomIntent.
        try {
            CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();
            customTabsIntentBuilder.setShowTitle(true);
            customTabsIntentBuilder.setUrlBarHidingEnabled(true);
            customTabsIntentBuilder.setInstantAppsEnabled(true);
            customTabsIntentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON);

            AppUtils.prepareShareActionButton(activity, url, customTabsIntentBuilder);

            CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
            Uri myUri = Uri.parse(url);

            AppUtils.openCustomTab(activity, customTabsIntent, myUri);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            AppUtils.openCustomIntent(activity, url);
        }
    }

    /**
     * Adds a share button to the custom tab. When the url is not already on the app's dynamic link
     * domain, it is wrapped in the share_via string together with a Play Store link for the app's
     * package. If anything fails, the tab opens without the button.
     */
    private static void prepareShareActionButton(Activity activity, String url, CustomTabsIntent.Builder builder) {
        try {
            String urlForShare = url;
            if (!urlForShare.contains(RemoteConfig.getAppDynamicLinkDomain())) {
                String uriParam = String.format("https://play.google.com/store/apps/details?id=%s", RemoteConfig.getAppPackageName());
                urlForShare = activity.getString(R.string.share_via, url, uriParam);
            }

            // The empty subject means getShareIntent produces " " + body, which its trim reduces
            // to just the share text.
            Bundle bundle = AppUtils.createShareBundle(null, "", urlForShare, "", "", "");
            Intent myShareIntent = AppUtils.getShareIntent(bundle);

            int requestCode = 0;
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT with the fixed request code 0 makes each call overwrite the
            // extras of the previous share intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, myShareIntent, flags);
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_share_variant_24dp);
            String description = activity.getString(R.string.share);
            builder.setActionButton(icon, description, pendingIntent, true);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        // Package name, e.g. "com.android.chrome"
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        // If package name is null, then user doesn't have a browser app installed that supports CT.
        if (packageName == null) {
            AppUtils.openCustomIntent(activity, uri.toString());
        } else {
            // Pinning the package makes the chosen custom-tabs browser handle the link directly
            // instead of going through a chooser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.intent.setData(uri);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * Handles intent: URIs itself and sends every other url to the default external browser. If
     * parsing or starting the parsed intent throws, it still falls back to the external browser
     * with the raw url.
     */
    private static void openCustomIntent(Activity activity, String url) {
        try {
            if (url.startsWith("intent:")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Only let intent: urls reach browsable activities
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // An intent: URI can name an explicit component or selector; clearing both forces
                // normal intent matching, so the BROWSABLE category added above actually limits
                // the result.
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } else {
                openExternalBrowser(activity, url);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            openExternalBrowser(activity, url);
        }
    }

    // This prefer (set default package) a specific package
    public static void preferPackageForIntent(Context context, Intent intent, String packageName) {
        // Pins the intent only when the named package is among its handlers; otherwise the intent
        // is left as it was and the system picks the handler or shows a chooser.
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : matches) {
            if (resInfo.activityInfo.packageName.equals(packageName)) {
                intent.setPackage(packageName);
                break;
            }
        }
    }

    /**
     * Tints the icon grey on light themes and white on all others. DrawableCompat.wrap allows
     * tinting on older API levels. setIcon is the last step, so on any failure the original icon
     * stays.
     */
    public static void tintMenuItemIcon(Context context, MenuItem item) {
        try {
            int grey = ContextCompat.getColor(context, R.color.grey_deepen);
            int white = ContextCompat.getColor(context, android.R.color.white);

            Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(wrapDrawable, isLightTheme(context) ? grey : white);
            item.setIcon(wrapDrawable);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public static void openSettingsActivity(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If no app handles ACTION_VIEW for the url, the ActivityNotFoundException is caught and
     * nothing is shown to the user.
     */
    public static void openExternalBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.e("openExternalBrowser() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits recipients on ';', so "a@x;b@y" becomes two addresses, and an empty string gives no
     * addresses and no launch. ACTION_SENDTO with a mailto: URI limits handlers to email apps. The
     * Gmail app or its lite version is pinned when present, whichever appears first in the query
     * results. If launching fails, the intent is rebuilt without a package.
     */
    public static void composeEmail(final Activity activity, final String subject, final String body, final String emails) {
        try {
            String[] mailTo = TextUtils.split(emails, ";");

            if (mailTo != null) {
                try {
                    if (mailTo.length > 0) {
                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);

                        if (!TextUtils.isEmpty(subject)) {
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }

                        if (!TextUtils.isEmpty(body)) {
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }

                        String gmail = "com.google.android.gm";
                        String gmailLite = "com.google.android.gm.lite";

                        PackageManager packageManager = activity.getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);

                        for (ResolveInfo info : activities) {
                            if (info.activityInfo.packageName.equals(gmail)) {
                                emailIntent.setPackage(gmail);
                                break;
                            } else if (info.activityInfo.packageName.equals(gmailLite)) {
                                emailIntent.setPackage(gmailLite);
                                break;
                            }
                        }

                        // NEW_TASK and CLEAR_TOP are added before the pinned launch; the fallback
                        // launches below do not use them.
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(emailIntent);
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);

                    if (!TextUtils.isEmpty(subject)) {
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    if (!TextUtils.isEmpty(body)) {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    }

                    // Starts the unpinned intent when something resolves it. Otherwise the
                    // addresses go into the URI itself, for example "mailto:a@x,b@y".
                    if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(emailIntent);
                    } else {
                        final String url = String.format("mailto:%s", TextUtils.join(",", mailTo));
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    // Return true if device has android version N(24) or newer, otherwise false
    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // Return true if device has android version O(26) or newer, otherwise false
    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // Return true if device has android version R(30) or newer, otherwise false
    public static boolean hasAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    // Return true if device has android version S(31) or newer, otherwise false
    public static boolean hasAndroidS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    // Return true if device has android version Tiramisu(33) or newer, otherwise false
    public static boolean hasTiramisu() {
        return Build.VERSION.SDK_INT >= 33;
    }

    // Cancel all notifications
    public static void cancelNotification(Context context) {
        try {
            NotificationUtil notificationUtil = new NotificationUtil(context);
            notificationUtil.cancelAllNotifications();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A device counts as a tablet at 600 dp smallest width or wider, or when the is_tablet
     * resource is true. For example, a 411 dp phone depends on that resource; if the configuration
     * read throws, only the resource is checked.
     */
    public static boolean isTablet(Context context) {
        try {
            int screenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            return (screenWidth >= 600 || isDeviceTablet(context));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            return isDeviceTablet(context);
        }
    }

    private static boolean isDeviceTablet(Context context) {
        try {
            return context.getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Requires at least 320 dp smallest width and 456 dp screen height. For example, 360x640 gives
     * true and 320x400 gives false. The catch returns true, so a failed read still allows the
     * banner.
     */
    public static boolean canShowRectangleBanner(Context context) {
        try {
            boolean show = true;

            int screenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            int screenHeight = context.getResources().getConfiguration().screenHeightDp;

            if (screenWidth < 320 || screenHeight < 456) {
                show = false;
            }

            return show;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * The answer comes from the is_right_to_left boolean resource, not from the configuration's
     * layout direction, and is false if the lookup fails.
     */
    public static boolean isLayoutDirectionRTL(Context context) {
        try {
            return context.getResources().getBoolean(R.bool.is_right_to_left);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static int convertDpToPixels(Context context, float dp) {
        try {
            Resources r = context.getResources();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The clip label is always "TEXT". In debug builds the copied text is also written to the log.
     */
    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("TEXT", text);
                clipboard.setPrimaryClip(clip);
            }

            if (BuildConfig.DEBUG) {
                Timber.d("copyToClipboard() %s", text);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The shareBody value is parsed as the link's content URL. When the Facebook share dialog
     * cannot show link content, the share goes to the given package instead, and any exception
     * falls back to the generic chooser.
     */
    public static void facebookLinkContentShare(Activity activity, Bundle bundle, String packageName) {
        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                String quote = bundle.getString("shareBody", "");

                ShareLinkContent content = new ShareLinkContent
                        .Builder()
                        .setContentUrl(Uri.parse(quote))
                        .build();

                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.show(content);
            } else {
                specificPackageShare(activity, bundle, packageName);
            }

        } catch (Exception e) {
            share(activity, bundle);
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins subject and body with a space but, unlike getShareIntent, does not trim, so an empty
     * subject leaves a leading space in sms_body.
     */
    public static void smsShare(final Activity activity, final Bundle bundle) {
        try {
            String subject = bundle.getString("shareSubject", "");
            String body = bundle.getString("shareBody", "");
            String message = subject + " " + body;

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:"));
            smsIntent.putExtra("sms_body", message);
            activity.startActivity(smsIntent);
        } catch (Exception e) {
            share(activity, bundle);
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the package is not installed, startActivity throws ActivityNotFoundException, and the
     * catch shows the generic chooser instead.
     */
    public static void specificPackageShare(Activity activity, Bundle bundle, String packageName) {
        try {
            Intent myShareIntent = getShareIntent(bundle);
            myShareIntent.setPackage(packageName);
            activity.startActivity(myShareIntent);
        } catch (Exception e) {
            share(activity, bundle);
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wrapping the intent in createChooser always shows the picker titled with the share string,
     * even when the user has set a default app.
     */
    public static void share(Activity activity, Bundle bundle) {
        try {
            Intent myShareIntent = getShareIntent(bundle);
            activity.startActivity(Intent.createChooser(myShareIntent, activity.getString(R.string.share)));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the text as subject + " " + body, trimmed. For example, "" and "x" give "x", and
     * "Title" and "x" give "Title x". The image and custom-scheme keys are not read here.
     */
    public static Intent getShareIntent(Bundle bundle) {
        String subject = bundle.getString("shareSubject", "");
        String body = bundle.getString("shareBody", "");
        String message = subject + " " + body;

        Intent myShareIntent = new Intent(Intent.ACTION_SEND);
        myShareIntent.setType("text/plain");
        myShareIntent.putExtra(Intent.EXTRA_TEXT, message.trim());
        return myShareIntent;
    }

    /**
     * Strips HTML from the subject with Jsoup's text(), so "<b>News</b> &amp; more" becomes "News
     * & more". If parsing throws, for example on a null subject, the subject is stored unchanged.
     */
    public static Bundle createShareBundle(String postId, String subject, String body, String image, String shareCustomUri, String shareCustomScheme) {
        try {
            subject = Jsoup.parse(subject, "", Parser.htmlParser()).text();
        } catch (Exception e) {
        }

        Bundle bundle = new Bundle();
        // These keys must match those read by getShareIntent and buildDeepLink.
        bundle.putString("post_id", postId);
        bundle.putString("shareSubject", subject);
        bundle.putString("shareBody", body);
        bundle.putString("shareImage", image);
        bundle.putString(BUNDLE_SHARE_CUSTOM_URI, shareCustomUri);
        bundle.putString(BUNDLE_SHARE_CUSTOM_SCHEME, shareCustomScheme);

        return bundle;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. Returns null when
     * the asset cannot be opened or read.
     */
    public static String getAssetJsonData(Context context, String fileName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
            if (TextUtils.isEmpty(json)) {
                json = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Reads one UTF-8 character at a time through a buffered reader. try-with-resources closes the
     * reader and the caller's stream with it, and any IOException reaches the caller.
     */
    public static String getStringFromInputStream(InputStream inputStream) throws IOException {
        StringBuilder textBuilder = new StringBuilder();
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
            int c;
            while ((c = reader.read()) != -1) {
                textBuilder.append((char) c);
            }
        }
        return textBuilder.toString();
    }

    /**
     * Works in two stages. First, a non-empty url that does not start with "http" is decrypted
     * with the key and algorithm from the remote-config crypto JSON. If decryptString fails it
     * returns "", so a failed decryption ends as "". If reading the crypto JSON throws, the url is
     * kept as it is.
     */
    public static String getDecryptedAndReplacedUrl(String url) {
        /*
         * Decrypt the url when it is not starting with "http"
         * NOTE: Crypto method & Keys are set in remote config
         */
        try {
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                String cryptoJson = RemoteConfig.getAppCryptoJson();
                MyCrypto myCrypto = new Gson().fromJson(cryptoJson, MyCrypto.class);
                url = AppUtils.decryptString(url, myCrypto.secKey, myCrypto.algorithm);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).i("getDecryptedAndReplacedUrl(1) error = %s", e.getMessage());
            }
        }

        /*
         * Replace parts of the url with the json list of target/replacement pairs
         * NOTE: Replacement json is set in remote config
         */
        try {
            String replacementJson = RemoteConfig.getReplaceUrlsJson();

            // Only JSON that starts with '{' is parsed. Each pair with a non-empty target and
            // replacement is applied in list order, replacing every occurrence, so later pairs see
            // the results of earlier ones. For example, target "a" and replacement "c" turn
            // "a/b/a" into "c/b/c".
            if (!TextUtils.isEmpty(replacementJson) && replacementJson.startsWith("{")) {
                ReplaceUrls replaceUrls = new Gson().fromJson(replacementJson, ReplaceUrls.class);

                if (!(replaceUrls == null || replaceUrls.replaceUrls == null || replaceUrls.replaceUrls.isEmpty())) {
                    for (ReplaceUrl replaceUrl : replaceUrls.replaceUrls) {
                        if (!TextUtils.isEmpty(replaceUrl.target) && !TextUtils.isEmpty(replaceUrl.replacement)) {
                            if (!TextUtils.isEmpty(url) && url.contains(replaceUrl.target)) {
                                url = url.replace(replaceUrl.target, replaceUrl.replacement);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).i("getDecryptedAndReplacedUrl(3) error = %s", e.getMessage());
            }
        }

        // A null or empty url, including the result of a failed decryption, comes back as "",
        // never null.
        return url == null || TextUtils.isEmpty(url) ? "" : url;
    }

    /**
     * Parses jsonString as a MyItems list and returns true at the first non-empty item found
     * anywhere in the input, ignoring case through US-locale lowercasing. For example, "Sponsored
     * Post" with items ["sponsor"] gives true. A null input, invalid JSON or an empty list gives
     * false.
     */
    public static boolean stringContainsItemFromList(String inputString, String jsonString) {
        try {
            inputString = inputString.toLowerCase(Locale.US);
        } catch (Exception e) {
        }

        try {
            if (!TextUtils.isEmpty(jsonString)) {
                MyItems myItems = new Gson().fromJson(jsonString, MyItems.class);
                if (!(myItems == null || myItems.items == null || myItems.items.isEmpty())) {
                    for (String item : myItems.items) {
                        if (!TextUtils.isEmpty(item)) {
                            try {
                                if (inputString.contains(item.toLowerCase(Locale.US))) {
                                    return true;
                                }
                            } catch (Exception e) {
                                try {
                                    if (inputString.contains(item)) {
                                        return true;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Works like stringContainsItemFromList but tests suffixes: "photo.JPG" with items [".jpg"]
     * gives true. A null input, invalid JSON or an empty list gives false.
     */
    public static boolean stringEndsWithItemFromList(String inputString, String jsonString) {
        try {
            inputString = inputString.toLowerCase(Locale.US);
        } catch (Exception e) {
        }

        try {
            if (!TextUtils.isEmpty(jsonString)) {
                MyItems myItems = new Gson().fromJson(jsonString, MyItems.class);
                if (!(myItems == null || myItems.items == null || myItems.items.isEmpty())) {
                    for (String item : myItems.items) {
                        if (!TextUtils.isEmpty(item)) {
                            try {
                                if (inputString.endsWith(item.toLowerCase(Locale.US))) {
                                    return true;
                                }
                            } catch (Exception e) {
                                try {
                                    if (inputString.endsWith(item)) {
                                        return true;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Joins the non-empty items with no separator, so ["a","b"] gives "ab". An empty list, invalid
     * JSON or an all-empty result gives "".
     */
    public static String jsonItemListToString(String jsonItemList) {
        try {
            MyItems myItems = new Gson().fromJson(jsonItemList, MyItems.class);
            if (!(myItems == null || myItems.items == null || myItems.items.isEmpty())) {
                StringBuilder script = new StringBuilder();
                for (String item : myItems.items) {
                    if (!TextUtils.isEmpty(item)) {
                        script.append(item);
                    }
                }
                if (!TextUtils.isEmpty(script.toString())) {
                    return script.toString();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Uses the compact K/M/B/T form only when the default language starts with "en". Other
     * languages, and a compact attempt that throws, fall through to the given DecimalFormat. A
     * non-numeric count then throws from the final line, because that line is outside the try.
     */
    public static String formatViewCount(DecimalFormat format, String viewCount) {
        try {
            String languageCode = getLanguageCode().toLowerCase(Locale.US);

            if (languageCode.startsWith("en")) {
                long val = Long.parseLong(viewCount);
                String formatted = formatViews(val);
                if (!TextUtils.isEmpty(formatted)) {
                    return formatted;
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return format.format(Long.valueOf(viewCount));
    }

    /**
     * Picks the unit from thresholds 10^3, 10^6, 10^9 and 10^12. Values below 1000 are printed as
     * they are, so 999 gives "999", and anything from 10^12 up uses T.
     */
    private static String formatViews(long val) {
        if (val < NUMBERS[0]) {
            return Long.toString(val);
        }
        if (val < NUMBERS[1]) {
            return makeDecimal(val, NUMBERS[0], "K");
        }
        if (val < NUMBERS[2]) {
            return makeDecimal(val, NUMBERS[1], "M");
        }
        if (val < NUMBERS[3]) {
            return makeDecimal(val, NUMBERS[2], "B");
        }
        return makeDecimal(val, NUMBERS[3], "T");
    }

    /**
     * Divides by a tenth of the unit so that the last digit becomes a single decimal, keeping that
     * decimal only below 10 units. For example, 1500 with 1000: 1500/100 = 15, so l=1 and r=5 give
     * "1.5K". 12345: 123 gives l=12, so the result is "12K". 1000000 with 10^6 gives 10, so r=0
     * and the result is "1M".
     */
    private static String makeDecimal(long val, long div, String suffix) {
        val /= div / 10;
        long l = val / 10;
        long r = val % 10;
        if (r != 0 && l < 10) {
            return String.format(Locale.US, "%d.%d%s", l, r, suffix);
        }
        return String.format(Locale.US, "%d%s", l, suffix);
    }

    /**
     * Falls back to "en" when the default locale's language is empty.
     */
    public static String getLanguageCode() {
        String languageCode = "en";
        try {
            String tmp = Locale.getDefault().getLanguage().trim();
            if (!TextUtils.isEmpty(tmp)) {
                languageCode = tmp;
            }
        } catch (Exception e) {
        }
        return languageCode;
    }

    /**
     * Uses the remote-config region first and, when that is blank, the countryCode from the cached
     * IP-API JSON, then uppercases it: "us" gives "US". If the remote value is null, trim throws,
     * and the result is "" without trying the fallback.
     */
    public static String getCountryCode(Context context) {
        String countryCode = "";
        try {
            countryCode = RemoteConfig.getRegionCode();

            if (TextUtils.isEmpty(countryCode.trim())) {
                String jsonString = PrefUtils.getIpApiJson(context);
                IpAPI ipAPI = new Gson().fromJson(jsonString, IpAPI.class);
                if (ipAPI != null && !TextUtils.isEmpty(ipAPI.countryCode)) {
                    countryCode = ipAPI.countryCode;
                }
            }

            if (!TextUtils.isEmpty(countryCode.trim())) {
                return countryCode.toUpperCase(Locale.US);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The same algorithm string names both the key algorithm and the Cipher transformation. The
     * key bytes come from getBytes() in the platform default charset. The input is Base64-decoded
     * and decrypted, then URL-decoded as UTF-8, so "+" becomes a space and %XX sequences are
     * decoded. Any failure gives "".
     */
    public static String decryptString(String srcString, String seckey, String algorithm) {
        try {
            SecretKeySpec secKey = new SecretKeySpec(seckey.getBytes(), algorithm);

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secKey);

            byte[] decodedValue = Base64.decode(srcString.getBytes(), Base64.DEFAULT);
            byte[] decValue = cipher.doFinal(decodedValue);
            String string = new String(decValue);
            return URLDecoder.decode(string, "UTF-8");
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("decryptString() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Builds an https URI on the dynamic link domain with path "/" and link=body. The st and si
     * parameters are added only when both subject and image are non-empty, with HTML stripped from
     * the subject. apn and amv carry the application id and the fixed value 9.
     */
    public static Uri buildDeepLink(Bundle bundle) {
        String subject = bundle.getString("shareSubject", "");
        String body = bundle.getString("shareBody", "");
        String image = bundle.getString("shareImage", "");
        String customUri = bundle.getString(BUNDLE_SHARE_CUSTOM_URI, "");
        String customScheme = bundle.getString(BUNDLE_SHARE_CUSTOM_SCHEME, "");

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(RemoteConfig.getAppDynamicLinkDomain())
                .path("/")
                .appendQueryParameter("link", body);

        if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(image)) {
            try {
                subject = Jsoup.parse(subject, "", Parser.htmlParser()).text();
            } catch (Exception e) {
            }
            builder.appendQueryParameter("st", subject);
            builder.appendQueryParameter("si", image);
        }

        if (!TextUtils.isEmpty(customUri) && !TextUtils.isEmpty(customScheme)) {
            String urlScheme = customUri.startsWith("https://") ? "//https:" : "//http:";
            customScheme = customScheme + ":" + urlScheme;
            Uri myCustomUri = Uri.parse(customUri);
            builder.appendQueryParameter(RemoteConfig.getAppDynamicLinkAFL(), customScheme + myCustomUri.getEncodedSchemeSpecificPart());
        }

        int versionCode = 9;
        builder.appendQueryParameter("apn", BuildConfig.APPLICATION_ID);
        builder.appendQueryParameter("amv", Integer.toString(versionCode));
        return builder.build();
    }

    /**
     * Builds blogger/<version>/blogs/<blog id>/posts/search with the query, fetchBodies=true,
     * maxResults and the API key. appendQueryParameter percent-encodes the phrase.
     */
    public static String buildGoogleBlogPostSearchUrl(String phrase, FeedEntity feedEntity) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("www.googleapis.com")
                .appendPath("blogger").appendPath(RemoteConfig.getBloggerJsonAPIVersion())
                .appendPath("blogs").appendPath(feedEntity.googleBlogId)
                .appendPath("posts").appendPath("search")
                .appendQueryParameter("q", phrase)
                .appendQueryParameter("fetchBodies", "true")
                .appendQueryParameter("maxResults", String.valueOf(feedEntity.maxResults))
                .appendQueryParameter("key", RemoteConfig.getBloggerApiKey());

        String orderBy = feedEntity.orderBy;

        // Only "published" or "updated" (ignoring case) are passed on; any other order value is
        // left out, and the service default applies.
        if (!TextUtils.isEmpty(orderBy)) {
            if (orderBy.equalsIgnoreCase("published") || orderBy.equalsIgnoreCase("updated")) {
                builder.appendQueryParameter("orderBy", orderBy);
            }
        }

        return builder.build().toString();
    }

    public static String buildWordPressPostSearchUrl(String phrase, FeedEntity feedEntity) {
        String scheme = feedEntity.siteUrl.startsWith("https://") ? "https" : "http";
        Uri.Builder builder = new Uri.Builder();
        String hostName = feedEntity.siteUrl;

        try {
            URL url = new URL(hostName);
            hostName = url.getHost();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // Adds _embed=1, search and per_page to the posts endpoint under the remote-config API
        // version. The orderby value is accepted only from the fixed set checked below.
        builder.scheme(scheme).authority(hostName)
                .appendPath("wp-json").appendPath("wp").appendPath(RemoteConfig.getWordpressJsonAPIVersion())
                .appendPath("posts")
                .appendQueryParameter("_embed", "1")
                .appendQueryParameter("search", phrase)
                .appendQueryParameter("per_page", String.valueOf(feedEntity.maxResults));

        String orderBy = feedEntity.orderBy;

        if (!TextUtils.isEmpty(orderBy)) {
            // date modified relevance title id

            if (orderBy.equalsIgnoreCase("date") || orderBy.equalsIgnoreCase("modified") ||
                    orderBy.equalsIgnoreCase("relevance") || orderBy.equalsIgnoreCase("title") ||
                    orderBy.equalsIgnoreCase("id")) {
                builder.appendQueryParameter("orderby", orderBy);
            }
        }

        return builder.build().toString();
    }

    /**
     * Builds a youtube-nocookie embed URL. An 11-character video id becomes /embed/<id>.
     * "live_stream" is excluded because getYoutubeVideoId pulls exactly that 11-character segment
     * out of an .../embed/live_stream?channel=... URL. A channel id starting with "UC" becomes
     * /embed/live_stream?channel=<id>, and any other input is returned unchanged.
     */
    public static String buildYouTubeIFrameEmbedUrlWithAPI(String videoUrl) {
        String videoId = AppUtils.getYoutubeVideoId(videoUrl);
        String channelId = extractChannelIdFromUrl(videoUrl);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("www.youtube-nocookie.com").appendPath("embed");

        if (!TextUtils.isEmpty(videoId) && !videoId.equalsIgnoreCase("live_stream") && videoId.length() == 11) {
            builder.appendPath(videoId);
        } else if (!TextUtils.isEmpty(channelId) && channelId.startsWith("UC")) {
            builder.appendPath("live_stream");
            builder.appendQueryParameter("channel", channelId);
        } else {
            return videoUrl;
        }

        // These parameters are added only on the two embed branches; the unchanged-input branch
        // returned before reaching them.
        builder.appendQueryParameter("enablejsapi", "1")
                .appendQueryParameter("modestbranding", "1")
                .appendQueryParameter("autoplay", "1")
                .appendQueryParameter("rel", "0");

        return builder.build().toString();
    }

    /**
     * Returns the channel query parameter, or null when it is absent. If getQueryParameter throws,
     * for example on an opaque URI, the input string itself is returned.
     */
    private static String extractChannelIdFromUrl(String feedUrl) {
        try {
            return Uri.parse(feedUrl).getQueryParameter("channel");
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return feedUrl;
    }

    /**
     * Applies only to URLs that contain /wp-json/wp/v2/posts when the remote-config fields value
     * is non-blank. For example, ".../posts/" with fields "id,title" becomes
     * ".../posts?_embed&_fields=id,title", and ".../posts?per_page=5" becomes
     * ".../posts?per_page=5&_embed&_fields=id,title".
     */
    public static String getWordPressUrlWithFieldsParam(String feedUrl) {
        try {
            String pathPosts = "/wp-json/wp/v2/posts";
            String wpFields = RemoteConfig.getWordpressJsonApiFields();

            if (feedUrl.contains(pathPosts) && !TextUtils.isEmpty(wpFields.trim())) {
                String query = null;
                try {
                    URL url = new URL(feedUrl);
                    query = url.getQuery();
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // Removes one trailing slash. This runs after the query was read and runs whether
                // or not a query exists.
                if (feedUrl.endsWith("/")) {
                    feedUrl = feedUrl.substring(0, feedUrl.lastIndexOf("/"));
                }

                if (query != null) {
                    // The checks look for the substring anywhere in the URL, so a URL that already
                    // carries _embed or _fields is left with its own value.
                    if (!feedUrl.contains("_embed")) {
                        feedUrl = feedUrl + "&_embed";
                    }

                    if (!feedUrl.contains("_fields")) {
                        feedUrl = feedUrl + String.format(Locale.US, "&_fields=%s", wpFields.trim());
                    }
                } else {
                    feedUrl = feedUrl + String.format(Locale.US, "?_embed&_fields=%s", wpFields.trim());
                }

                if (BuildConfig.DEBUG) {
                    String message = String.format("feedUrl = %s", feedUrl);
                    Timber.tag("WordPress").d("%s", message);
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return feedUrl;
    }

    /**
     * Returns true when the strict pattern matches the whole string or, failing that, when the
     * text merely contains "youtube" or "youtu.be" (case-sensitive), so channel and playlist links
     * also count. A null src makes matcher throw, which is caught, and then gives false.
     */
    public static boolean isYoutubeVideo(String src) {
        boolean youtubeMatch = false;

        try {
            // Matches an http(s) URL on youtu.be or youtube.com, then exactly 11 word or hyphen
            // characters as the id. The negative lookahead rejects a match followed by a quote and
            // tag end or by </a>, as happens inside HTML markup.
            String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(src);

            youtubeMatch = matcher.matches();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return youtubeMatch || (!TextUtils.isEmpty(src) && (src.contains("youtube") || src.contains("youtu.be")));
    }

    public static String getYoutubeVideoId(String youtubeUrl) {
        try {
            String pattern = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(youtubeUrl);

            if (matcher.matches()) {
                String videoId = matcher.group(7);
                if (videoId != null && videoId.trim().length() == 11) {
                    return videoId.trim();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return getYoutubeVideoId2(youtubeUrl);
    }

    /**
     * Uses the same full-string pattern as isYoutubeVideo and takes its captured id from group 1.
     */
    private static String getYoutubeVideoId2(String youtubeUrl) {
        try {
            String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(youtubeUrl);

            if (matcher.matches()) {
                String videoId = matcher.group(1);
                if (videoId != null && videoId.trim().length() == 11) {
                    return videoId.trim();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return getYoutubeVideoId3(youtubeUrl);
    }

    /**
     * Uses find() rather than a full match. It accepts youtube.com or youtube-nocookie.com
     * followed by two path segments, /v/, /e/, /embed/ or any v= parameter, or youtu.be/, then
     * takes 11 characters from [A-Za-z0-9_-].
     */
    private static String getYoutubeVideoId3(String youtubeUrl) {
        try {
            final String pattern = "(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})";
            final Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = compiledPattern.matcher(youtubeUrl);

            if (matcher.find()) {
                final String videoId = matcher.group(1);

                if (videoId != null && videoId.trim().length() == 11) {
                    return videoId.trim();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return getYoutubeVideoId4(youtubeUrl);
    }

    /**
     * The greedy first group backtracks to the last slash that still lets the rest match, and the
     * empty alternative in group 2 lets a shorts link through. Group 3 is then the segment after
     * that slash up to the first &, # or ?, or the end. This is the last attempt; "" means no id
     * was found.
     */
    private static String getYoutubeVideoId4(String youtubeUrl) {
        try {
            String pattern = "(youtu.*be.*)\\/(watch\\?v=|embed\\/|v|shorts|)(.*?((?=[&#?])|$))";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(youtubeUrl);

            if (matcher.find()) {
                String videoId = matcher.group(3);
                if (videoId != null && videoId.trim().length() == 11) {
                    return videoId.trim();
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Returns null when the remote-config JSON is empty, parses to null or throws anywhere.
     * Otherwise it copies the settings of the first brute feed whose url is a case-insensitive
     * substring of feedUrl.
     */
    public static Bundle getBruteForceBundle(String feedUrl) {

        try {
            String jsonString = RemoteConfig.getAppFullFeedContentJson();

            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            BruteForce bruteForce = new Gson().fromJson(jsonString, BruteForce.class);

            if (bruteForce == null) {
                return null;
            }

            BruteFeed bruteFeed = new BruteFeed();

            for (BruteFeed feed : bruteForce.bruteFeeds) {
                if (feedUrl.toLowerCase(Locale.US).contains(feed.url.toLowerCase(Locale.US))) {
                    bruteFeed.url = feed.url;
                    bruteFeed.cssQuery = feed.cssQuery;
                    bruteFeed.remove = feed.remove;
                    bruteFeed.urlProtocol = feed.urlProtocol;
                    bruteFeed.urlRemove = feed.urlRemove;
                    break;
                }
            }

            Bundle bundle = new Bundle();
            // is_enabled requires both the global flag and a matched feed. Without a match the
            // bundle still comes back, with is_enabled false and null strings. Counts of zero or
            // less default to 10 entries and 3 fetched at once, so a configured 0 gives 10.
            bundle.putBoolean("is_enabled", bruteForce.isEnabled && !TextUtils.isEmpty(bruteFeed.url));
            bundle.putInt("num_entries", bruteForce.numEntries > 0 ? bruteForce.numEntries : 10);
            bundle.putInt("num_fetch_at_once", bruteForce.numFetchAtOnce > 0 ? bruteForce.numFetchAtOnce : 3);
            bundle.putString("css_query", bruteFeed.cssQuery);
            bundle.putString("remove_css_query", bruteFeed.remove);
            bundle.putString("url_protocol", bruteFeed.urlProtocol);
            bundle.putStringArrayList("url_remove", bruteFeed.urlRemove);
            return bundle;
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("getBruteForceBundle() error= %s", e.getMessage());
            }
        }
        return null;
    }
}
