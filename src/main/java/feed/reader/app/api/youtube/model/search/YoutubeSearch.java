/*
 * Gson root for one page of search results: a nextPageToken string and the items, each carrying a
 * video id.
 */
package feed.reader.app.api.youtube.model.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class YoutubeSearch {

    @SerializedName("nextPageToken")
    @Expose
    public String nextPageToken;

    @SerializedName("items")
    @Expose
    public List<SearchItem> items = null;

}
