/*
 * Holds a feed subscription's settings: its URLs, sort order, result count and int flags. By
 * default a feed is ordered by date, fetches five results, notifies and shows in home.
 */
package feed.reader.app.db.entity.feed;

public class FeedEntity {

    public int id;

    public String title;

    public String feedUrl;

    public String iconUrl;

    public String siteUrl;

    public String orderBy="date";

    public int maxResults=5;

    public String googleBlogId;

    public int hasIcon=0;

    public int isJson=0;

    public int isFetch=1;

    public int isNotify=1;

    public int isSearch=0;

    public int isShowInHome=1;

    public int isHidden=0;

    public int isVisitWebsite=1;

    public int isOpenInBrowser=0;

    public int categoryId;
}
