/*
 * Checks that ThemeManager applies the app and editor themes stored through its static setters.
 * The choice is written to the preference table, and the cached static ids are reset to 0 so that
 * a new ThemeManager has to read it back from there. The constructor flags select which stored
 * theme, or its dialog variant, goes onto the activity.
 */
package app.dravavik.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.JotterTest;
import app.dravavik.jotter.R;
import base.BaseActivity;

public class ThemeManagerTest extends JotterTest {

    private static BaseActivity screen() {
        return Robolectric.buildActivity(BaseActivity.class).create().get();
    }

    @Test
    public void picksStoredAppAndEditorThemes() throws Exception {
        BaseActivity first = screen();
        new ThemeManager(first, false, true);
        // With nothing stored yet, the default PrimaryTheme is applied.
        assertEquals(R.style.PrimaryTheme, (int) shadowOf(first).callGetThemeResId());

        ThemeManager.setTheme(first, (byte) 2);
        ThemeManager.setEditorTheme(first, (byte) 3);

        // A later start reads both from the preference table.
        setStatic("app.dravavik.support.ThemeManager", "themeId", (byte) 0);
        setStatic("app.dravavik.support.ThemeManager", "editorThemeId", (byte) 0);
        BaseActivity next = screen();
        new ThemeManager(next, false, false);
        assertEquals(R.style.DimDarkTheme, (int) shadowOf(next).callGetThemeResId());
        new ThemeManager(next, true, true);
        // With both flags true, the same activity gets the dialog variant
        // BlueGreenDarkThemeDialog.
        assertEquals(R.style.BlueGreenDarkThemeDialog, (int) shadowOf(next).callGetThemeResId());
    }
}
