/*
 * Gson model wrapping a post's title, read from the rendered key.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Title {
    @SerializedName("rendered")
    @Expose
    public String rendered;

}
