/*
 * Room DAO over the category table: reads all rows sorted by name, inserts one row (replacing any
 * row it conflicts with) and returns its row id, and deletes every row.
 */
package feed.reader.app.db.dao.feed;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import feed.reader.app.db.entity.feed.CategoryEntity;

import java.util.List;

@Dao
public interface CategoryDao {

    @Query("SELECT * FROM category ORDER BY name")
    List<CategoryEntity> getAllCategories();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertCategory(CategoryEntity category);

    @Query("DELETE FROM category")
    void deleteAllCategories();
}
