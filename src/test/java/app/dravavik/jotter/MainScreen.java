/*
 * Test base that launches NotesMainActivity under Robolectric and drives it through its views,
 * dialogs and result intents the way a user and the system would. start() must run first, since
 * most helpers read the main field it sets. Each action then drains the main looper with idle(),
 * so posted work, dialogs and list updates land before the test asserts. A screen the main screen
 * starts for a result is taken with started(), built with open(), and its outcome is delivered
 * back with answer().
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.JotterTest;
import app.backup.AppSession;
import app.storage.NotesDao;
import app.storage.UserDao;
import crypto.PasswordHasher;
import model.AccountInfo;
import model.FolderRecord;

/** Starts the main screen as the launcher does and works it the way a user would. */
public abstract class MainScreen extends JotterTest {

    /**
     * The running main screen; start() sets it, and a test that recreates the activity must
     * reassign it.
     */
    protected NotesMainActivity main;
    /** The main screen's life, to turn it as a device does. */
    protected ActivityController<NotesMainActivity> mainScreen;

    protected NotesMainActivity start() {
        // setup() takes the activity through create, start and resume, as the launcher would.
        mainScreen = Robolectric.buildActivity(NotesMainActivity.class).setup();
        main = mainScreen.get();
        idle();
        // Drops whatever the screen started while launching, so started() sees only requests made
        // by the test's own actions.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected NotesDao dao() {
        return new NotesDao(app);
    }

    /**
     * Delegates with a body of "text of " plus the name, so each saved row has non-empty text.
     */
    protected long save(String name, long folderId, boolean folder) {
        return save(name, "text of " + name, "", "", folderId, folder);
    }

    /** A signed-in user with the account password "login1" and the folder password "fold1". */
    protected void signIn() {
        AccountInfo user = new AccountInfo();
        user.setEmailId("asha@mail.example");
        user.setName("Asha Rao");
        user.setSafe(new PasswordHasher().hash("login1"));
        user.setFolderPass(new PasswordHasher().hash("fold1"));
        user.setActiveProfile((byte) 1);
        new UserDao(app).saveUser(user);
        AppSession.userId = user.getEmailId();
    }

    /**
     * Names are read from the controller's adapter, so the order is the order the list shows.
     */
    protected List<String> rows() {
        List<String> names = new ArrayList<>();
        for (FolderRecord record : main.getController().getAdapter().getItems()) {
            names.add(record.getFileName());
        }
        return names;
    }

    protected void clickRow(String name) {
        ListView list = main.findViewById(R.id.viewListMain);
        // The position is that of the first row with this name; a name not in the list gives -1
        // from indexOf.
        list.performItemClick(null, rows().indexOf(name), 0);
        idle();
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Opens the menu when it is closed and clicks the button with this label in it. */
    protected void menu(String label) {
        // A visible app bar means the menu is closed; opening it only then keeps a second call
        // from toggling it shut.
        if (main.findViewById(R.id.viewLiAppBarMain).getVisibility() == View.VISIBLE) {
            click(R.id.btnMenuMain);
        }
        find(main.findViewById(R.id.fragMenuMain), label).performClick();
        idle();
    }

    /**
     * Depth-first search, in child order, for the first Button whose text equals the label;
     * returns null when none matches.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return view;
        }
        // The loop condition also ends the search at a leaf that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the latest dialog with its positive button. */
    protected static void confirm(String title) {
        // Idling first lets a dialog posted by the previous click be shown before it is looked up.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the dialog answered is the one the step expects, not an
        // older one.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected IntentForResult started(String action) {
        // Consumes the request, so a second call looks at the one started after it.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        return request;
    }

    /** Opens the screen that was asked for, as Android would. */
    protected static <T extends Activity> T open(Class<T> screen, IntentForResult request) {
        // The intent is copied so the new screen cannot change the request that answer() later
        // matches on.
        T activity = Robolectric.buildActivity(screen, new Intent(request.intent)).setup().get();
        idle();
        return activity;
    }

    /** Hands what the screen finished with back to the main screen. */
    protected void answer(IntentForResult request, Activity screen) {
        answer(main, request, screen);
    }

    protected static void answer(Activity host, IntentForResult request, Activity screen) {
        // The result code and data are whatever the screen set before finishing; the host matches
        // them to its request by the intent.
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void longPress(String name) {
        ListView list = main.findViewById(R.id.viewListMain);
        // The listener is called directly with no row view, so it must work from the position
        // alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows().indexOf(name), 0);
        idle();
    }

    /** Ticks the row's box, as in selection mode. */
    protected void tick(String name) {
        ListView list = main.findViewById(R.id.viewListMain);
        // A fresh row view is built for the position and its check box clicked, so the effect
        // comes through the adapter's listener rather than through the visible row.
        list.getAdapter().getView(rows().indexOf(name), null, list).findViewById(R.id.chkViewText).performClick();
        idle();
    }

    protected FolderRecord row(long id) {
        return dao().getNote(id);
    }

    /** WorkManager, its workers held back: only what is enqueued is seen. */
    protected void startWorkManager() {
        // The executor is handed each task and does nothing with it.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(work -> { }).build());
    }
}
