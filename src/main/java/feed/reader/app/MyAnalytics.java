/*
 * Static helpers that send Firebase Analytics events for sharing, selecting content, searching,
 * screen views and file downloads. Each helper builds a Bundle of parameters and logs one event
 * inside a try block, so failures are printed in debug builds and otherwise ignored. Content and
 * file titles pass through Jsoup to strip HTML before they are logged. fileDownload first builds a
 * long dynamic link and asks Firebase Dynamic Links to shorten it. It then logs the event from the
 * completion callback on the network executor, adding a country read from the IP lookup JSON that
 * StartActivity stores in preferences.
 */
package feed.reader.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;

import feed.reader.app.model.IpAPI;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import timber.log.Timber;

public class MyAnalytics {

    public static final String SCREEN_NAME_MAV = "MAV_MODULE";

    private MyAnalytics() {
    }


    /**
     * Only the title is converted to text; contentId and contentType go into the bundle unchanged.
     */
    public static void shareContent(Context context, String contentTitle, String contentId, String contentType) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();

            // Titles may hold HTML. Jsoup reduces them to text, e.g. "<b>News</b> &amp; more"
            // becomes "News & more".
            String contentTitlePlain = Jsoup.parse(contentTitle, "", Parser.htmlParser()).text();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentTitlePlain);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }
    }


    /**
     * Same parameters as shareContent, logged under SELECT_CONTENT, so the two helpers differ only
     * by event name.
     */
    public static void selectContent(Context context, String contentTitle, String contentId, String contentType) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();

            String contentTitlePlain = Jsoup.parse(contentTitle, "", Parser.htmlParser()).text();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentTitlePlain);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }
    }


    /**
     * The search term is logged as given, without the HTML stripping applied to titles.
     */
    public static void searchItem(Context context, String searchTerm) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();

            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }

    }


    /**
     * Both screen name and screen class come from the caller and are put into the bundle without
     * checks.
     */
    public static void recordScreenView(Context context, String screenName, String screenClassName) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClassName);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }
    }


    public static void fileDownload(Context context, String fileTitle, String fileUrl) {
        // The outer try covers link building and listener registration; errors inside the
        // completion callback are caught separately because they happen later, on an executor
        // thread.
        try {
            // Build deep link
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority(RemoteConfig.getAppDynamicLinkDomain())
                    .path("/")
                    .appendQueryParameter("link", fileUrl);
            // apn and amv are the dynamic-link parameters for the Android package and the minimum
            // version code; with VERSION_CODE 9 the link carries amv=9.
            builder.appendQueryParameter("apn", BuildConfig.APPLICATION_ID);
            builder.appendQueryParameter("amv", Integer.toString(BuildConfig.VERSION_CODE));

            final Uri longDeepLink = builder.build();

            // A fresh AppExecutors is created on each call, and both listeners run on its network
            // executor rather than the main thread.
            AppExecutors appExecutors = new AppExecutors();
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLongLink(longDeepLink)
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                    .addOnFailureListener(appExecutors.networkIO(), e -> {
                        if (BuildConfig.DEBUG)
                            e.printStackTrace();
                    })
                    .addOnCompleteListener(appExecutors.networkIO(), task -> {
                        try {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Short link created
                            String shortLink = "";
                            String flowchartLink = "";
                            if (task.getResult().getShortLink() != null)
                                shortLink = task.getResult().getShortLink().toString();
                            if (task.getResult().getPreviewLink() != null)
                                flowchartLink = task.getResult().getPreviewLink().toString();


                            if (BuildConfig.DEBUG)
                                Timber.d("\nlongDeepLink= %s \nshortDeepLink= %s \nflowchartLink= %s", longDeepLink.toString(), shortLink, flowchartLink);


                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                            Bundle bundle = new Bundle();
                            String titlePlain = Jsoup.parse(fileTitle, "", Parser.htmlParser()).text();
                            bundle.putString("title", titlePlain);
                            bundle.putString("url", shortLink);

                            // Reads the JSON saved by the startup IP lookup; if the stored value
                            // is null or empty, Gson yields null and u_country is left out.
                            String ipInfoJson = PrefUtils.getIpApiJson(context);
                            Gson gson = new Gson();
                            IpAPI ipInfo = gson.fromJson(ipInfoJson, IpAPI.class);
                            if (ipInfo != null && !TextUtils.isEmpty(ipInfo.country))
                                bundle.putString("u_country", ipInfo.country);

                            // Custom event name carrying title, url and, when known, u_country.
                            firebaseAnalytics.logEvent("file_download", bundle);
                        } catch (Exception e) {
                            if (BuildConfig.DEBUG)
                                e.printStackTrace();
                        }

                    });
        } catch (Exception e) {
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }
    }
}
