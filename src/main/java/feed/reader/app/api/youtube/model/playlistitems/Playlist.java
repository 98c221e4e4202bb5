/*
 * Gson root for one page of playlist items plus the nextPageToken string; each item reaches its
 * video id through contentDetails.
 */
package feed.reader.app.api.youtube.model.playlistitems;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Playlist {

    @SerializedName("nextPageToken")
    @Expose
    public String nextPageToken;
    @SerializedName("items")
    @Expose
    public List<PlaylistItem> items = null;

}
