/*
 * Gson binding for one search result, keeping only its nested id object.
 */
package feed.reader.app.api.youtube.model.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchItem {

    @SerializedName("id")
    @Expose
    public SearchItemId id;

}
