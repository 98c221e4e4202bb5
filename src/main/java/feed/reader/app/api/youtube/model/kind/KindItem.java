/*
 * Gson binding for one item of a kind lookup response: its kind, id and a snippet carrying the
 * title.
 */
package feed.reader.app.api.youtube.model.kind;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KindItem {

    @SerializedName("kind")
    @Expose
    public String kind;
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("snippet")
    @Expose
    public KindSnippet snippet;

}
