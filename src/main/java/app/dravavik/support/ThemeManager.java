/*
 * Picks and applies the activity theme from two cached ids, one for the app and one for the
 * editor. Both are loaded lazily from preferences on first use and kept in static fields shared by
 * every caller. An editor id of -1 means none is set, so the app theme is used. setTheme and
 * setEditorTheme update the cache, apply it and persist it; only the editor setter recreates the
 * activity.
 */
package app.dravavik.support;

import android.app.Activity;

import app.storage.PreferenceDao;
import app.dravavik.jotter.R;

import app.entity.PreferenceEntry;

import base.BaseActivity;

/**
 * A class which provide some theme holders and theme management utility
 * methods.
 *
 */
public class ThemeManager {

    /**
     * 0 marks an id that has not been loaded, so a stored 0 is read from preferences again on each
     * apply.
     */
    private static byte themeId;
    public static byte editorThemeId;

    /**
     * Initialize a ThemeManager.
     *
     * @param activity the current activity.
     */
    public ThemeManager(Activity activity, boolean dialog,
            boolean applyEditorTheme) {

        applyTheme(activity, dialog, applyEditorTheme);

    }

    private static void applyTheme(Activity activity, boolean dialog,
            boolean applyEditorTheme) {

        if (themeId == 0) {
            ThemeManager.themeId = loadThemeId(activity, false);
        }
        if (editorThemeId == 0) {
            editorThemeId = loadThemeId(activity, true);
        }

        byte appliedThemeId;
        if (applyEditorTheme && editorThemeId != -1) {
            appliedThemeId = editorThemeId;
        } else {
            appliedThemeId = ThemeManager.themeId;
        }
        // Ids outside 1 to 3, including 0, map to resource 0. The dialog flag picks the Dialog
        // variant of each style.
        activity.setTheme(themeResId(dialog, appliedThemeId));
    }

    private static int themeResId(boolean dialog, byte themeId) {
        switch (themeId) {
        default:
        case 0:
            return 0;
        case 1:
            return dialog ? R.style.PrimaryThemeDialog : R.style.PrimaryTheme;
        case 2:
            return dialog ? R.style.DimDarkThemeDialog : R.style.DimDarkTheme;
        case 3:
            return dialog ? R.style.BlueGreenDarkThemeDialog
                    : R.style.BlueGreenDarkTheme;
        }
    }

    /**
     * Defaults passed to getByte: 1 for the app theme, and -1 for the editor theme, meaning none.
     */
    private static byte loadThemeId(Activity activity, boolean fromEditor) {
        PreferenceDao preferenceDao = new PreferenceDao(activity);
        PreferenceEntry preference;
        int theme;
        if (fromEditor) {
            preference = preferenceDao
                    .findPreference("edtPreferEditorThemeId");
            theme = -1;
        } else {
            preference = preferenceDao.findPreference("edtPreferTheme");
            theme = 1;
        }
        return preference.getByte((byte)theme);
    }

    public static void setEditorTheme(BaseActivity activity, byte themeId) {
        ThemeManager.editorThemeId = themeId;
        applyTheme(activity, false, true);
        activity.preferenceDao
                .savePreference(
                        new PreferenceEntry("edtPreferEditorThemeId", themeId));
        // A theme set with Activity.setTheme only reaches views inflated afterwards, hence the
        // recreate. setTheme below skips it and leaves the views already shown as they are.
        activity.recreate();
    }

    public static void setTheme(BaseActivity activity, byte themeId) {
        ThemeManager.themeId = themeId;
        applyTheme(activity, false, false);
        activity.preferenceDao.savePreference(
                new PreferenceEntry("edtPreferTheme", themeId));
    }
}
