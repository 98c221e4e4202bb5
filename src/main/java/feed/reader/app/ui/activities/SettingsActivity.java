/*
 * Shows the preference screen in the activity's content view and applies the app theme before the
 * activity is created. The fragment is added only on a fresh start, since the fragment manager
 * restores it after recreation.
 */
package feed.reader.app.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import feed.reader.app.R;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;

/**
 * The settings screen: the preferences of root_preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setAppTheme(this, false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // The theme is set in onCreate, so a new one shows once the screen is recreated.
            findPreference(PrefUtils.PREF_APP_THEME).setOnPreferenceChangeListener((preference, newValue) -> {
                // Returning true lets the new value be saved, and the recreated screen then
                // applies it; MainActivity checks for the change in its own onResume.
                requireActivity().recreate();
                return true;
            });
        }
    }
}
