/*
 * Runs backups and restores for an account signed in through the ServiceTest base. A backup run
 * empties the bkDir and delDir image lists, and an online restore brings notes and their
 * referenced images back onto a device emptied to look new. The helpers drive the backup screen
 * until it reports completion and the restore screen until it closes with OK, and the tests then
 * read the stored notes and image files. When a note shows an image the device lacks, the viewer
 * fetches it again.
 */
package app.dravavik.jotter.menus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.backup.AppSession;
import app.backup.StoragePaths;
import app.dravavik.jotter.NotesEditor;
import app.dravavik.jotter.NotesViewer;
import app.dravavik.jotter.R;
import app.dravavik.jotter.user.ServiceTest;
import app.dravavik.support.BackupManager;
import app.storage.NotesDao;
import app.storage.PreferenceDao;
import app.storage.UserDao;
import model.AccountInfo;
import model.FolderRecord;

public class OnlineBackupTest extends ServiceTest {

    private static final String ANN = "ann@example.com";

    private final StoragePaths paths = StoragePaths.getInstance();

    /** Runs the backup from the backup screen until it reports completion, then leaves the screen. */
    private BackupActivity backUp() throws InterruptedException {
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class,
                new Intent(BackupActivity.class.getName())).setup();
        BackupActivity screen = controller.get();
        screen.findViewById(R.id.btnBkpRun).performClick();
        waitFor(() -> text(screen, R.id.txBkpErrMsg).equals("Backup process completed"));
        // After completion the screen is paused and stopped before later steps, and the returned
        // screen's texts stay readable.
        controller.pause().stop();
        return screen;
    }

    /**
     * Creates the parent directories first; with no data bytes the file is written empty.
     */
    private static File file(String dir, String name, byte... data) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Chooses the restore source, starts the restore and waits until the screen closes on success. */
    private RestoreActivity restore(int source) throws InterruptedException {
        RestoreActivity screen = open(RestoreActivity.class);
        screen.findViewById(source).performClick();
        screen.findViewById(R.id.btnRestoreNext).performClick();
        // Waits until the screen finishes, then expects an OK result, so a failed restore fails
        // the test here.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return screen;
    }

    private List<String> titles() {
        // Root titles are sorted, so the checks do not depend on list order.
        return new NotesDao(app).listNotes(app, (byte) 0, 0).stream().map(FolderRecord::getFileName).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void backupWorkerUploadsTheBackupAndImagesThenOnlineRestoreBringsThemBack() throws Exception {
        signIn(ANN, "secret1");
        // The note references _Ig1.png in tigDir only; _Ig2.png exists, but no note shows it.
        String note = "<p>trip</p><img src=\"file://" + paths.tigDir + "/_Ig1.png\" width =\"10\">";
        save("Trip", note);
        File kept = file(paths.tigDir, "_Ig1.png", (byte) 1, (byte) 2);
        File dropped = file(paths.tigDir, "_Ig2.png", (byte) 3);
        // Empty entries for both images go into bkDir, and after the backup bkDir is empty.
        file(paths.bkDir, "_Ig1.png");
        file(paths.bkDir, "_Ig2.png");

        BackupActivity screen = backUp();
        assertEquals("Online backup completed", text(screen, R.id.txtBkpLastOnlineMsg));
        assertFalse(text(screen, R.id.txtBkpLastOnlineDate).equals("No backup taken"));
        assertEquals(0, new File(paths.bkDir).list().length);
        // the second image left its note
        file(paths.delDir, "_Ig2.png");
        backUp();
        // An entry for _Ig2.png in delDir is cleared by the next backup in the same way.
        assertEquals(0, new File(paths.delDir).list().length);

        // as on a new device: no notes, images or backup files here
        new NotesDao(app).deleteNotes(null, 0);
        assertTrue(kept.delete() && dropped.delete());
        // Only plain files in the backups directory are deleted, leaving subdirectories.
        Arrays.stream(new File(paths.backupsDir).listFiles(File::isFile)).forEach(File::delete);
        restore(R.id.radioRestore1O);
        assertEquals(Arrays.asList("Trip"), titles());
        NotesDao notes = new NotesDao(app);
        // The note HTML comes back unchanged, since its image path already points at this tigDir.
        assertEquals(note, notes.getNote(notes.listNotes(app, (byte) 0, 0).get(0).getId()).getNote());
        // The image arrives after the restore screen closes, so the test waits for the file; the
        // unreferenced _Ig2.png is not brought back.
        waitFor(kept::exists);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(kept.toPath()));
        assertFalse(dropped.exists());

        // the viewer fetches an image its note shows but this device lacks
        assertTrue(kept.delete());
        // Opening the viewer for the note while _Ig1.png is missing brings the file back with the
        // same bytes.
        open(NotesViewer.class, new Intent("app.dravavik.jotter.NotesViewer")
                .putExtra("notesVO", notes.getNote(notes.listNotes(app, (byte) 0, 0).get(0).getId())));
        waitFor(kept::exists);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void pictureInsertedInTheEditorIsUploadedWithTheNextBackup() throws Exception {
        signIn(ANN, "secret1");
        long trip = save("Trip", "<p>trip</p>");
        File picked = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 8 PNG written to the cache directory serves as the picked picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotesEditor editor = open(NotesEditor.class, new Intent("app.dravavik.jotter.NotesEditor")
                .putExtra("notesVO", new NotesDao(app).getNote(trip)).putExtra("SELECTION_POINT", 0));
        editor.findViewById(R.id.btnAreImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // The picker's result carries the file's URI, and back then leaves the editor with the
        // picture in the note.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        editor.onBackPressed();
        // The first file in tigDir is taken as the editor's copy, so tigDir must hold no other
        // file at this point.
        File copy = new File(paths.tigDir).listFiles(File::isFile)[0];
        backUp();

        // as on a device without the picture: the viewer fetches it from the service
        assertTrue(copy.delete());
        open(NotesViewer.class, new Intent("app.dravavik.jotter.NotesViewer").putExtra("notesVO", new NotesDao(app).getNote(trip)));
        waitFor(copy::exists);
        // The fetched copy has the same bytes as the picked file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void comparingLocalAndOnlineRestoresTheNewerOnlineBackup() throws Exception {
        signIn(ANN, "secret1");
        save("First", "<p>1</p>");
        BackupManager manager = new BackupManager();
        assertTrue(manager.readBackup(app));
        File local = new File(manager.findLatestBackupPath());
        // The local backup's bytes are kept while it holds only First.
        byte[] older = Files.readAllBytes(local.toPath());
        save("Second", "<p>2</p>");
        backUp();
        // The local file is rewritten with those older bytes, so only the online copy holds
        // Second, and restoring both titles shows the online one was chosen.
        Files.write(local.toPath(), older);

        new NotesDao(app).deleteNotes(null, 0);
        restore(R.id.radioRestore1LnO);
        assertEquals(Arrays.asList("First", "Second"), titles());
    }

    @Test
    public void backupAfterASignInOnAnotherDeviceSignsOutWithANotice() throws Exception {
        signIn(ANN, "secret1");
        // The account record this device held before the second login is kept.
        AccountInfo thisDevice = new UserDao(app).getUserByFlag((byte) 1);
        login(ANN, "secret1");
        // this device still holds the key of the older sign-in
        new UserDao(app).saveUser(thisDevice);
        long note = save("Mine", "<p>x</p>");

        BackupActivity screen = backUp();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The backup finds the account signed in elsewhere: a dialog explains the logout, and the
        // screen says so. The active user is removed, the session user becomes no-user, the note
        // is deleted and the notice is marked as shown.
        assertEquals("You have been logged out.\n\nReason: Same account has logged-in on another device", notice.getText().toString());
        assertEquals("You have been logged out of device", text(screen, R.id.txtBkpLastOnlineMsg));
        assertNull(new UserDao(app).getUserByFlag((byte) 1));
        assertEquals("no-user", AppSession.userId);
        assertEquals(0L, (long) new NotesDao(app).getNote(note).getId());
        assertTrue(new PreferenceDao(app).findPreference("chkIsLogoutInformed").getBoolean(false));
    }
}
