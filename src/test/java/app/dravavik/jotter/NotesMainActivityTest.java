/*
 * Drives NotesMainActivity through MainScreen to check the list at start, folder creation and
 * navigation with its breadcrumb bar, the password gate on the restore folder, hiding a note from
 * selection mode, and search by name, text and tags. Rows are read from the adapter, so assertions
 * follow the order the screen shows. Answers from the dialog screens are built and returned by
 * hand.
 */
package app.dravavik.jotter;

import app.dravavik.jotter.dialogActivity.FolderCreationDialogActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.dravavik.jotter.dialogActivity.PasswordActivity;
import model.FolderRecord;

public class NotesMainActivityTest extends MainScreen {

    @Test
    public void showsWelcomeNoteAndRestoreFolderWithAddHint() {
        start();
        // A fresh start holds only the restore folder and the welcome note, so the add hint is
        // visible.
        assertEquals(Arrays.asList("A Restoring Folder-SP", "Welcome"), rows());
        TextView hint = main.findViewById(R.id.txtMsgMain);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getText().toString().endsWith("Add jotter"));

        save("Milk", 0, false);
        // A save does not reach the list on its own; refresh reloads it, and with three rows the
        // hint goes away.
        main.getController().refresh();
        assertEquals(Arrays.asList("A Restoring Folder-SP", "Milk", "Welcome"), rows());
        assertEquals(View.GONE, hint.getVisibility());

