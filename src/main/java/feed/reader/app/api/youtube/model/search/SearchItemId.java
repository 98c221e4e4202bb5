/*
 * Gson binding for a search result's id object, reading only videoId.
 */
package feed.reader.app.api.youtube.model.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchItemId {

    @SerializedName("videoId")
    @Expose
    public String videoId;

}
