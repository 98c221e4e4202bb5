/*
 * Gson binding for a channel result's id object, reading only the videoId string.
 */
package feed.reader.app.api.youtube.model.search.channel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelItemId {

    @SerializedName("videoId")
    @Expose
    public String videoId;

}
