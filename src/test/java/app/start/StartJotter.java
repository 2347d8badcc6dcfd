/*
 * Launches the app the way the device launcher would and reports its first screen as text and as a
 * PNG. The backup service object is started first, and its URL goes into the jotter.serviceUrl
 * system property for the app to read. The launcher activity is then found through the package
 * manager, taken through its lifecycle and left idle. Its decor view is walked for visible texts
 * and list rows, then drawn into a bitmap, which relies on the native graphics mode and the fixed
 * screen qualifiers.
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.standin.BackupServiceStandIn;

/**
 * The start: runs the app on Robolectric as Android starts it (the manifest's NotesApplication,
 * then the activity the launcher would open), prints what its first screen shows and saves a
 * picture of it to target/jotter-main.png. Not part of the tests; README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartJotter {

    @Test
    public void start() throws Exception {
        BackupServiceStandIn service = new BackupServiceStandIn(0, System.out);
        // Set before the launcher activity is built, so the property already exists when the
        // started screens run.
        System.setProperty("jotter.serviceUrl", service.url());
        System.out.println("Service stand-in (app.standin.BackupServiceStandIn): " + service.url());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Activity activity = startLauncher(app);
        show(activity, new File("target/jotter-main.png"));
        service.stop();
    }

    private static Activity startLauncher(Application app) throws Exception {
        // The query is limited to the app's own package, and the first match is taken as the
        // launcher screen; with no match, get(0) throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        System.out.println("Launcher activity: " + info.name);
        // Naming the class makes the intent explicit, as the launcher's own intent is.
        launch.setClassName(info.packageName, info.name);
        // setup takes the activity through create, start, post-create, resume and visible, and
        // idling the main looper then runs what those steps posted.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        print(root);
        // The bitmap takes the laid-out decor size: w360dp-h640dp at xhdpi's density of 2 gives
        // 720 by 1280 pixels, and a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Prints the shown texts, and each list's rows as "row: text | text". */
    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ListView is tested before ViewGroup because it is one; rows are built from the adapter,
        // so every row prints, not just the children currently attached.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // A null convertView makes the adapter build a new row view each time, with the
                // list as parent.
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                System.out.println("row: " + row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and other TextView subclasses print here too, while empty texts are skipped.
            System.out.println("text: " + ((TextView) view).getText());
        }
    }

    private static void texts(View view, StringBuilder out) {
        // Collects a row's visible non-empty texts in view order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            // The separator goes only between entries, so a row with a title and a date prints as
            // title | date.
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
    }
}
