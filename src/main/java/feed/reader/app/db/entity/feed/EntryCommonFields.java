/*
 * Holds the fields shared by stored and searched feed entries, which EntryEntity and
 * EntrySearchEntity extend. Flags are ints, and a new entry starts unread, shown in home and not
 * bookmarked.
 */
package feed.reader.app.db.entity.feed;

public class EntryCommonFields {

    public String postId;

    public String title;

    public String content;

    public String excerpt;

    public String url;

    public String date;

    public long dateMillis;

    public String author;

    public String thumbUrl;

    public String feedTitle;

    public String streamData;

    public int feedId;

    public int isUnread=1;

    public int isBookmarked=0;

    public int isShowInHome=1;

    public int isHidden=0;

    public int isVisitWebsite=0;

    public int isOpenInBrowser=0;
}
