/*
 * Gson model for the post-thumbnail image size listed in Sizes: file name, width and height in
 * pixels, MIME type and source URL.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostThumbnail {

    @SerializedName("file")
    @Expose
    public String file;

    /**
     * Integer rather than int, so a missing dimension stays null.
     */
    @SerializedName("width")
    @Expose
    public Integer width;

    @SerializedName("height")
    @Expose
    public Integer height;

    @SerializedName("mime_type")
    @Expose
    public String mimeType;

    @SerializedName("source_url")
    @Expose
    public String sourceUrl;

}
