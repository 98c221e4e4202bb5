/*
 * Picks display fields for a feed item from optional StreamData, falling back to values the caller
 * passes in, and decides whether the item is blocked for the device's country. Each getter returns
 * its fallback unchanged when sd is null or the field it reads is empty. The country check runs
 * only when RemoteConfig enables it. It reads the device country code from AppUtils and turns both
 * lists in sd into JSON text with countryListToJson before matching.
 */
package feed.reader.app.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import feed.reader.app.BuildConfig;
import feed.reader.app.model.MyItems;
import feed.reader.app.model.streaming.StreamData;
import feed.reader.app.parser.ParserHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ModuleUtils {

    private static final String TAG = ModuleUtils.class.getSimpleName();

    private ModuleUtils() {

    }

    /**
     * A non-empty sd.title wins; a null sd or an empty title falls back to the given title.
     */
    public static String getTitle(StreamData sd, String title) {
        if (sd != null && !TextUtils.isEmpty(sd.title)) {
            return sd.title;
        }
        return title;
    }

    public static String getThumb(StreamData sd, String thumb) {
        if (sDataIsNotNull(sd)) {
            if (!TextUtils.isEmpty(sd.thumb)) {
                thumb = sd.thumb;
            }
            // The alt check runs after the primary one, so with alt thumbs enabled a non-empty
            // thumbAlt overrides thumb; e.g. thumb "a" and thumbAlt "b" give "b", while an empty
            // thumbAlt keeps "a".
            if (RemoteConfig.isUseAltThumb()) {
                if (!TextUtils.isEmpty(sd.thumbAlt)) {
                    thumb = sd.thumbAlt;
                }
            }
        }
        return thumb;
    }

    public static String getContent(StreamData sd, String content) {
        if (sDataIsNotNull(sd)) {
            String descriptionHtml = sd.description;
            if (!TextUtils.isEmpty(descriptionHtml)) {
                // Only a non-empty description replaces content, and it goes through ParserHelper
                // rather than being returned as raw HTML.
                content = ParserHelper.getParsedContent(descriptionHtml, false);
            }
        }
        return content;
    }

    private static boolean sDataIsNotNull(StreamData sd) {
        if (sd != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when one of the two list checks matches; a disabled remote flag, an empty
     * country code, a null sd or any exception all give false.
     */
    public static boolean isCountryRestricted(final Context context, final StreamData sd) {
        try {
            if (RemoteConfig.isCheckCountryRestriction()) {
                String countryCode = AppUtils.getCountryCode(context);

                if (TextUtils.isEmpty(countryCode)) { return false; }

                if (!sDataIsNotNull(sd)) { return false; }

                List<String> blocked = sd.countriesBlocked;
                List<String> allowed = sd.countriesAllowed;

                if (BuildConfig.DEBUG) {
                    String allowedStr = null;
                    if (allowed != null) {
                        allowedStr = TextUtils.join(", ", allowed);
                    }
                    String blockedStr = null;
                    if (blocked != null) {
                        blockedStr = TextUtils.join(", ", blocked);
                    }
                    String msg = "isCountryRestricted()";
                    msg += String.format(" countryCode = %s", countryCode);
                    msg += String.format("\ntitle = %s", sd.title);
                    msg += String.format("\nallowed = %s", allowedStr);
                    msg += String.format("\nblocked = %s", blockedStr);
                    msg += "\n-----------------------------------------------------------------------";
                    Timber.tag(TAG).i("%s", msg);
                }

                // check blocked first.
                // if the blocked list contains the country code, the item is restricted.
                String countriesJson = countryListToJson(blocked);
                // A null result means the blocked list is missing, empty or holds only empty
                // entries, so no block applies.
                if (!TextUtils.isEmpty(countriesJson)) {
                    if (AppUtils.stringContainsItemFromList(countryCode, countriesJson)) {
                        return true;
                    }
                }
                // if the allowed list exists and does not contain the country code,
                // the item is restricted.
                countriesJson = countryListToJson(allowed);
                // Same null rule as above: a missing or all-empty allowed list places no limit on
                // countries.
                if (!TextUtils.isEmpty(countriesJson)) {
                    if (!AppUtils.stringContainsItemFromList(countryCode, countriesJson)) {
                        return true;
                    }
                }
            }
        } catch (final Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.tag(TAG).e("isCountryRestricted() error = %s", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Wraps the trimmed non-empty entries in a MyItems object and serializes it with pretty
     * printing; e.g. [" US", "", "CA "] becomes items [US, CA]. Whitespace-only entries pass the
     * emptiness test and are added as empty strings after trimming. Returns null rather than an
     * empty list, so callers skip the check with one emptiness test.
     */
    private static String countryListToJson(List<String> countries) {
        if (countries == null || countries.isEmpty()) {
            return null;
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        MyItems myItems = new MyItems();
        myItems.items = new ArrayList<>();
        for (String country : countries) {
            if (!TextUtils.isEmpty(country)) {
                myItems.items.add(country.trim());
            }
        }
        if (!myItems.items.isEmpty()) {
            return gson.toJson(myItems);
        }
        return null;
    }
}
