/*
 * Test base that starts the viewer and editor directly with the extras the app uses, and chains
 * them. next() pauses the screen that asked for a result and starts the requested one; back()
 * delivers the finished screen's result and resumes the screen that asked. Only the latest request
 * is held, so the calls must pair up innermost first.
 */
package app.dravavik.jotter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import app.JotterTest;
import app.dravavik.are.AREditText;
import app.storage.NotesDao;
import model.FolderRecord;

/**
 * Opens the note screens the way the app does and hands their results back; a screen that starts
 * another pauses until it has the result, as on a device.
 */
public abstract class NoteScreens extends JotterTest {

    /**
     * Controllers by activity, kept so that a screen can later be paused and resumed.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /**
     * The screen waiting for a result and the request it made; each next() overwrites both.
     */
    private Activity requester;
    private ShadowActivity.IntentForResult request;

    protected FolderRecord stored(String title, String html) {
        // Saves a note in folder 0 and returns it re-read from the database.
        return row(save(title, html, "", "", 0, false));
    }

    protected FolderRecord row(long id) {
        return new NotesDao(app).getNote(id);
    }

    /** As the main list opens a note, or a new one in folder 5 when note is null. */
    protected NotesViewer view(FolderRecord note) {
        Intent intent = new Intent("app.dravavik.jotter.NotesViewer");
        if (note == null) {
            // A new note carries only the folder id; a stored one goes in as the record itself.
            intent.putExtra("extra_fld_id", 5L);
        } else {
            intent.putExtra("notesVO", note);
        }
        return start(NotesViewer.class, intent);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** As the viewer opens the editor. */
    protected NotesEditor edit(FolderRecord note, int at) {
        return start(NotesEditor.class, new Intent("app.dravavik.jotter.NotesEditor")
                .putExtra("SELECTION_POINT", at).putExtra("notesVO", note));
    }

    /** Starts the screen the activity last asked a result of. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        requester = from;
        request = shadowOf(from).getNextStartedActivityForResult();
        // Paused before the next screen starts, as when one activity covers another.
        screens.get(from).pause();
        return start(type, new Intent(request.intent));
    }

    /** Hands the finished screen's result to the one that started it. */
    protected void back(Activity done) {
        // The result is delivered before resume, the order Android uses when a screen returns.
        shadowOf(requester).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        screens.get(requester).resume();
    }

    protected static AREditText body(Activity screen) {
        // The editor's body is its editable field; any other screen shows the note in its view
        // field.
        return screen.findViewById(screen instanceof NotesEditor ? R.id.edtTxtNotes : R.id.txtViewNotes);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
