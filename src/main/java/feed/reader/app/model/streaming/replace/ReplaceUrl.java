/*
 * Gson-mapped pair of target and replacement strings, collected in ReplaceUrls.replaceUrls.
 */
package feed.reader.app.model.streaming.replace;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReplaceUrl {

    @SerializedName("target")
    @Expose
    public String target;
    @SerializedName("replacement")
    @Expose
    public String replacement;
}