        // turned, the screen's rows are made through the new screen, not the one it replaced
        main = mainScreen.recreate().get();
        idle();
        ListView list = main.findViewById(R.id.viewListMain);
        assertSame(main, list.getAdapter().getView(0, null, list).getContext());
    }

    @Test
    public void createsOpensAndLeavesFolders() {
        start();
        click(R.id.btnAddFolder);
        IntentForResult create = started("app.dravavik.jotter.dialogActivity.FolderCreationDialogActivity");
        // The folder is created from the root, so the folder id passed is 0.
        assertEquals(0L, create.intent.getLongExtra("extra_fld_id", -1));
        FolderCreationDialogActivity dialog = open(FolderCreationDialogActivity.class, create);
        type(dialog, R.id.edtNoteTitle, "Work");
        // clickDone is called with no view, so it must not depend on one.
        dialog.clickDone(null);
        answer(create, dialog);
        assertTrue(rows().contains("Work"));
        // The id is looked up by name among the root rows, since the dialog hands back only a
        // result.
        long work = dao().listNotes(app, (byte) 0, 0).stream().filter(n -> n.getFileName().equals("Work")).findFirst().get().getId();

        LinearLayout nav = main.findViewById(R.id.liViewFolderNavBar);
        clickRow("Work");
        // Saved after Work is opened, so the list needs a refresh to show it.
        save("Inner", work, true);
        main.getController().refresh();
        assertEquals(View.GONE, main.findViewById(R.id.txtMsgMain).getVisibility());
        clickRow("Inner");
        // The bar grows by two views per level: 2 at the root, 4 inside Work, 6 inside Inner, with
        // the current name at index 4.
        assertEquals(6, nav.getChildCount());
        assertEquals("Inner", ((TextView) nav.getChildAt(4)).getText().toString());

        // Back climbs one level, to Work, and the bar shrinks to 4.
        main.onBackPressed();
        assertEquals(work, main.getController().getCurrentFolderId());
        assertEquals(4, nav.getChildCount());
        // The root button jumps straight back from any depth.
        click(R.id.btnJtrFolder0);
        assertEquals(0L, main.getController().getCurrentFolderId());
        assertEquals(2, nav.getChildCount());
        assertTrue(rows().contains("Work"));
    }

    @Test
    public void restoreFolderOpensOnlyWithTheFolderPassword() {
        signIn();
        long back = save("Back again", 0, false);
        // Trashed and then given deleted 0; the final assertion shows this is what the restore
        // folder lists.
        dao().trashNotes("" + back, 1);
        dao().setDeleted("" + back, 0);
        start();
        clickRow("A Restoring Folder-SP");
        IntentForResult ask = started("app.dravavik.jotter.dialogActivity.PasswordActivity");
        PasswordActivity prompt = open(PasswordActivity.class, ask);
        type(prompt, R.id.edtPass, "wrong");
        prompt.clickDone(null);
        // A wrong password keeps the prompt open with its error shown.
        assertEquals("Incorrect password.", ((TextView) prompt.findViewById(R.id.txtPassErr)).getText().toString());
        type(prompt, R.id.edtPass, "fold1");
        prompt.clickDone(null);
        answer(ask, prompt);
        // The restore folder is entered as folder -2, and it lists only the recovered note.
        assertEquals(-2L, main.getController().getCurrentFolderId());
        assertEquals(Arrays.asList("Back again"), rows());
    }

    @Test
    public void restoreFolderWithNoFolderPasswordSetRefusesAnyPassword() {
        // There is no signIn here, so no folder password is stored.
        start();
        clickRow("A Restoring Folder-SP");
        PasswordActivity prompt = open(PasswordActivity.class, started("app.dravavik.jotter.dialogActivity.PasswordActivity"));
        type(prompt, R.id.edtPass, "anything");
        prompt.clickDone(null);
        assertEquals("Incorrect password.", ((TextView) prompt.findViewById(R.id.txtPassErr)).getText().toString());
    }

    @Test
    public void hiddenNoteStaysOutOfTheRebuiltList() {
        save("Secret", 0, false);
        start();
        longPress("Secret");
        // The long press enters selection mode on that row, and Hide acts on that selection.
        menu("Hide");
        confirm("Would you like to hide selected Jotter(s)?");
        main.onBackPressed(); // the menu
        main.onBackPressed(); // the selection, which rebuilds the list
        assertEquals(Arrays.asList("A Restoring Folder-SP", "Welcome"), rows());
    }

    @Test
    public void searchesByNameTextAndTagsWithCaseAndPlace() {
        long shop = save("Shop", 0, true);
        save("Milk list", shop, false);
        FolderRecord tagged = new FolderRecord();
        tagged.setFileName("Milk run");
        tagged.setNote("buy eggs");
        // Two tags stored in one field, as the app keeps them.
        tagged.setTags("urgent`~home");
        dao().saveNote(tagged);
        start();
        click(R.id.chkBoxSearchMain);
        EditText box = main.findViewById(R.id.edtSearchMain);
        box.setText("milk");
        // Name search ignores case by default and spans folders, so both notes match; sorting
        // removes any dependence on their order.
        assertEquals(Arrays.asList("Milk list", "Milk run"), sorted(rows()));
        click(R.id.radioButtonSearchFolder);
        // Limited to the current folder, the root, the note inside Shop drops out.
        assertEquals(Arrays.asList("Milk run"), rows());
        click(R.id.btnSearchJtrCaseMatch);
        // With case matching on, lower-case "milk" finds nothing.
        assertEquals(Arrays.asList(), rows());
        box.setText("Milk");
        assertEquals(Arrays.asList("Milk run"), rows());
        click(R.id.radioButtonSearchText);
        box.setText("eggs");
        assertEquals(Arrays.asList("Milk run"), rows());
        click(R.id.radioButtonSearchTags);
        box.setText("urgent");
        assertEquals(Arrays.asList("Milk run"), rows());

        click(R.id.chkBoxSearchMain);
        assertEquals(View.GONE, box.getVisibility());
        // With search off, the root shows all four rows: restore folder, Welcome, Shop and Milk
        // run.
        assertEquals(4, rows().size());
    }

    private static List<String> sorted(List<String> names) {
        // Sorts the list passed in and returns that same list.
        Collections.sort(names);
        return names;
    }
}
