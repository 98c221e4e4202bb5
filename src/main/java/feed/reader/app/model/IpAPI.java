/*
 * Gson target for a JSON reply giving a query value with its country name and country code.
 */
package feed.reader.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IpAPI {
    @SerializedName("query")
    @Expose
    public String query;

    @SerializedName("country")
    @Expose
    public String country;

    @SerializedName("countryCode")
    @Expose
    public String countryCode;
}
