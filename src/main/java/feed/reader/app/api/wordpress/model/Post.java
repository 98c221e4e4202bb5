/*
 * Gson model for one WordPress REST post. Title, content and excerpt are nested objects that each
 * hold a rendered string, and categories and tags are lists of numeric ids. When present, the
 * _embedded block supplies author names and featured media with image size variants.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Post {

    @SerializedName("date")
    @Expose
    public String date;
    @SerializedName("modified")
    @Expose
    public String modified;
    @SerializedName("link")
    @Expose
    public String link;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("title")
    @Expose
    public Title title;
    @SerializedName("content")
    @Expose
    public Content content;
    @SerializedName("excerpt")
    @Expose
    public Excerpt excerpt;
    @SerializedName("categories")
    @Expose
    public List<Integer> categories = null;
    @SerializedName("tags")
    @Expose
    public List<Integer> tags = null;
    /**
     * Read from the jetpack_featured_media_url key, and null whenever the response lacks it.
     */
    @SerializedName("jetpack_featured_media_url")
    @Expose
    public String featuredMediaUrl;
    @SerializedName("_embedded")
    @Expose
    public Embedded embedded;
    @SerializedName("time_string")
    @Expose
    public String timeString;
    @SerializedName("format")
    @Expose
    public String format;

}
