/*
 * Extends the shared video fields with a numeric id, a video id and a kind id.
 */
package feed.reader.app.db.entity.modules.youtube;

public class YoutubeVideoEntity extends YoutubeCommonFields {
    public int id;

    public String videoId;

    public int kindId;
}
