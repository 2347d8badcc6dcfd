package app.dravavik.editor;

import android.util.TypedValue;

import app.dravavik.jotter.R;

/**
 * Shows a toggle's state on its icon.
 */
public final class ToggleStyleHelper {

    private ToggleStyleHelper() {
    }

    /** A checked icon takes the theme's clrSecondary1 behind it; an unchecked one none. */
    public static void applyChecked(ToggleBase<?> toggle, boolean checked) {
        int color = 0x00ffffff;
        if (checked) {
            TypedValue outColor = new TypedValue();
            toggle.context.getTheme().resolveAttribute(R.attr.clrSecondary1, outColor, true);
            color = outColor.data;
        }
        toggle.getIcon().setBackgroundColor(color);
    }
}
