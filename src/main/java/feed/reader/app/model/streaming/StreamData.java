/*
 * Gson-mapped description of one stream: title, base url, format, thumbnails, poster, description,
 * duration and badge texts, plus url lists under override and un-override keys and lists of
 * allowed and blocked country entries. Fields with initialisers keep those values when their key
 * is absent, because Gson fills an object made by the no-argument constructor.
 */
package feed.reader.app.model.streaming;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StreamData {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("base_url")
    @Expose
    public String baseUrl;
    @SerializedName("format")
    @Expose
    public String format;
    @SerializedName("thumb")
    @Expose
    public String thumb;
    @SerializedName("thumb_alt")
    @Expose
    public String thumbAlt;

    @SerializedName("poster")
    @Expose
    public String poster;
    @SerializedName("override_urls")
    @Expose
    public List<String> overrideUrls = null;
    @SerializedName("un_override_urls")
    @Expose
    public List<String> unOverrideUrls = null;

    @SerializedName("countries_allowed")
    @Expose
    public List<String> countriesAllowed = null;
    @SerializedName("countries_blocked")
    @Expose
    public List<String> countriesBlocked = null;

    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("duration")
    @Expose
    public String duration;

    @SerializedName("module")
    @Expose
    public String module = "";

    /**
     * Defaults to true, so a reply without this key still reports that a user gesture is required.
     */
    @SerializedName("is_media_requires_user_gesture")
    @Expose
    public boolean isMediaRequiresUserGesture = true;

    /**
     * The three badge strings default to empty, never null, when their keys are missing.
     */
    @SerializedName("badge1")
    @Expose
    public String badge1 = "";
    @SerializedName("badge2")
    @Expose
    public String badge2 = "";
    @SerializedName("badge3")
    @Expose
    public String badge3 = "";
}
