/*
 * Gson binding for a video's contentDetails, keeping only the duration as raw text.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContentDetails {

    @SerializedName("duration")
    @Expose
    public String duration;

}
