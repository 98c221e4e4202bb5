/*
 * Gson model for a single blog post: its ids, link, title, content string and a nested Author.
 */
package feed.reader.app.api.blogger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Item {
    @SerializedName("kind")
    @Expose
    public String kind;
    @SerializedName("id")
    @Expose
    public String id;
    /**
     * The published and updated timestamps stay unparsed strings, so no date conversion happens
     * here.
     */
    @SerializedName("published")
    @Expose
    public String published;
    @SerializedName("updated")
    @Expose
    public String updated;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("content")
    @Expose
    public String content;
    @SerializedName("author")
    @Expose
    public Author author;

}
