/*
 * Gson model for one embedded featured media item: its link, media and MIME types, source URL, and
 * media_details with the size variants.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WpFeaturedMedia {
    @SerializedName("link")
    @Expose
    public String link;
    @SerializedName("media_details")
    @Expose
    public MediaDetails mediaDetails;
    @SerializedName("media_type")
    @Expose
    public String mediaType;
    @SerializedName("mime_type")
    @Expose
    public String mimeType;
    @SerializedName("source_url")
    @Expose
    public String sourceUrl;

}
