/*
 * Static wrapper that hands the permissions and request code to ActivityCompat; it returns at
 * once, and the outcome arrives later through the activity's callback.
 */
package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks for runtime permissions; the answer comes back to the activity's onRequestPermissionsResult
 * with the same request code.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
