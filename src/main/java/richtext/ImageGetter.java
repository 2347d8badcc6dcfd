/*
 * Html calls getDrawable once per img tag while converting markup; each call scales the named file
 * to the view's inner width and returns a drawable sized to the loaded bitmap, or null on any
 * failure.
 */
package richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import app.util.ScreenMetrics;
import app.util.Utils;

/**
 * Loads the images of a note, each a file on this device named by its "file://" source, no wider
 * than the text view that shows them. A file that is missing (not downloaded yet) gives null, for
 * which Html shows its own placeholder.
 */
public class ImageGetter implements Html.ImageGetter {

    private final Context context;
    private final TextView view;

    public ImageGetter(Context context, TextView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Inner width is the view's width less its total left and right padding, so the image fits
        // the text area.
        int width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        // A view that is not laid out yet has no width: the screen's is used.
        if (width <= 0) {
            width = ScreenMetrics.width;
        }
        try {
            Bitmap bitmap = Utils.loadBitmap(context, Uri.parse(source), width);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Bounds are the loaded bitmap's own pixel size, so Html lays the image out at exactly
            // that size.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } catch (Exception e) {
            // Any exception from parsing the source or loading the file, a missing file included,
            // becomes null.
            return null;
        }
    }
}
