/*
 * Holds video listing fields that both YouTube entity subclasses inherit.
 */
package feed.reader.app.db.entity.modules.youtube;

public class YoutubeCommonFields {
    public String title, channelId, channel, views, duration, date, metadata, thumbUrl;
    public long dateMillis;
    public int isLive;
}
