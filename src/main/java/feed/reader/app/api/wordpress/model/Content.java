/*
 * Gson model wrapping a post's content, read from the rendered key.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Content {

    @SerializedName("rendered")
    @Expose
    public String rendered;

}
