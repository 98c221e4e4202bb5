/*
 * Gson-mapped group holding an enabled flag, two int count settings and the list of BruteFeed
 * entries; a missing bruteFeeds key leaves that list null.
 */
package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BruteForce {

    @SerializedName("isEnabled")
    @Expose
    public boolean isEnabled;
    @SerializedName("numEntries")
    @Expose
    public int numEntries;
    @SerializedName("numFetchAtOnce")
    @Expose
    public int numFetchAtOnce;
    @SerializedName("bruteFeeds")
    @Expose
    public List<BruteFeed> bruteFeeds = null;
}
