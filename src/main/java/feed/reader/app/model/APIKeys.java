/*
 * Gson target for a JSON object whose api_keys array fills keys.
 */
package feed.reader.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIKeys {

    @SerializedName("api_keys")
    @Expose
    public String[] keys = null;
}
