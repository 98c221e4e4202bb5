/*
 * Gson target pairing a version string with a list of DefaultsFeed entries.
 */
package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DefaultFeeds {

    @SerializedName("version")
    @Expose
    public String version;
    /**
     * The JSON key is defaultsFeeds rather than the field name, so the annotation is what ties
     * them together and the field can be renamed without breaking parsing.
     */
    @SerializedName("defaultsFeeds")
    @Expose
    public List<DefaultsFeed> defaultFeedList = null;
}
