/*
 * Searched entry that adds an integer id and a long timeStamp.
 */
package feed.reader.app.db.entity.feed;

public class EntrySearchEntity extends EntryCommonFields {

    public int id;

    public long timeStamp;
}
