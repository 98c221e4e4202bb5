package feed.reader.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.tabs.TabLayout;

import feed.reader.app.R;
import feed.reader.app.ui.enums.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeLayoutTest {
    @Test
    public void screensInflateUnderEveryTheme() {
        Context app = RuntimeEnvironment.getApplication();
        for (Theme theme : Theme.values()) {
            for (int style : new int[]{theme.getThemeId(), theme.getNavigationThemeId()}) {
                Context themed = new ContextThemeWrapper(app, style);
                View tabs = LayoutInflater.from(themed).inflate(R.layout.fragment_tab_viewpager, null);
                // the selected tab takes the theme's accent, readable on light and dark backgrounds
                assertEquals(theme.name(), app.getColor(theme.getAccentColorId()), ((TabLayout) tabs.findViewById(R.id.tabs))
                        .getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
                View row = LayoutInflater.from(themed).inflate(R.layout.list_item_entry_compact, null);
                assertNotNull((TextView) row.findViewById(R.id.titleTextView));
                TypedValue value = new TypedValue();
                assertTrue(theme.name(), themed.getTheme().resolveAttribute(R.attr.appTextColorPrimary, value, true));
                assertTrue(theme.name(), themed.getTheme().resolveAttribute(R.attr.entryDetailBackground, value, true));
            }
            assertTrue(theme.name(), app.getResources().getColor(theme.getAccentColorId(), null) != 0);
        }
    }
}
