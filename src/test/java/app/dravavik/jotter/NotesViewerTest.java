/*
 * Checks NotesViewer and its hand-off to NotesEditor: adding a note from the main screen, saving
 * or discarding it on back, yes on the exit dialog, showing stored HTML with its styles, opening
 * the editor at a double-tapped spot, and the theme choice. The main screen's request is kept in
 * this class's own fields, because NoteScreens holds only one request and the viewer's request for
 * the editor replaces it. A test therefore answers the editor with back() and the viewer with
 * toMain().
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dravavik.are.AREditText;
import app.storage.NotesDao;
import model.FolderRecord;

public class NotesViewerTest extends NoteScreens {

    /**
     * The main screen started by addFromMain, and its request to open the viewer.
     */
    private NotesMainActivity main;
    private ShadowActivity.IntentForResult open;

    /** Starts the main screen and opens a new note in the viewer with its Add button. */
    private NotesViewer addFromMain() {
        main = start(NotesMainActivity.class, new Intent());
        main.findViewById(R.id.btnAddOrBackMain).performClick();
        // Peeked, not taken, so next() can still consume the same request.
        open = shadowOf(main).peekNextStartedActivityForResult();
        return next(main, NotesViewer.class);
    }

    /** Hands the viewer's result back to the main screen, as the system does. */
    private void toMain(NotesViewer viewer) {
        // The main screen is given the result but is not resumed.
        shadowOf(main).receiveResult(open.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    @Test
    public void newNoteIsSavedOnBackAndAnEmptyOneIsNot() {
        NotesViewer viewer = addFromMain();
        NotesEditor editor = next(viewer, NotesEditor.class);
        type(editor, R.id.edtNoteTitle, "Shopping");
        type(editor, R.id.edtTxtNotes, "Milk and bread");
        editor.onBackPressed(); // closes the title editor
        editor.onBackPressed();
        // The second back press saves the note and reports its title in a toast.
        assertEquals("Saved! : Shopping", ShadowToast.getTextOfLatestToast());
        back(editor);
        // Once the result is in, the viewer shows the text the editor saved.
        assertEquals("Milk and bread\n", body(viewer).getText().toString());
        viewer.onBackPressed();
        // The viewer's result carries the new row's id under notesVO; -1 is only the default for a
        // missing extra.
        long id = shadowOf(viewer).getResultIntent().getLongExtra("notesVO", -1);
        assertEquals("Shopping", row(id).getFileName());
        // A note added from the main root lands in folder 0.
        assertEquals(0, row(id).getFolderId());
        assertTrue(row(id).getNote().contains(">Milk and bread<"));
        toMain(viewer);
        assertTrue(main.getController().getAdapter().getItems().stream().anyMatch(n -> n.getFileName().equals("Shopping")));

        // typed and wiped out again
        NotesViewer empty = view(null);
        editor = next(empty, NotesEditor.class);
        type(editor, R.id.edtTxtNotes, "x");
        // Clearing leaves the body empty, and the emptiness at save time is what counts, not that
        // text was once typed.
        type(editor, R.id.edtTxtNotes, "");
        editor.onBackPressed();
        editor.onBackPressed();
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());
        back(editor);
        assertTrue(empty.isFinishing());
        // An unsaved note leaves the viewer finishing with id 0.
        assertEquals(0, shadowOf(empty).getResultIntent().getLongExtra("notesVO", -1));
        // The highest id is still the first note's, so nothing was stored for the empty one.
        assertEquals(id, new NotesDao(app).getMaxId());
    }

    @Test
    public void yesOnExitHandsTheSavedNoteToTheMainList() {
        NotesViewer viewer = addFromMain();
        NotesEditor editor = next(viewer, NotesEditor.class);
        type(editor, R.id.edtNoteTitle, "Plan");
        body(editor).requestFocus();
        type(editor, R.id.edtTxtNotes, "Call Ravi");
        // Tapping the title opens it for editing again, so the later title replaces the first.
        editor.findViewById(R.id.txtBtnTitleNote).performClick();
        type(editor, R.id.edtNoteTitle, "Plan a trip");
        editor.exitWithoutSave(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work posted by the dialog button runs before the result is
        // handed back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        back(editor);
        viewer.onBackPressed();
        toMain(viewer);
        assertEquals("Plan a trip", row(shadowOf(viewer).getResultIntent().getLongExtra("notesVO", -1)).getFileName());
        assertTrue(main.getController().getAdapter().getItems().stream().anyMatch(n -> n.getFileName().equals("Plan a trip")));
    }

    @Test
    public void viewerShowsFormattedNoteAndDoubleTapEditsItWhereTapped() {
        FolderRecord note = stored("Physics", "<p>E = mc<sup>2</sup> is <b>famous</b></p>");
        NotesViewer viewer = view(note);
        AREditText shown = body(viewer);
        Spanned text = shown.getText();
        assertEquals("Physics", ((TextView) viewer.findViewById(R.id.txtBtnTitleNote)).getText().toString());
        // The trailing newline ends the paragraph; the text is 18 characters in all, which the
        // span queries cover.
        assertEquals("E = mc2 is famous\n", text.toString());
        assertEquals(6, text.getSpanStart(text.getSpans(0, 18, SuperscriptSpan.class)[0]));
        StyleSpan bold = text.getSpans(0, 18, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // Counting E, space, =, space, m, c, 2, space, i, s, space puts "famous" at 11 and the "2"
        // at 6.
        assertEquals(11, text.getSpanStart(bold));

        long t = SystemClock.uptimeMillis();
        // Two taps at the same point (40, 10), down and up at 0 and 50 ms and again at 150 and 200
        // ms, so the second down follows the first by 150 ms.
        int[][] taps = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (int[] tap : taps) {
            shown.dispatchTouchEvent(MotionEvent.obtain(t + tap[0], t + tap[0], tap[1], 40, 10, 0));
        }
        NotesEditor editor = next(viewer, NotesEditor.class);
        AREditText body = body(editor);
        // The editor opens with the caret at the text offset under the tapped point.
        assertEquals(shown.getOffsetForPosition(40, 10), body.getSelectionStart());

        // 17 is the end of the text before its newline; the seven inserted characters bring the
        // caret to 24.
        body.getText().insert(17, " indeed");
        body.setSelection(24);
        editor.onBackPressed();
        back(editor);
        assertEquals("E = mc2 is famous indeed\n", shown.getText().toString());
        // The viewer takes back the caret position the editor left.
        assertEquals(24, shown.getSelectionStart());
        String html = row(note.getId()).getNote();
        // The existing sup and b markup survives the round trip, with the new text after it.
        assertTrue(html, html.contains("mc<sup>2</sup> is <b>famous</b> indeed</p>"));
    }

    @Test
    public void noteNamingAFileAddressOpensInTheViewerAndTheEditor() {
        // an address in the text, with no image's width attribute after it
        FolderRecord note = stored("Links", "<p>kept at file://notes</p>");
        // The address stays as plain text in both screens.
        assertEquals("kept at file://notes\n", body(view(note)).getText().toString());
        assertEquals("kept at file://notes\n", body(edit(note, 0)).getText().toString());
    }

    @Test
    public void colourButtonsSetTheEditorTheme() {
        FolderRecord note = stored("Colours", "<p>x</p>");
        NotesViewer viewer = view(note);
        viewer.findViewById(R.id.btnViewColorInv2).performClick();
        // Each edit() builds a fresh editor, so its starting theme comes from the choice made in
        // the viewer.
        assertEquals(R.style.DimDarkTheme, (int) shadowOf(edit(note, 0)).callGetThemeResId());
        viewer.findViewById(R.id.btnViewColorInv0).performClick();
        assertEquals(R.style.PrimaryTheme, (int) shadowOf(edit(note, 0)).callGetThemeResId());
    }
}
