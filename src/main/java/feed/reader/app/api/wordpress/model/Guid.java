/*
 * Gson model wrapping a guid value, read from the rendered key.
 */
package feed.reader.app.api.wordpress.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Guid {

    @SerializedName("rendered")
    @Expose
    public String rendered;

}
