/*
 * Gson binding for a playlist item's contentDetails, reading only the referenced video id.
 */
package feed.reader.app.api.youtube.model.playlistitems;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PContentDetails {

    @SerializedName("videoId")
    @Expose
    public String videoId;
}
