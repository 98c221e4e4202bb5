/*
 * Feed entry made of the shared fields plus its own integer id.
 */
package feed.reader.app.db.entity.feed;

public class EntryEntity extends EntryCommonFields {

    public int id;
}
