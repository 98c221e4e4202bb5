package feed.reader.app.ui.activities;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import feed.reader.app.MyAnalytics;

/**
 * The parent of the app's screens: records each screen view under the extending class, and leads
 * back to the main screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The screen's own class, for the screen view it records.
     */
    protected abstract Class<?> getExtendingClass();

    @Override
    protected void onResume() {
        super.onResume();
        MyAnalytics.recordScreenView(this, getExtendingClass().getSimpleName(), getExtendingClass().getName());
    }

    /**
     * Opens the main screen on top of a cleared task and closes the given activity.
     */
    public void goHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
