/*
 * Drives the note viewer and editor toolbars under Robolectric and checks what the screen shows
 * and what reaches the stored row. Each test stores a note and opens it with the inherited screen
 * helpers. It then clicks toolbar buttons and reads toasts, view visibility, background drawables,
 * started intents or the reloaded row. Dialogs and password prompts are answered by the local
 * helpers. Several flags are written only when the viewer is left, so tests call onBackPressed
 * before reading the row.
 */
package app.dravavik.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.backup.AppSession;
import app.backup.CryptoHelper;
import app.dravavik.are.AREditText;
import app.dravavik.jotter.NoteScreens;
import app.dravavik.jotter.NotesEditor;
import app.dravavik.jotter.NotesViewer;
import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;
import app.storage.NotesDao;
import app.storage.UserDao;
import base.BaseActivity;
import crypto.PasswordHasher;
import model.AccountInfo;
import model.FolderRecord;

/**
 * The helpers stored, view, edit, row, type, body, next and back, and the app field, come from
 * NoteScreens.
 */
public class NotesToolbarViewTest extends NoteScreens {

    /**
     * Takes whichever dialog Robolectric saw last, so it must run straight after the click that
     * opened the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so anything the positive button's handler posted has run before
        // the caller checks the toast or the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the drawable resource id the view's background was created from, which lets a test
     * tell which icon a toggle left in place.
     */
    private static int icon(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Scrambles through the same CryptoHelper and shared backupManager the app uses, so assertions
     * compare with the stored column without spelling its value out.
     */
    private static String scrambled(String password) {
        return new CryptoHelper(BaseActivity.backupManager).scrambleText(password);
    }

    /** Types the password (twice when setting one) into the prompt the screen opened, and sends it. */
    private PasswordActivity enter(Activity from, String... password) {
        PasswordActivity prompt = next(from, PasswordActivity.class);
        type(prompt, R.id.edtPass, password[0]);
        // One value answers an unlock prompt; a second goes into the repeat field, which setting a
        // password needs.
        if (password.length > 1) {
            type(prompt, R.id.edtRePass, password[1]);
        }
        // The prompt comes back still open, so a test can check a refusal before handing the
        // result to the screen with back.
        prompt.findViewById(R.id.btnPassDoneSet).performClick();
        return prompt;
    }

    @Test
    public void deleteMovesTheNoteToTrashAndRestoreBringsItBack() {
        // The id is kept because row(id) rereads the note after each step, and the viewer reports
        // this same id in its result.
        long id = stored("Old", "<p>gone</p>").getId();
        NotesViewer viewer = view(row(id));
        viewer.findViewById(R.id.btnDeleteNote).performClick();
        // Deleting only flags the row: is_delete becomes 1, the toast names the title, and the
        // viewer finishes with the id under notesVO.
        confirm();
        assertEquals("Deleted : Old", ShadowToast.getTextOfLatestToast());
        assertEquals(1, row(id).getIsDelete());
        assertTrue(viewer.isFinishing());
        assertEquals(id, shadowOf(viewer).getResultIntent().getLongExtra("notesVO", -1));

        // Reopened from the trashed row, the viewer hides delete and offers restore, whose
        // confirmation sets is_delete back to 0.
        NotesViewer trashed = view(row(id));
        assertEquals(View.GONE, trashed.findViewById(R.id.btnDeleteNote).getVisibility());
        trashed.findViewById(R.id.btnRestoreNote).performClick();
        confirm();
        assertEquals(0, row(id).getIsDelete());
    }

    @Test
    public void starsFavouriteAndHiddenAreSaved() {
        long id = stored("Flags", "<p>x</p>").getId();
        NotesViewer viewer = view(row(id));
        // The first star click opens the priority panel holding the rating bar and the top check
        // box.
        View star = viewer.findViewById(R.id.btnPriorityNote);
        star.performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewLiPriorityNote).getVisibility());
        ((RatingBar) viewer.findViewById(R.id.ratingBar)).setRating(3);
        // With rating 3 and no top flag the star shows the left-filled icon; once chkTop is
        // ticked, the next click shows the fully filled one.
        star.performClick();
        assertEquals(R.drawable.ic_star_left_filled, icon(viewer, R.id.btnPriorityNote));
        star.performClick();
        viewer.findViewById(R.id.chkTop).performClick();
        star.performClick();
        assertEquals(R.drawable.ic_star_filled, icon(viewer, R.id.btnPriorityNote));
        // The first hide click turns hiding on, with a toast and the hide icon.
        viewer.findViewById(R.id.btnShowHideNote).performClick();
        assertEquals("This Jotter will available with Hidden Jotters", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_hide, icon(viewer, R.id.btnShowHideNote));
        // The flags reach the row only when the viewer is left, so priority 3, top 1 and hidden 1
        // are read after this call.
        viewer.onBackPressed();
        FolderRecord saved = row(id);
        assertEquals(3, saved.getPriority());
        assertEquals(1, saved.getTop());
        assertEquals(1, saved.getIsHidden());

