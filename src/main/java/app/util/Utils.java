/*
 * Static helpers that convert dp to pixels and load an image from a content uri, shrunk to a
 * maximum width when needed.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class Utils {

    private Utils() {
    }

    /**
     * Rounds dp times the display density, e.g. 16 dp at density 2.75 gives 44 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the image at the uri, scaled down to the given width when it is wider; the height
     * keeps the image's proportions.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int width) throws IOException {
        Bitmap bitmap;
        // The stream is closed as soon as decoding ends, before any scaling is done.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        // A width of 0 or less means no limit, and an image already that narrow or narrower comes
        // back unscaled.
        if (width <= 0 || bitmap.getWidth() <= width) {
            return bitmap;
        }
        // Integer math keeps the ratio, e.g. 4000x3000 to width 1080 gives 3000*1080/4000 = 810;
        // Math.max keeps a very flat image at least 1 px high.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
