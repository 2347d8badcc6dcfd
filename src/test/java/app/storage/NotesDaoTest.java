/*
 * Exercises NotesDao against the test database: saving and editing notes, listing a folder,
 * searching, trash and purge, folder copies and moves, and the priority, top and hidden flags.
 * Rows are made with the inherited save helper and read back through the DAO. Checks compare
 * sorted titles, so list order never matters. Preferences saved through PreferenceDao change what
 * later DAO calls do, so each is set just before the call it affects.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import app.JotterTest;
import app.entity.PreferenceEntry;
import model.FolderRecord;

public class NotesDaoTest extends JotterTest {

    private NotesDao dao;

    @Before
    public void openDao() {
        dao = new NotesDao(app);
    }

    /**
     * Delegates to the inherited six-argument save with an empty fourth value; the number returned
     * is used as the new row's id.
     */
    private long save(String title, String body, String tags, long folder, boolean isFolder) {
        return save(title, body, tags, "", folder, isFolder);
    }

    private List<String> titles(List<FolderRecord> notes) {
        // Sorted, so expected lists are alphabetical whatever order the query used; the database's
        // own Welcome note appears in root listings.
        return notes.stream().map(FolderRecord::getFileName).sorted().collect(Collectors.toList());
    }

    @Test
    public void savesNewNoteAndEditAndListsItsFolder() {
        long id = save("Shop/list", "<p>milk</p>", "", 0, false);
        // The slash in the title is stored as a space, so Shop/list reads back as Shop list.
        assertEquals("Shop list", dao.getNote(id).getFileName());

        FolderRecord note = dao.getNote(id);
        note.setNote("<p>bread</p>");
        // Saving a record that already has an id updates that row and returns the same id.
        assertEquals(id, dao.saveNote(note));
        assertEquals("<p>bread</p>", dao.getNote(id).getNote());

        save("Elsewhere", "", "", 7, false);
        // Folder 0 lists the new note and Welcome; the note saved into folder 7 is left out.
        assertEquals(Arrays.asList("Shop list", "Welcome"), titles(dao.listNotes(app, (byte) 0, 0)));
    }

    @Test
    public void searchesNameTextAndTagsWithAndWithoutCase() {
        save("Garden Plan", "<p>Tomatoes</p>", "spring`~outdoor", 0, false);
        save("garage", "<p>tools</p>", "indoor", 0, false);

        // With case ignored, GAR finds both Garden Plan and garage; with the case flag true, Gar
        // matches only Garden Plan.
        assertEquals(Arrays.asList("Garden Plan", "garage"), titles(dao.queryNotes(app, (byte) 0, 0, "GAR", false, (byte) 0)));
        assertEquals(Collections.singletonList("Garden Plan"), titles(dao.queryNotes(app, (byte) 0, 0, "Gar", true, (byte) 0)));
        // As these calls show, the last argument picks the field: 1 searches the body, where
        // Tomatoes holds tomato only when case is ignored, and 2 searches tags, where only garage
        // has indoor, since outdoor does not contain it.
        assertEquals(Collections.singletonList("Garden Plan"), titles(dao.queryNotes(app, (byte) 0, -1, "tomato", false, (byte) 1)));
        assertEquals(Collections.emptyList(), titles(dao.queryNotes(app, (byte) 0, -1, "tomato", true, (byte) 1)));
        assertEquals(Collections.singletonList("garage"), titles(dao.queryNotes(app, (byte) 0, -1, "indoor", false, (byte) 2)));
    }

    @Test
    public void trashRestoreDeleteAndPurge() {
        long a = save("A", "", "", 0, false);
        long b = save("B", "", "", 0, false);

        // Ids are passed as one comma-joined string, and the return counts the rows changed, here
        // 2.
        assertEquals(2, dao.trashNotes(a + "," + b, 1));
        assertEquals(Arrays.asList("A", "B"), titles(dao.listNotes(app, (byte) 1, -2)));
        // setDeleted with 0 brings A back from the trash, and deleteNotes then removes it from the
        // table, leaving only B trashed.
        dao.setDeleted(String.valueOf(a), 0);
        assertEquals(Arrays.asList("A", "Welcome"), titles(dao.listNotes(app, (byte) 0, -1)));
        dao.deleteNotes(String.valueOf(a), 0);
        assertEquals(Collections.singletonList("Welcome"), titles(dao.listNotes(app, (byte) 0, -1)));

        // B was trashed 40 days ago: kept with 90 days, purged with 30.
        ContentValues old = new ContentValues();
        // The L keeps the product in long arithmetic: 40 times 86,400,000 is 3,456,000,000, beyond
        // int's 2,147,483,647. The timestamp's string form is written straight into updated_date
        // through updateRows.
        old.put("updated_date", new java.sql.Timestamp(System.currentTimeMillis() - 40L * 86400000).toString());
        dao.updateRows("jotter", old, "id = ?", String.valueOf(b));
        dao.purgeOldTrash(app);
        assertEquals(1, dao.listNotes(app, (byte) 1, -1).size());
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtPsMaxTimeForTrash", 30));
        dao.purgeOldTrash(app);
        assertEquals(0, dao.listNotes(app, (byte) 1, -1).size());
    }

    @Test
    public void copiesFoldersWithSubfoldersAndMovesNotes() {
        long folder = save("Work", "", "", 0, true);
        long sub = save("Sub", "", "", folder, true);
        save("Deep", "d", "", sub, false);
        long target = save("Archive", "", "", 0, true);

        // Copying a folder also copies what lies under it: Archive gets Work, Work gets Sub and
        // Sub gets Deep, while the original Sub still keeps its one note.
        dao.copyNotes(target, new ArrayList<>(Collections.singletonList(String.valueOf(folder))));
        List<FolderRecord> copied = dao.listNotes(app, (byte) 0, target);
        assertEquals(Collections.singletonList("Work"), titles(copied));
        List<FolderRecord> copiedSub = dao.listNotes(app, (byte) 0, copied.get(0).getId());
        assertEquals(Collections.singletonList("Sub"), titles(copiedSub));
        assertEquals(Collections.singletonList("Deep"), titles(dao.listNotes(app, (byte) 0, copiedSub.get(0).getId())));
        assertEquals(1, dao.listNotes(app, (byte) 0, sub).size());

        long loose = save("Loose", "", "", 0, false);
        // setFolderForIds moves rather than copies, so Archive then lists Loose beside the copied
        // Work.
        dao.setFolderForIds(target, Collections.singletonList(String.valueOf(loose)));
        assertEquals(Arrays.asList("Loose", "Work"), titles(dao.listNotes(app, (byte) 0, target)));
    }

    @Test
    public void priorityFavouriteAndHiddenFlags() {
        long a = save("A", "", "", 0, false);
        long b = save("B", "", "", 0, false);
        String both = a + "," + b;

        // Priority stays between 0 and 9: A goes from 8 plus 3 to 9, not 11, then 9 minus 5 gives
        // 4; B goes from 0 plus 3 to 3, then to 0, not -2.
        dao.setPriority(String.valueOf(a), 8);
        dao.adjustPriority(both, 3);
        assertEquals(9, dao.getNote(a).getPriority());
        assertEquals(3, dao.getNote(b).getPriority());
        dao.adjustPriority(both, -5);
        assertEquals(4, dao.getNote(a).getPriority());
        assertEquals(0, dao.getNote(b).getPriority());

        dao.toggleTop(String.valueOf(a), 1);
        // With -1, each listed row's top flag flips, so A, set to 1, drops to 0 and B rises from 0
        // to 1.
        dao.toggleTop(both, -1);
        assertEquals(0, dao.getNote(a).getTop());
        assertEquals(1, dao.getNote(b).getTop());

        dao.setHidden(String.valueOf(a), 1);
        // With edtPsFltHidden at 0 the listing leaves out hidden rows, so A no longer appears.
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtPsFltHidden", 0));
        assertEquals(Arrays.asList("B", "Welcome"), titles(dao.listNotes(app, (byte) 0, 0)));
    }
}
