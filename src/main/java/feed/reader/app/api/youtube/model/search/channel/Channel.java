/*
 * Gson root for one page of channel search results, with nextPageToken and items whose nested ids
 * give video ids.
 */
package feed.reader.app.api.youtube.model.search.channel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Channel {

    @SerializedName("nextPageToken")
    @Expose
    public String nextPageToken;

    @SerializedName("items")
    @Expose
    public List<ChannelItem> items = null;


}
