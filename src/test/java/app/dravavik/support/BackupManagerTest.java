/*
 * Checks BackupManager's note sorting and its choice of backup file, against the app storage set
 * up by JotterTest. Sorting reads a stored preference string and must put favourites, records with
 * top 1, ahead of the rest. The backup test writes real files into the StoragePaths folders and
 * checks which path findLatestBackupPath and chooseLatestBackup return as files are added.
 */
package app.dravavik.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import app.JotterTest;
import app.backup.StoragePaths;
import app.dravavik.backup.NotesBackupClass;
import app.entity.PreferenceEntry;
import app.storage.PreferenceDao;
import app.undo.EncryptedObjectStore;
import model.FolderRecord;

public class BackupManagerTest extends JotterTest {

    private static FolderRecord note(String title, int priority, int top) {
        FolderRecord note = new FolderRecord();
        note.setFileName(title);
        note.setPriority(priority);
        note.setTop(top);
        return note;
    }

    @Test
    public void sortsByStoredListWithFavouritesFirst() {
        PreferenceDao preferences = new PreferenceDao(app);
        List<FolderRecord> notes = new ArrayList<>(Arrays.asList(
                note("b", 1, 0), note("a", 1, 0), note("c", 5, 0), note("z", 0, 1)));

        // The result z, c, a, b shows favourites first, then priority descending, then title
        // ascending; the entry marked 0 has no effect, or b would come before a.
        preferences.savePreference(new PreferenceEntry("edtSortPreferKey", "1;D;Priority,0;D;Title,1;A;Title"));
        List<String> order = new BackupManager().sortNotes(preferences, notes, app).stream()
                .map(FolderRecord::getFileName).collect(Collectors.toList());
        assertEquals(Arrays.asList("z", "c", "a", "b"), order);
        // A null list gives an empty list rather than an exception.
        assertEquals(Collections.emptyList(), new BackupManager().sortNotes(preferences, null, app));

        // a longer list, which Java sorts by merging runs, keeps every favourite first and the rest in order
        notes.clear();
        // Seed 1 makes the list repeatable; about one record in four is a favourite, and names may
        // repeat.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 100; i++) {
            notes.add(note(String.format("n%03d", random.nextInt(1000)), 0, random.nextInt(4) == 0 ? 1 : 0));
        }
        preferences.savePreference(new PreferenceEntry("edtSortPreferKey", "1;A;Title"));
        List<FolderRecord> sorted = new BackupManager().sortNotes(preferences, notes, app);
        for (int i = 1; i < sorted.size(); i++) {
            FolderRecord a = sorted.get(i - 1), b = sorted.get(i);
            // Each neighbouring pair must have a falling top value, or an equal one with titles in
            // order.
            assertTrue(a.getTop() > b.getTop() || a.getTop() == b.getTop() && a.getFileName().compareTo(b.getFileName()) <= 0);
        }
    }

    @Test
    public void savesFindsAndChoosesTheLatestBackup() throws Exception {
        BackupManager manager = new BackupManager();
        StoragePaths paths = StoragePaths.getInstance();
        // With no backup written yet, there is none to find.
        assertNull(manager.findLatestBackupPath());

        // Saving even an empty list writes a file named by backupFileName into backupsDir.
        assertTrue(manager.saveBackup(new ArrayList<>(), app));
        String latest = manager.findLatestBackupPath();
        assertEquals(paths.backupsDir + "/" + manager.backupFileName(), latest);
        File older = new File(paths.backupsDir, "jotter99.bkp3");
        assertTrue(older.createNewFile());
        // The older file and notes.txt must not replace the newest backup.
        older.setLastModified(0);
        new File(paths.backupsDir, "notes.txt").createNewFile();
        assertEquals(latest, manager.findLatestBackupPath());

        // A downloaded backup of a newer database version wins over the local one.
        assertEquals(latest, manager.chooseLatestBackup(null, app));
        NotesBackupClass downloaded = new NotesBackupClass();
        downloaded.dbVersion = 4;
        // The downloaded backup is encrypted with the same key BackupManager uses, so it can be
        // read back.
        EncryptedObjectStore.saveObject(downloaded, manager.getBackupKey(app), paths.tempDir, "Jotter.bkp");
        assertEquals(paths.tempDir + "/Jotter.bkp", manager.chooseLatestBackup(null, app));
        // An unreadable local backup loses to a readable temp file.
        assertEquals(paths.tempDir + "/Jotter.bkp", manager.chooseLatestBackup(older.getPath(), app));
    }
}