        // Opened again from the saved row, one more hide click turns hidden back to 0, again
        // written on back.
        viewer = view(saved);
        viewer.findViewById(R.id.btnShowHideNote).performClick();
        viewer.onBackPressed();
        assertEquals(0, row(id).getIsHidden());
    }

    @Test
    public void passwordSetOnANoteUnlocksItAndAWrongOneIsRefused() {
        long id = stored("Diary", "<p>secret</p>").getId();
        NotesViewer viewer = view(row(id));
        // Setting a password asks for it twice; afterwards the safe column holds the scrambled
        // form of abcd, not the plain word.
        viewer.findViewById(R.id.btnLockNote).performClick();
        back(enter(viewer, "abcd", "abcd"));
        assertEquals("Now Your Note is Safe.", ShadowToast.getTextOfLatestToast());
        viewer.onBackPressed();
        assertEquals(scrambled("abcd"), row(id).getSafe());

        // A note with a password opens behind the lock view and starts the prompt itself, which is
        // why enter is called without clicking lock.
        NotesViewer locked = view(row(id));
        View lockScreen = locked.findViewById(R.id.txtViewForLockScreen);
        assertEquals(View.VISIBLE, lockScreen.getVisibility());
        // The wrong password abce sets the error text and keeps the prompt open; the right one,
        // typed into the same prompt and handed back, hides the lock view.
        PasswordActivity prompt = enter(locked, "abce");
        assertEquals("Incorrect password.", ((TextView) prompt.findViewById(R.id.txtPassErr)).getText().toString());
        assertFalse(prompt.isFinishing());
        type(prompt, R.id.edtPass, "abcd");
        prompt.findViewById(R.id.btnPassDoneSet).performClick();
        back(prompt);
        assertEquals(View.GONE, lockScreen.getVisibility());
    }

    @Test
    public void forgottenNotePasswordIsResetThroughTheAccountPassword() {
        // The reset checks against the account, so it needs a signed-in user id and a stored user
        // whose safe field holds the hashed account password.
        AppSession.userId = "amy@example.com";
        AccountInfo user = new AccountInfo();
        user.setEmailId(AppSession.userId);
        user.setSafe(new PasswordHasher().hash("account1"));
        new UserDao(app).saveUser(user);
        FolderRecord note = stored("Diary", "<p>secret</p>");
        // The note's password is put straight into the row, so the test never enters it through
        // the screen.
        note.setSafe(scrambled("lost"));
        new NotesDao(app).saveNote(note);

        NotesViewer viewer = view(row(note.getId()));
        // The reset runs as four prompts in order: the reset button on the unlock prompt, the
        // account password, the new note password twice, then the new password again to unlock.
        PasswordActivity prompt = next(viewer, PasswordActivity.class);
        prompt.findViewById(R.id.btnPassReset).performClick();
        back(prompt);
        back(enter(viewer, "account1"));
        back(enter(viewer, "fresh", "fresh"));
        back(enter(viewer, "fresh"));
        assertEquals(View.GONE, viewer.findViewById(R.id.txtViewForLockScreen).getVisibility());
        viewer.onBackPressed();
        // The scrambled old password has been replaced by the scrambled new one.
        assertEquals(scrambled("fresh"), row(note.getId()).getSafe());
    }

    @Test
    public void searchGoesToNextAndPreviousRoundTheNoteOrSaysNotFound() {
        NotesViewer viewer = view(stored("Count", "<p>one two One three one</p>"));
        // Typing ONE then matches one, One and one in the shown text one two One three one,
        // ignoring case.
        viewer.findViewById(R.id.chkSearchNote).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewLiSearchNotes).getVisibility());
        type(viewer, R.id.edtTxtSearchNotes, "ONE");
        AREditText shown = body(viewer);
        // Matches start at 0, 8 and 18, each three long: down steps 0, 8, 18 and wraps to 0, and
        // up from 0 wraps to 18, then goes back to 8.
        int[] starts = {0, 8, 18, 0, 18, 8};
        int[] buttons = {R.id.btnSearchDownNotes, R.id.btnSearchDownNotes, R.id.btnSearchDownNotes,
                R.id.btnSearchDownNotes, R.id.btnSearchUpNotes, R.id.btnSearchUpNotes};
        for (int i = 0; i < starts.length; i++) {
            viewer.findViewById(buttons[i]).performClick();
            assertEquals(starts[i], shown.getSelectionStart());
            assertEquals(starts[i] + 3, shown.getSelectionEnd());
        }
        TextView error = viewer.findViewById(R.id.txtSearchError);
        // The error line stays empty while matches exist and changes only when the term finds
        // nothing.
        assertEquals("", error.getText().toString());
        type(viewer, R.id.edtTxtSearchNotes, "zebra");
        assertEquals("Searched text not found!", error.getText().toString());

        // in the editor the note is cut short after a match near its end
        NotesEditor editor = edit(stored("Tail", "<p>one two one</p>"), 0);
        editor.findViewById(R.id.chkSearchNote).performClick();
        type(editor, R.id.edtTxtSearchNotes, "one");
        editor.findViewById(R.id.btnSearchDownNotes).performClick();
        editor.findViewById(R.id.btnSearchDownNotes).performClick();
        AREditText body = body(editor);
        assertEquals(8, body.getSelectionStart());
        // In one two one the matches are at 0 and 8, and two downs select 8; deleting from 4
        // leaves four characters, so the remembered match lies past the end and up must still land
        // on 0.
        body.getText().delete(4, body.length());
        editor.findViewById(R.id.btnSearchUpNotes).performClick();
        assertEquals(0, body.getSelectionStart());
    }

    @Test
    public void noteIsSharedAsPlainTextAndExportedWhenSignedIn() {
        FolderRecord note = stored("Recipe", "<p>Mix <b>well</b></p>");
        NotesViewer viewer = view(note);
        // Share opens a chooser whose wrapped EXTRA_INTENT carries the title as subject and the
        // body without its HTML tags, trimmed so surrounding whitespace does not matter.
        viewer.findViewById(R.id.btnShareNote).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Recipe", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Mix well", share.getStringExtra(Intent.EXTRA_TEXT).trim());

        // Without a signed-in user, export only shows a toast; with a user id and both storage
        // permissions granted, it starts ExportActivity by action.
        viewer.findViewById(R.id.btnExportNote).performClick();
        assertEquals("Please do Login to use this feature", ShadowToast.getTextOfLatestToast());
        AppSession.userId = "amy@example.com";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.btnExportNote).performClick();
        Intent export = shadowOf(viewer).getNextStartedActivity();
        assertEquals("app.dravavik.jotter.ExportActivity", export.getAction());
        // The extras carry true under key 1 and a list holding exactly this note, with its HTML
        // body kept.
        assertTrue(export.getBooleanExtra("1", false));
        ArrayList<?> notes = (ArrayList<?>) export.getSerializableExtra("notesVO");
        assertEquals(1, notes.size());
        FolderRecord exported = (FolderRecord) notes.get(0);
        assertEquals(note.getId(), exported.getId());
        assertTrue(exported.getNote().contains("Mix <b>well</b>"));
    }
}
