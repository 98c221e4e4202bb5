/*
 * Gson binding for the thumbnail set; each of high, maxres and standard is null when the response
 * omits it.
 */
package feed.reader.app.api.youtube.model.videos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbnails {

    @SerializedName("high")
    @Expose
    public High high;
    @SerializedName("maxres")
    @Expose
    public Maxres maxres;
    @SerializedName("standard")
    @Expose
    public Standard standard;

}
