/*
 * Gson model for a media item's size variants, each read into its own class, and any variant
 * missing from the JSON stays null.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Sizes {

    @SerializedName("medium")
    @Expose
    public Medium medium;
    @SerializedName("large")
    @Expose
    public Large large;
    /**
     * The post-thumbnail and medium-thumb keys contain hyphens, which Java names cannot hold, so
     * SerializedName maps them.
     */
    @SerializedName("post-thumbnail")
    @Expose
    public PostThumbnail postThumbnail;
    @SerializedName("medium-thumb")
    @Expose
    public MediumThumb mediumThumb;
    @SerializedName("medium_large")
    @Expose
    public MediumLarge mediumLarge;

    @SerializedName("full")
    @Expose
    public Full full;

}
