/*
 * Category row with an id, an empty-default title, an order number and an int expanded flag.
 */
package feed.reader.app.db.entity.feed;

public class CategoryEntity {

    public int id;

    public String title="";

    public int orderNum;

    public int isExpanded=0;

}
