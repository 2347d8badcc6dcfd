/*
 * Dialog-style screens apply the stored dialog theme before the window is made, then set their
 * layout without applying any theme again.
 */
package base;

import android.app.Activity;
import android.os.Bundle;

import app.dravavik.support.ThemeManager;

/**
 * Base of the screens shown as dialogs.
 */
public class BaseDialogActivity extends BaseActivity {

    /** The window takes its background from the theme it is made with: the stored dialog theme. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Placed before super.onCreate, which makes the window and then opens the tables in
        // BaseActivity.
        new ThemeManager(this, true, false);
        super.onCreate(savedInstanceState);
    }

    /** Shows the layout in the stored dialog theme that onCreate applied. */
    public void setupDialogLayout(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
    }
}
