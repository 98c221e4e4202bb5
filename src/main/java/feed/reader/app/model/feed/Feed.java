/*
 * Gson-mapped settings for a single feed, nested in Category.feeds: a name and url, optional web
 * address and blog id, a result limit with an ordering string, and a set of boolean flags. Because
 * nothing here has an initialiser, a flag absent from the JSON reads as false, maxResults reads as
 * 0 and the strings stay null.
 */
package feed.reader.app.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Feed {

    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("isFetch")
    @Expose
    public boolean isFetch;
    @SerializedName("maxResults")
    @Expose
    public int maxResults;
    @SerializedName("orderBy")
    @Expose
    public String orderBy;
    @SerializedName("isOpenInBrowser")
    @Expose
    public boolean isOpenInBrowser;
    @SerializedName("isHidden")
    @Expose
    public boolean isHidden;
    @SerializedName("isSearch")
    @Expose
    public boolean isSearch;
    @SerializedName("isJson")
    @Expose
    public boolean isJson;
    @SerializedName("isVisitWeb")
    @Expose
    public boolean isVisitWeb;
    @SerializedName("googleBlogId")
    @Expose
    public String googleBlogId;
    @SerializedName("web")
    @Expose
    public String web;
    @SerializedName("isNotify")
    @Expose
    public boolean isNotify;
    @SerializedName("isShowInHome")
    @Expose
    public boolean isShowInHome;
}
