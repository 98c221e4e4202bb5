/*
 * Gson model for a blog post's author, holding only the display name.
 */
package feed.reader.app.api.blogger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Author {
    @SerializedName("displayName")
    @Expose
    public String displayName;
}
