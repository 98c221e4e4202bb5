/*
 * Module record that adds an integer id and a string subModuleId.
 */
package feed.reader.app.db.entity.modules;

public class ModuleMavEntity extends ModuleCommonFields {

    public int id;

    public String subModuleId;

}
