/*
 * Shared module fields: title, position, url, layout, ordering, unique id and a channel flag.
 */
package feed.reader.app.db.entity.modules;

public class ModuleCommonFields {

    public String title;

    public int orderNum;

    public String url;

    public String layout;

    public String orderBy;

    public String uniqueId;

    public int isChannel;
}
