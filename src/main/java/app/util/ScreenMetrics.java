/*
 * Holds the screen width in pixels, read once from the system Resources when the class is loaded.
 */
package app.util;

import android.content.res.Resources;

/**
 * Sizes of the device's screen.
 */
public final class ScreenMetrics {

    /** Width of the screen in pixels. */
    public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;

    private ScreenMetrics() {
    }
}
