/*
 * Runs the application's onCreate against prepared storage to check its start-up work. That work
 * is a one-time copy of old shared preferences, a one-time move of the old external folder with
 * image paths in notes rewritten, and the removal of notes that sat in the trash longer than the
 * set age.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.preference.PreferenceManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.JotterTest;
import app.backup.StoragePaths;
import app.entity.PreferenceEntry;
import app.storage.NotesDao;
import app.storage.PreferenceDao;

public class NotesApplicationTest extends JotterTest {

    @Test
    public void copiesOldPreferencesAndMovesOldFolderOnce() throws Exception {
        PreferenceDao preferences = new PreferenceDao(app);
        // A fresh install already has both migrations marked as done.
        assertFalse(preferences.findPreference("isPreferenceNotMigrated").getBoolean(true));
        assertTrue(preferences.findPreference("chkIsMigrationDone1").getBoolean(false));

        // Forget both migrations, as on an update from the old app.
        preferences.execSql("delete from preference");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("chkShowToolsKey", true).putInt("edtPsMaxTimeForTrash", 45).commit();
        File old = new File(app.getExternalFilesDir(null), "Jotter/backups/jotter3.bkp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // a folder with no note, and a note with two images on one line
        save("Box", null, "", "", 0, true);
        // Both images point under a tig folder beside the old backups folder, so the rewrite has
        // to change two occurrences in one line.
        String images = "<p><img src=\"file://" + old.getParentFile().getParent() + "/tig/_Ig1.png\" width =\"9\"> and "
                + "<img src=\"file://" + old.getParentFile().getParent() + "/tig/_Ig2.png\" width =\"9\"></p>";
        long pics = save("Pics", images, "", "", 0, false);

        app.onCreate();
        // Only the old tig prefix changes, to the current tig directory; the rest of each tag
        // stays as it was.
        assertEquals(images.replace(old.getParentFile().getParent() + "/tig", StoragePaths.getInstance().tigDir),
                new NotesDao(app).getNote(pics).getNote());
        assertTrue(preferences.findPreference("chkShowToolsKey").getBoolean(false));
        assertEquals(45, preferences.findPreference("edtPsMaxTimeForTrash").getInt(90));
        // The backup file now lives under the new root, and the old top folder is gone.
        assertTrue(new File(StoragePaths.rootDir, "backups/jotter3.bkp3").exists());
        assertFalse(old.getParentFile().getParentFile().exists());

        // Neither runs a second time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("edtPsMaxTimeForTrash", 60).commit();
        assertTrue(old.getParentFile().mkdirs());
        app.onCreate();
        // Still 45, so the preference copy did not rerun; the folder that survives shows the move
        // did not either.
        assertEquals(45, preferences.findPreference("edtPsMaxTimeForTrash").getInt(90));
        assertTrue(old.getParentFile().exists());
    }

    @Test
    public void aStartRemovesNotesTrashedLongerThanTheSetAge() {
        NotesDao notes = new NotesDao(app);
        long old = save("Old", "", "", "", 0, false);
        long recent = save("Recent", "", "", "", 0, false);
        // Both notes are trashed now; only the old one has its trash date pushed back 40 days
        // below.
        notes.trashNotes(old + "," + recent, 1);
        ContentValues trashedAt = new ContentValues();
        trashedAt.put("updated_date", new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)).toString());
        notes.update("jotter", trashedAt, "id = ?", new String[]{"" + old});
        // With a 30-day limit, 40 days exceeds it and a moment does not.
        new PreferenceDao(app).savePreference(new PreferenceEntry("edtPsMaxTimeForTrash", 30));

        app.onCreate();
        // getNote gives a record with id 0 when no row is found, which is how the removal is seen
        // here.
        assertEquals(0L, (long) notes.getNote(old).getId());
        assertEquals(recent, (long) notes.getNote(recent).getId());
    }
}
