/*
 * Gson target mapping the user_agents JSON array onto a string array.
 */
package feed.reader.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserAgents {

    @SerializedName("user_agents")
    @Expose
    public String[] userAgents = null;
}
