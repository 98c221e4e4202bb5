/*
 * Gson wrapper for the replace_urls JSON array of ReplaceUrl pairs; null when absent.
 */
package feed.reader.app.model.streaming.replace;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReplaceUrls {
    @SerializedName("replace_urls")
    @Expose
    public List<ReplaceUrl> replaceUrls = null;
}
