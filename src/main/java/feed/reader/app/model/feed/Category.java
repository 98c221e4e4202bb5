/*
 * Gson-mapped titled group of Feed entries with an expanded flag; feeds stays null when the JSON
 * omits it.
 */
package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("isExpanded")
    @Expose
    public boolean isExpanded;
    @SerializedName("feeds")
    @Expose
    public List<Feed> feeds = null;
}
