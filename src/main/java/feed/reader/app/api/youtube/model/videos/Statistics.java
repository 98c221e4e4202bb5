/*
 * Gson binding for a video's statistics; viewCount arrives and stays a string.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Statistics {

    @SerializedName("viewCount")
    @Expose
    public String viewCount;

}
