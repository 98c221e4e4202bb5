/*
 * Holds a single public string field that starts empty rather than null.
 */
package feed.reader.app.db.entity;

public class DummyEntity {

    public String mDummy="";
}
