/*
 * Room DAO over mav_module rows grouped by subModuleId: inserts and updates lists of modules,
 * deletes or reads one group, and reads all rows ordered by orderNum.
 */
package feed.reader.app.db.dao.modules;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import feed.reader.app.db.entity.modules.ModuleMavEntity;

import java.util.List;

@Dao
public interface ModuleMavDao {

    /**
     * REPLACE lets a row that clashes on a key overwrite the stored one; one row id is returned
     * per input item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertMavModules(List<ModuleMavEntity> mavModules);

    @Update
    int updateMavModules(List<ModuleMavEntity> mavModules);

    @Query("DELETE FROM mav_module WHERE subModuleId = :subModuleId")
    void deleteAllMavModulesBySubModuleId(String subModuleId);

    @Query("SELECT * FROM mav_module ORDER BY orderNum")
    List<ModuleMavEntity> getAllMavModules();

    @Query("SELECT * FROM mav_module WHERE subModuleId = 'sub_module_youtube' AND uniqueId = :uniqueId")
    ModuleMavEntity getYoutubeKindByUniqueId(String uniqueId);

    @Query("SELECT * FROM mav_module WHERE subModuleId = :subModuleId ORDER BY orderNum")
    List<ModuleMavEntity> getAllMavModulesBySubModuleId(String subModuleId);
}
