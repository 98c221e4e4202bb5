/*
 * Gson root for a videos response: a list of Item entries, or null.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Video {

    @SerializedName("items")
    @Expose
    public List<Item> items = null;

}
