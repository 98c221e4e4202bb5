/*
 * Gson-mapped entry listed in SubModuleYoutube.kinds, with a string id, a title, an int order and
 * an enabled flag.
 */
package feed.reader.app.model.modules.mav;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Kind {
    @SerializedName("kindId")
    @Expose
    public String kindId;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("order")
    @Expose
    public int order;

    @SerializedName("isEnabled")
    @Expose
    public boolean isEnabled;
}
