/*
 * Gson binding for one channel search result, keeping only its id object.
 */
package feed.reader.app.api.youtube.model.search.channel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelItem {

    @SerializedName("id")
    @Expose
    public ChannelItemId id;

}
