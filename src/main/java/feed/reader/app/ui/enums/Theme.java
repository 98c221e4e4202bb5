/*
 * Maps each app theme to three resource ids: a style for ordinary screens, a style for screens
 * with a navigation drawer, and an accent colour. The constants carry only these ids, and the
 * getters return them unchanged for callers to apply.
 */
package feed.reader.app.ui.enums;

import androidx.annotation.ColorRes;
import androidx.annotation.StyleRes;

import feed.reader.app.R;

/**
 * The app's themes, stored under the theme preference by name. Each has its screen theme, the
 * theme of screens with navigation, and its accent colour.
 */
public enum Theme {
    LIGHT(R.style.AppTheme_Light, R.style.AppTheme_Light_Nav, R.color.accent_light),
    DARK(R.style.AppTheme_Dark, R.style.AppTheme_Dark_Nav, R.color.accent_dark),
    NIGHT(R.style.AppTheme_Night, R.style.AppTheme_Night_Nav, R.color.accent_night),
    FLAMINGO(R.style.AppTheme_Flamingo, R.style.AppTheme_Flamingo_Nav, R.color.accent_flamingo),
    LIME(R.style.AppTheme_Lime, R.style.AppTheme_Lime_Nav, R.color.accent_lime),
    BANANA(R.style.AppTheme_Banana, R.style.AppTheme_Banana_Nav, R.color.accent_banana),
    ORANGE(R.style.AppTheme_Orange, R.style.AppTheme_Orange_Nav, R.color.accent_orange),
    GREEN(R.style.AppTheme_Green, R.style.AppTheme_Green_Nav, R.color.accent_green),
    LIGHT_GREEN(R.style.AppTheme_LightGreen, R.style.AppTheme_LightGreen_Nav, R.color.accent_light_green);

    private final int themeId;
    private final int navigationThemeId;
    private final int accentColorId;

    /**
     * The annotations let lint check that two style resources and one colour resource are passed
     * in the right positions.
     */
    Theme(@StyleRes int themeId, @StyleRes int navigationThemeId, @ColorRes int accentColorId) {
        this.themeId = themeId;
        this.navigationThemeId = navigationThemeId;
        this.accentColorId = accentColorId;
    }

    @StyleRes
    public int getThemeId() {
        return themeId;
    }

    @StyleRes
    public int getNavigationThemeId() {
        return navigationThemeId;
    }

    @ColorRes
    public int getAccentColorId() {
        return accentColorId;
    }
}
