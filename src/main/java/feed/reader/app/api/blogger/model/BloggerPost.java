/*
 * Gson model for one page of a post listing: items maps to Item objects, and nextPageToken holds
 * the token for the next page.
 */
package feed.reader.app.api.blogger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BloggerPost {
    @SerializedName("kind")
    @Expose
    public String kind;
    @SerializedName("etag")
    @Expose
    public String etag;
    /**
     * Stays null when the JSON has no items array.
     */
    @SerializedName("items")
    @Expose
    public List<Item> items = null;
    @SerializedName("nextPageToken")
    @Expose
    public String nextPageToken;

}
