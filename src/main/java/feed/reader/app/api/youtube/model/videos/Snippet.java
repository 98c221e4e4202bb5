/*
 * Gson binding for a video's snippet, holding the publish time, channel id, channel title, video
 * title and liveBroadcastContent as raw strings, plus the nested Thumbnails object with its three
 * sizes.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Snippet {

    @SerializedName("publishedAt")
    @Expose
    public String publishedAt;

    @SerializedName("channelId")
    @Expose
    public String channelId;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("thumbnails")
    @Expose
    public Thumbnails thumbnails;

    @SerializedName("channelTitle")
    @Expose
    public String channelTitle;

    @SerializedName("liveBroadcastContent")
    @Expose
    public String liveBroadcastContent;

}
