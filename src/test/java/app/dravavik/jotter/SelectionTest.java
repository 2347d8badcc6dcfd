/*
 * Drives the main list through selection: a long press or select-all checks rows, a menu entry or
 * action button asks a confirm dialog, and the stored records are then read back to check the
 * effect. Dialog screens for priority, favourite and password are opened from the intent the main
 * screen started, filled in, and their result is handed back before the confirm step. Each test
 * saves its notes before start(), so the list loads them when the screen opens. Later steps in a
 * test rely on the selection and menu state that earlier steps left.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import adapter.CheckableTextAdapter;
import app.dravavik.jotter.dialogActivity.ImportantStarDialogActivity;
import app.dravavik.jotter.dialogActivity.PasswordActivity;
import app.dravavik.jotter.dialogActivity.PriorityDialogActivity;
import app.entity.PreferenceEntry;
import app.storage.PreferenceDao;

/** Selecting rows of the main list and acting on them through the menus and confirm dialogs. */
public class SelectionTest extends MainScreen {

    @Test
    public void longPressSelectsThenDeleteSelectAllHideAndUnhide() {
        long old = save("Old", 0, false);
        long plan = save("Plan", 0, false);
        start();
        longPress("Old");
        // A long press switches the adapter into check mode, which shows in its static checkbox
        // visibility and in the first action button appearing.
        assertEquals(View.VISIBLE, CheckableTextAdapter.checkBoxVisibility);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAction1Main).getVisibility());
        click(R.id.btnAction1Main);
        confirm("Would you like to delete selected Jotter(s)?");
        // Deleting keeps the record: it is flagged deleted and given folder id -2, and it drops
        // out of the visible list.
        assertEquals(1, row(old).getIsDelete());
        assertEquals(-2L, row(old).getFolderId());
        assertFalse(rows().contains("Old"));

        // Select all covers every row shown, so the record with id 1, which this test never saves,
        // is hidden along with Plan.
        click(R.id.chkBoxSelectAllMain);
        menu("Hide");
        confirm("Would you like to hide selected Jotter(s)?");
        assertEquals(1, row(plan).getIsHidden());
        assertEquals(1, row(1).getIsHidden());

        // with hidden Jotters only on show, a selection unhides them
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtPsFltHidden", 1));
        main.onBackPressed(); // the menu
        main.onBackPressed(); // the selection
        // The refresh reloads the list under the stored filter, so Plan, now hidden, can be
        // long-pressed.
        main.getController().refresh();
        longPress("Plan");
        menu("Unhide");
        confirm("Would you like to unhidden selected Jotter(s)?");
        assertEquals(0, row(plan).getIsHidden());
        // Only the selected Plan is unhidden, and record 1 stays hidden.
        assertEquals(1, row(1).getIsHidden());
    }

    @Test
    public void setsAndShiftsPriorityAndMarksFavourite() {
        long plan = save("Plan", 0, false);
        start();
        longPress("Plan");
        menu("Priority");
        // The menu entry starts the priority dialog for a result; the test opens that dialog from
        // the captured intent and later passes its result back to the main screen.
        IntentForResult ask = started("app.dravavik.jotter.dialogActivity.PriorityDialogActivity");
        PriorityDialogActivity priority = open(PriorityDialogActivity.class, ask);
        ((RatingBar) priority.findViewById(R.id.ratingBarPriorityDialog)).setRating(4);
        ((RadioButton) priority.findViewById(R.id.radioButtonSetPriority)).setChecked(true);
        priority.onDoneClick(null);
        answer(ask, priority);
        // The confirm text carries the rating chosen in the dialog.
        confirm("Would you like to set priority as 4 for selected Jotter(s)?");
        assertEquals(4, row(plan).getPriority());

        menu("Priority");
        ask = started("app.dravavik.jotter.dialogActivity.PriorityDialogActivity");
        priority = open(PriorityDialogActivity.class, ask);
        ((RadioButton) priority.findViewById(R.id.radioButtonUpdatePriority)).setChecked(true);
        // Update mode adds to the current value: seven increments make the dialog ask to add 7.
        for (int i = 0; i < 7; i++) {
            priority.increaseAddPriority(null);
        }
        priority.onDoneClick(null);
        answer(ask, priority);
        confirm("Would you like to update priority by 7 for selected Jotter(s)?");
        // 4 + 7 would be 11, but the stored priority reads 9 after the update.
        assertEquals(9, row(plan).getPriority());

        menu("Favourite");
        ask = started("app.dravavik.jotter.dialogActivity.ImportantStarDialogActivity");
        ImportantStarDialogActivity star = open(ImportantStarDialogActivity.class, ask);
        ((RadioButton) star.findViewById(R.id.radioButtonAddImpStar)).setChecked(true);
        star.onDoneClick(null);
        answer(ask, star);
        confirm("Would you like to update Favorite mark for selected Jotter(s)?");
        // Adding the star sets the record's top field to 1.
        assertEquals(1, row(plan).getTop());
    }

    @Test
    public void copiesAndMovesIntoAnotherFolder() {
        long box = save("Box", 0, true);
        long plan = save("Plan", 0, false);
        save("Draft", 0, false);
        start();
        longPress("Plan");
        menu("Copy");
        // Copy only marks the selection; the paste happens later from inside the target folder.
        assertEquals("Now, please go to the folder where you want to paste", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        clickRow("Box");
        click(R.id.btnPasteFile);
        assertTrue(rows().contains("Plan"));
        // The original keeps its id and stays at the root, folder 0, so copying leaves the source
        // in place.
        assertEquals(plan, dao().getNote(plan).getId().longValue());
        assertEquals(0L, row(plan).getFolderId());

        click(R.id.btnJtrFolder0);
        longPress("Draft");
        menu("Move");
        main.onBackPressed();
        clickRow("Box");
        click(R.id.btnPasteFile);
        // Inside Box the list now holds the earlier copy of Plan and the moved Draft.
        assertEquals(2, rows().size());
        assertEquals(View.GONE, main.findViewById(R.id.btnPasteFile).getVisibility());
        click(R.id.btnJtrFolder0);
        // Unlike the copy, the move takes Draft out of the root.
        assertFalse(rows().contains("Draft"));
        assertTrue(rows().contains("Plan"));

        // nor is a folder pasted into itself
        longPress("Box");
        menu("Copy");
        main.onBackPressed();
        clickRow("Box");
        click(R.id.btnPasteFile);
        // Pasting Box into itself is refused with a toast and adds nothing, so Box still holds two
        // rows.
        assertEquals("A folder can't be pasted into itself or into a folder inside it", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());
    }

    @Test
    public void trashOpensAfterAccountPasswordThenRestoresAndDeletesForGood() {
        signIn();
        long gone = save("Gone", 0, false);
        long back = save("Back", 0, false);
        // Both notes go to the trash before the screen starts; their ids are joined into one
        // comma-separated string.
        dao().trashNotes(gone + "," + back, 1);
        start();
        // With a signed-in user, opening the trash first asks for the account password, and the
        // two trashed notes show only after the prompt's result returns.
        menu("Trash");
        IntentForResult ask = started("app.dravavik.jotter.dialogActivity.PasswordActivity");
        PasswordActivity prompt = open(PasswordActivity.class, ask);
        type(prompt, R.id.edtPass, "login1");
        prompt.clickDone(null);
        answer(ask, prompt);
        assertEquals(2, rows().size());
        assertTrue(rows().contains("Back"));

        tick("Back");
        menu("Restore");
        confirm("Would you like to restore selected Jotter(s)?");
        assertEquals(0, row(back).getIsDelete());
        tick("Gone");
        menu("Delete for good");
        confirm("Would you like to permanently delete selected Jotter(s)?");
        // After deleting for good, the lookup of Gone yields id 0, and with Back restored the
        // trash list ends empty.
        assertEquals(0L, (long) row(gone).getId());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void noteRestoredFromTheOpenedTrashLeavesTheTrashList() {
        // There is no sign-in here, so the trash opens without a password prompt and a row click
        // goes straight to the viewer.
        long back = save("Back", 0, false);
        long gone = save("Gone", 0, false);
        dao().trashNotes(back + "," + gone, 1);

        start();
        menu("Trash");
        clickRow("Back");
        IntentForResult open = started("app.dravavik.jotter.NotesViewer");
        NotesViewer viewer = open(NotesViewer.class, open);
        viewer.findViewById(R.id.btnRestoreNote).performClick();
        confirm("Confirmation Box");
        // The viewer's result is handed back after the confirm, and the main screen then drops the
        // restored note from the trash list.
        answer(open, viewer);
        assertEquals(0, row(back).getIsDelete());
        assertEquals(java.util.Arrays.asList("Gone"), rows());
    }

    @Test
    public void trashRowsShowTheirCheckBoxes() {
        long gone = save("Gone", 0, false);
        dao().trashNotes("" + gone, 1);
        start();
        menu("Trash");
        ListView list = main.findViewById(R.id.viewListMain);
        View box = list.getChildAt(0).findViewById(R.id.chkViewText);
        assertEquals(View.VISIBLE, box.getVisibility());
        // A positive height shows the checkbox takes space in the laid-out row, not only that its
        // visibility flag is set.
        assertTrue(box.getHeight() > 0);
    }
}
