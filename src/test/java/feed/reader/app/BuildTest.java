/*
 * Checks that Robolectric runs the app under its build's application id, and that a plain Gson
 * with default field naming fills AppUpdate from the snake_case update JSON, so keys like
 * is_check_installer reach fields like isCheckInstaller only through AppUpdate's own annotations.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.Gson;

import feed.reader.app.model.AppUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void appRunsUnderItsManifestAndParsesTheUpdateJson() {
        assertEquals(BuildConfig.APPLICATION_ID, RuntimeEnvironment.getApplication().getPackageName());
        AppUpdate update = new Gson().fromJson(
                "{\"is_check_installer\":true,\"installers\":[\"com.android.vending\"],\"version_code\":10}",
                AppUpdate.class);
        assertTrue(update.isCheckInstaller);
        assertEquals("com.android.vending", update.installers.get(0));
        assertEquals(10, update.versionCode);
    }
}
