/*
 * Gson model for a featured image's media_details: the original width, height and file, plus a
 * Sizes object listing each size variant.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaDetails {
    @SerializedName("width")
    @Expose
    public Integer width;
    @SerializedName("height")
    @Expose
    public Integer height;
    @SerializedName("file")
    @Expose
    public String file;
    @SerializedName("sizes")
    @Expose
    public Sizes sizes;

}
