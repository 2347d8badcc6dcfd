package base;

import android.app.Activity;

import app.dravavik.support.ThemeManager;

/**
 * Base of the screens shown as dialogs.
 */
public class BaseActivity2 extends BaseActivity {

    /** Applies the dialog variant of the stored theme, then shows the layout. */
    public void setupDialogLayout(Activity activity, int layoutId) {
        new ThemeManager(activity, true, false);
        activity.setContentView(layoutId);
    }
}
