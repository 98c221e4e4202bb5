/*
 * Gson target wrapping a JSON items array as a list of strings, null when the key is absent.
 */
package feed.reader.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyItems {

    @SerializedName("items")
    @Expose
    public List<String> items = null;
}
