/*
 * Adds a video id, empty rather than null by default, to the shared fields.
 */
package feed.reader.app.db.entity.modules.youtube;

public class YoutubeSearchEntity extends YoutubeCommonFields {
    public String videoId = "";
}
