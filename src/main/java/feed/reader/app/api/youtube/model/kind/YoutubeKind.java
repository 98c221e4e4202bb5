/*
 * Gson root for a kind lookup response; items stays null when the response has no items key.
 */
package feed.reader.app.api.youtube.model.kind;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class YoutubeKind {

    @SerializedName("items")
    @Expose
    public List<KindItem> items = null;

}
