/*
 * Gson-mapped settings for one entry of BruteForce.bruteFeeds: a source url, a CSS query, a remove
 * string, a url protocol and a urlRemove list that stays null when absent.
 */
package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BruteFeed {

    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("remove")
    @Expose
    public String remove;
    @SerializedName("cssQuery")
    @Expose
    public String cssQuery;
    @SerializedName("urlProtocol")
    @Expose
    public String urlProtocol;
    @SerializedName("urlRemove")
    @Expose
    public ArrayList<String> urlRemove = null;
}
