/*
 * Builds short-message toasts but never shows them, so callers must call show() on the result.
 * Every kind makes the same plain Toast.makeText toast and differs only in the duration passed.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages for the user, one kind per outcome.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Same result as info with the short duration.
     */
    public static Toast make(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * The two-argument forms default to Toast.LENGTH_SHORT; success has no such form and always
     * takes a duration.
     */
    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        return warning(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
