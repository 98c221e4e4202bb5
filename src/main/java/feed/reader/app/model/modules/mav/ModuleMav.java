/*
 * Top Gson object of the chain ModuleMav, Module, SubModuleYoutube, Kind, carrying a version
 * string alongside the module.
 */
package feed.reader.app.model.modules.mav;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModuleMav {
    @SerializedName("version")
    @Expose
    public String version;

    @SerializedName("module")
    @Expose
    public Module module;
}
