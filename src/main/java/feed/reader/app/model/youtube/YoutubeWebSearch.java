/*
 * Gson-mapped YouTube web search configuration: base and search urls, a url, root and list
 * strings, and per-field strings for title, channel, views, duration, metadata and date whose
 * names match fields of YoutubeCommonFields. Headers and replace characters arrive as lists, next
 * to a replace_space string.
 */
package feed.reader.app.model.youtube;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class YoutubeWebSearch {

    @SerializedName("base_url")
    @Expose
    public String baseUrl;
    @SerializedName("search_url")
    @Expose
    public String searchUrl;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("root")
    @Expose
    public String root;
    @SerializedName("list")
    @Expose
    public String list;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("channel")
    @Expose
    public String channel;
    @SerializedName("views")
    @Expose
    public String views;
    @SerializedName("duration")
    @Expose
    public String duration;
    @SerializedName("metadata")
    @Expose
    public String metadata;
    @SerializedName("date")
    @Expose
    public String date;
    /**
     * Stays null when the headers key is missing; replaceChars below behaves the same.
     */
    @SerializedName("headers")
    @Expose
    public ArrayList<String> headers = null;
    @SerializedName("replace_chars")
    @Expose
    public List<String> replaceChars = null;
    /**
     * Empty by default rather than null, so JSON without replace_space leaves an empty string.
     */
    @SerializedName("replace_space")
    @Expose
    public String replaceSpace = "";
}
