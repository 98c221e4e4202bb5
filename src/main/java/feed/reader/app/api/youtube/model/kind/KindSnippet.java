/*
 * Gson binding for an item's snippet, keeping only its title field.
 */
package feed.reader.app.api.youtube.model.kind;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KindSnippet {

    @SerializedName("title")
    @Expose
    public String title;

}
