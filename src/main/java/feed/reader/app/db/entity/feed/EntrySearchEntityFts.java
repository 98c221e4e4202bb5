/*
 * Holds only the title and content text of a searched entry.
 */
package feed.reader.app.db.entity.feed;

public class EntrySearchEntityFts {

    public String title;

    public String content;
}
