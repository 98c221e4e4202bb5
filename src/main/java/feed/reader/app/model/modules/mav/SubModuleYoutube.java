/*
 * Gson holder for the kinds list; null rather than empty when the key is absent.
 */
package feed.reader.app.model.modules.mav;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubModuleYoutube {
    @SerializedName("kinds")
    @Expose
    public List<Kind> kinds = null;
}
