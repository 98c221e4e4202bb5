package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One set of default feeds: its categories, each with its feeds.
 */
public class DefaultsFeed {
    @SerializedName("categories")
    @Expose
    public List<Category> categories = null;
}
