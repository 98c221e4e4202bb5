/*
 * Gson binding for one video entry, tying its id to the snippet, statistics and contentDetails
 * objects parsed from the same item.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Item {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("snippet")
    @Expose
    public Snippet snippet;
    @SerializedName("statistics")
    @Expose
    public Statistics statistics;
    @SerializedName("contentDetails")
    @Expose
    public ContentDetails contentDetails;

}
