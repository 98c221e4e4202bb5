/*
 * Boots the app's launcher under Robolectric with its network, Remote Config and WorkManager
 * pointed at the local feed server, then builds the main screen and prints its action bar title,
 * tab names and the rows its entry list lays out. Background work is driven by run, which
 * alternates draining the disk executor with advancing the main looper. start calls run after each
 * activity is set up, so queued loads finish before anything is read.
 */
package feed.reader.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.util.AppExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app from its launcher, StartActivity, against the stand-in sites, and prints where it
 * lands and what the first screen shows. Not part of the test run: the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Each pass waits for the disk executor, advances the main looper by 250 ms and sleeps 50 ms
     * of real time. The count goes by looper time, so run(3000) makes 12 passes.
     */
    private static void run(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 250) {
            TestApplication.awaitDiskIO();
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        // Workers get the app's disk executor, so the awaitDiskIO calls in run also wait for work
        // the screens enqueue.
        LocalSites.start(app, new AppExecutors().diskIO());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        run(3000);
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity opens: " + next.getComponent().getClassName());
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            System.out.println("(the install and device checks route this machine there; opening the main screen behind them)");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(4000);
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", title: " + main.getSupportActionBar().getTitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) tabTitles.append(i > 0 ? ", " : "").append(tabs.getTabAt(i).getText());
        System.out.println("Tabs: " + tabTitles);
        RecyclerView list = main.findViewById(R.id.entry_grid);
        if (list == null) list = main.findViewById(R.id.entry_list);
        // Laying the list out by hand into a 1080 by 1920 box is what makes it create the row
        // views read below.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        System.out.println("Rows: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.titleTextView);
            TextView feed = row.findViewById(R.id.feedTitleTextView);
            System.out.println("  " + (feed == null ? "" : feed.getText()) + title.getText());
        }
    }
}
