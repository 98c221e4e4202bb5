/*
 * Gson wrapper whose sub_module_youtube key holds the SubModuleYoutube settings.
 */
package feed.reader.app.model.modules.mav;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Module {

    @SerializedName("sub_module_youtube")
    @Expose
    public SubModuleYoutube subModuleYoutube;
}
