/*
 * Drives the main screen through its menu, swipe gesture, long-press hints and first start, then
 * checks what comes out: stored preferences, scheduled alarms, started intents, toasts, view
 * visibility and WorkManager work by tag. Helpers such as start, menu, confirm, click and started
 * come from the base class, and startWorkManager runs first in the tests that count work.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import androidx.work.WorkManager;
import app.entity.PreferenceEntry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dravavik.jotter.dialogActivity.FolderCreationDialogActivity;
import app.dravavik.jotter.settings.SettingsMain;
import app.dravavik.support.ThemeManager;
import app.storage.PreferenceDao;

/** The menus and bars of the main screen: themes, gestures, hints, links and the first run. */
public class MainMenuTest extends MainScreen {

    @Test
    public void chosenThemeIsStoredAndTheNextScreenUsesIt() throws Exception {
        start();
        menu("Themes");
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second item in the theme list; the stored value read back is 2.
        themes.getListView().performItemClick(null, 1, 0);
        confirm("Restarting App");
        assertEquals(2, new PreferenceDao(app).findPreference("edtPreferTheme").getInt(1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is an alarm whose pending intent opens the main screen again.
        assertEquals(NotesMainActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // a new process loads the stored theme
        setStatic("app.dravavik.support.ThemeManager", "themeId", (byte) 0);
        SettingsMain next = Robolectric.buildActivity(SettingsMain.class).setup().get();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // The new screen resolves colorPrimary from the stored theme; the same value is the dialog
        // window's tint in the next test.
        assertEquals(0xFF424242, primary.data);
    }

    @Test
    public void dialogScreensTakeTheWindowOfTheStoredDarkTheme() {
        // Stored before start, as a theme chosen in an earlier run would be.
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtPreferTheme", 2));
        start();
        click(R.id.btnAddFolder);
        FolderCreationDialogActivity dialog = open(FolderCreationDialogActivity.class,
                started("app.dravavik.jotter.dialogActivity.FolderCreationDialogActivity"));
        // the window is tinted with the theme's floating colour: DimDark's grey, not the light white
        assertEquals(0xFF424242, ((PorterDuffColorFilter) dialog.getWindow().getDecorView().getBackground().getColorFilter()).getColor());
    }

    @Test
    public void swipeRightOpensTheMenuWithTheUserGreeting() {
        signIn();
        start();
        View root = main.findViewById(R.id.consMainRoot);
        long t = SystemClock.uptimeMillis();
        // A mostly horizontal rightward swipe over 40 ms: x goes 20, 150, 300 while y drifts only
        // from 300 to 310.
        for (MotionEvent event : new MotionEvent[]{MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 305, 0),
                MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 310, 0)}) {
            // The events are fed straight to the root's touch listener rather than dispatched, so
            // only that listener decides.
            shadowOf(root).getOnTouchListener().onTouch(root, event);
        }
        idle();
        // The app bar hides while the side menu is open.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.viewLiAppBarMain).getVisibility());
        assertEquals("Hi Asha!", ((Button) main.findViewById(R.id.btnMenuUserGreet)).getText().toString());
        // the signed-in user's details, not the login
        main.findViewById(R.id.btnMenuUserGreet).performClick();
        started("app.dravavik.jotter.user.UserDetailsActivity");
        // Back closes the menu first, which brings the app bar back.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewLiAppBarMain).getVisibility());
    }

    @Test
    public void longPressOnAnIconShowsItsHint() {
        start();
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(main.findViewById(R.id.btnSortMain).performLongClick());
        assertEquals("Sort Jotters", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnJtrFolder0).performLongClick();
        // The expected hint keeps its trailing space because the match is exact.
        assertEquals("Go to Root/Home folder ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqPrivacyContactAndWhatsAppOpenTheirLinks() {
        start();
        menu("FAQ");
        assertEquals("https://app-maker.example/jotter/faqs", viewed());
        menu("Privacy policy");
        assertEquals("https://app-maker.example/jotter/privacy", viewed());
        menu("Contact us");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(viewed().startsWith("https://wa.me/910000000000/"));
        menu("Contact us");
        // The dialog's other choice, taken by confirm, opens the FAQ page.
        confirm("Contact Us");
        assertEquals("https://app-maker.example/jotter/faqs", viewed());
    }

    private String viewed() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void firstRunAsksForStorageThenGoesToLogin() throws Exception {
        startWorkManager();
        start();
        // 200 is the request code the first start uses; the result below is sent back with the
        // same code.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        // Only the first two requested permissions are compared, since the request may carry more.
        assertArrayEquals(storage, java.util.Arrays.copyOf(shadowOf(main).getLastRequestedPermission().requestedPermissions, 2));
        shadowOf(app).grantPermissions(storage);
        // Called directly, as the system would call it after the user grants both.
        main.onRequestPermissionsResult(200, storage, new int[]{0, 0});
        started("app.dravavik.jotter.user.LoginActivity");
        // Granting storage schedules one piece of work tagged "BkpWorker".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("BkpWorker").get().size());

        NotesMainActivity again = Robolectric.buildActivity(NotesMainActivity.class).setup().get();
        // A second start asks for no permission and, on the same day, adds no "RestoreWorker"
        // work.
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag("RestoreWorker").get().size());
        // a start on another day takes one backup
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // today % 28 + 1 always differs from today: 5 gives 6, 28 gives 1 and 31 gives 4, so the
        // stored last backup day is always another day.
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtLastBkpDay", today % 28 + 1));
        Robolectric.buildActivity(NotesMainActivity.class).setup();
        // That start adds exactly one piece of work under the tag "RestoreWorker".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("RestoreWorker").get().size());
    }

    @Test
    public void storageGrantedAgainKeepsOneDailyBackup() throws Exception {
        startWorkManager();
        start();
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        shadowOf(app).grantPermissions(storage);
        main.onRequestPermissionsResult(200, storage, new int[]{0, 0});
        // The same grant result is delivered twice; only unfinished work is counted, and there
        // must still be exactly one.
        main.onRequestPermissionsResult(200, storage, new int[]{0, 0});
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("BkpWorker").get().stream()
                .filter(work -> !work.getState().isFinished()).count());
    }
}
