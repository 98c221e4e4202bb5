/*
 * Gson model for a post's _embedded block, holding author and featured-media lists.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Embedded {

    @SerializedName("author")
    @Expose
    public List<Author> author = null;
    /**
     * The key contains a colon, which a Java name cannot hold, so SerializedName maps it.
     */
    @SerializedName("wp:featuredmedia")
    @Expose
    public List<WpFeaturedMedia> wpFeaturedMedia = null;

}
