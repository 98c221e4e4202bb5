/*
 * Gson binding for one playlist entry; only its contentDetails object, which holds the video id,
 * is read.
 */
package feed.reader.app.api.youtube.model.playlistitems;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaylistItem {

    @SerializedName("contentDetails")
    @Expose
    public PContentDetails contentDetails;

}
