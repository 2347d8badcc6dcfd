/*
 * Checks local and online backup and restore end to end: WorkManager workers write backups into
 * encrypted files named after the day of the month, and restores read them back under new ids. The
 * tests sign a user in by storing an account and setting the session user. They derive the session
 * key to read or write backup files as that user, then drive the backup and restore screens,
 * polling with waitFor until background work ends. Restore outcomes come from RestoreWorker's
 * static status: the waits treat 1 as still running, and the asserts expect 0 on success and
 * negative values on refusal or failure.
 */
package app.dravavik.jotter.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.JotterTest;
import app.backup.AppSession;
import app.backup.CryptoHelper;
import app.backup.StoragePaths;
import app.dravavik.background.worker.BackupWorker;
import app.dravavik.background.worker.RestoreWorker;
import app.dravavik.backup.NotesBackupClass;
import app.dravavik.jotter.NotesMainActivity;
import app.dravavik.jotter.R;
import app.dravavik.support.BackupManager;
import app.entity.PreferenceEntry;
import app.storage.NotesDao;
import app.storage.PreferenceDao;
import app.storage.UserDao;
import app.undo.EncryptedObjectStore;
import model.AccountInfo;
import model.FolderRecord;

public class BackupRestoreTest extends JotterTest {

    /**
     * Captured once when the class loads; backup file names and the stored backup day are compared
     * with it, for example jotter15.bkp3 on the 15th.
     */
    private static final int DAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /**
     * Builds the account with an active profile but does not store it; signIn stores it.
     */
    private static AccountInfo account(String email) {
        AccountInfo account = new AccountInfo();
        account.setEmailId(email);
        account.setName("Ann");
        account.setCreatedDate("2024-01-02 03:04:05.0");
        account.setActiveProfile((byte) 1);
        return account;
    }

    private AccountInfo signIn(String email) {
        AccountInfo account = account(email);
        new UserDao(app).saveUser(account);
        AppSession.userId = email;
        return account;
    }

    /**
     * Derives the key from the given account, so a file written with Bob's account key is one that
     * Ann's restore refuses.
     */
    private static String key(AccountInfo account) {
        return new CryptoHelper(new BackupManager()).sessionKey(account);
    }

    /**
     * Adapts a safe value in fourth position and an int folder flag to the inherited save, passing
     * an empty string in its third position; a flag of 1 saves a folder.
     */
    private long save(String title, String text, String safe, long folderId, int isFolder) {
        return save(title, text, "", safe, folderId, isFolder == 1);
    }

    /**
     * Blocks on the work's future and wraps any checked exception in an AssertionError, so it can
     * sit inside a waitFor lambda.
     */
    private static WorkInfo.State state(WorkManager workManager, OneTimeWorkRequest request) {
        try {
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The intent's action is the class name, and setup runs the screen through create, start and
     * resume.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(screen.getName())).setup().get();
    }

    @Test
    public void backupScreenWritesTheUsersEncryptedFileThenBacksUpAgain() throws Exception {
        AccountInfo ann = signIn("ann@example.com");
        save("Plain", "<p>kept</p>", "", 0, 0);
        save("Locked", "<p>secret</p>", "hash", 0, 0);
        BackupActivity screen = open(BackupActivity.class);
        assertEquals("No backup taken", text(screen, R.id.txtBkpLastLocalDate));

        screen.findViewById(R.id.switchBkpIncludeLocked).performClick();
        // The default read is true, so reading false can only come from the stored value after the
        // switch was turned off.
        assertFalse(new PreferenceDao(app).findPreference("chkIsIncludeLocked").getBoolean(true));
        screen.findViewById(R.id.btnBkpRun).performClick();
        // The run enqueues exactly one job tagged with the worker's class name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(BackupWorker.class.getName()).get().size());
        waitFor(() -> text(screen, R.id.txBkpErrMsg).equals("Backup process completed"));

        File file = new File(StoragePaths.getInstance().backupsDir, "jotter" + DAY + ".bkp3");
        NotesBackupClass backup = (NotesBackupClass) EncryptedObjectStore.loadObject(key(ann), file.getPath());
        // Only rows with a jotter entry are notes; their file names show that the note saved with
        // a safe value was left out.
        List<String> titles = backup.getJsonArrays().stream().filter(row -> row.containsKey("jotter"))
                .map(row -> row.get("jotter").get("file_name")).collect(Collectors.toList());
        assertEquals(Collections.singletonList("Plain"), titles);
        PreferenceDao preferences = new PreferenceDao(app);
        String date = preferences.findPreference("edtLastLocalBkpDate").getString("No backup taken");
        assertFalse(date.equals("No backup taken"));
        assertEquals(date, text(screen, R.id.txtBkpLastLocalDate));
        assertEquals(DAY, preferences.findPreference("edtLastBkpDay").getInt(0));

        // With today's file deleted, a second run first reports that it is running in the
        // background, then writes the file again.
        assertTrue(file.delete());
        screen.findViewById(R.id.btnBkpRun).performClick();
        assertEquals("Backup is running in background. You can check status later", text(screen, R.id.txBkpErrMsg));
        waitFor(() -> text(screen, R.id.txBkpErrMsg).equals("Backup process completed"));
        assertTrue(file.exists());
    }

    @Test
    public void onlineBackupSwitchNeedsASignedInUser() {
        BackupActivity screen = open(BackupActivity.class);
        Switch online = screen.findViewById(R.id.switchBkpAllowOnline);
        PreferenceDao preferences = new PreferenceDao(app);

        online.performClick();
        online.performClick();
        // Two clicks while signed out leave the switch unchecked, show the login message and store
        // false.
        assertFalse(online.isChecked());
        assertEquals("Please login for Online Backup", text(screen, R.id.txBkpErrMsg));
        assertFalse(preferences.findPreference("chkIsOnlineBkpAllow").getBoolean(true));

        signIn("ann@example.com");
        // Once a user is stored and in session, one click stores true.
        online.performClick();
        assertTrue(preferences.findPreference("chkIsOnlineBkpAllow").getBoolean(false));
    }

    @Test
    public void dailyBackupIsScheduledAndAOneOffRunRecordsTheDay() throws Exception {
        new BackupManager().scheduleBackup(app);
        WorkManager workManager = WorkManager.getInstance(app);
        List<WorkInfo> daily = workManager.getWorkInfosByTag("BkpWorker").get();
        assertEquals(1, daily.size());
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());
        // The work spec is read through supplyAsync, so the database query runs on a pool thread
        // rather than the test thread.
        WorkSpec spec = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(daily.get(0).getId().toString())).get();
        assertEquals(TimeUnit.HOURS.toMillis(24), spec.intervalDuration);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 1);
        int tomorrow = due.get(Calendar.DAY_OF_MONTH);
        // The first run must land tomorrow at hour 6: at 22:00 the initial delay would be 8 hours,
        // and at 03:00 it would be 27 hours, because 06:00 today fails the day check.
        due.setTimeInMillis(System.currentTimeMillis() + spec.initialDelay);
        assertEquals(tomorrow, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, due.get(Calendar.HOUR_OF_DAY));

        // A start on another day enqueues one backup, which records today.
        PreferenceDao preferences = new PreferenceDao(app);
        // Storing tomorrow's day first lets the later assert show that the run wrote today's day
        // over it.
        preferences.savePreference(new PreferenceEntry("edtLastBkpDay", tomorrow));
        OneTimeWorkRequest run = new OneTimeWorkRequest.Builder(BackupWorker.class).addTag("RestoreWorker").build();
        workManager.enqueue(run);
        waitFor(() -> state(workManager, run).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(workManager, run));
        assertEquals(DAY, preferences.findPreference("edtLastBkpDay").getInt(0));
        // The newest backup path is today's file in the backups directory.
        assertEquals(StoragePaths.getInstance().backupsDir + "/jotter" + DAY + ".bkp3", new BackupManager().findLatestBackupPath());
    }

    @Test
    public void restoresTheNewestLocalBackupUnderNewIds() throws Exception {
        AccountInfo ann = signIn("ann@example.com");
        StoragePaths paths = StoragePaths.getInstance();
        NotesDao notes = new NotesDao(app);
        PreferenceDao preferences = new PreferenceDao(app);
        // An older backup that cannot be restored; choosing it would fail the restore.
        EncryptedObjectStore.saveObject(new NotesBackupClass(), key(ann), paths.backupsDir, "jotter40.bkp3");
        // Day 40 is never a day of the month, so this file cannot clash with today's, and a
        // modified time of 0 makes it the oldest.
        assertTrue(new File(paths.backupsDir, "jotter40.bkp3").setLastModified(0));
        long folder = save("Trip", "", "", 0, 1);
        // The images point at two old directories; after the restore both must read tigDir
        // instead.
        String images = "<img src=\"file:///old/a/_Ig1.png\"><p>mid</p><img src=\"file:///old/b/_Ig2.png\">";
        save("Plan", images, "", folder, 0);
        // The sort order is saved before the backup and changed after it, so reading 1;A;Title
        // later shows that the restore brought preferences back.
        preferences.savePreference(new PreferenceEntry("edtSortPreferKey", "1;A;Title"));
        assertTrue(new BackupManager().readBackup(app));
        preferences.savePreference(new PreferenceEntry("edtSortPreferKey", "1;D;Priority"));
        // Rows with ids above this maximum are the ones the restore adds.
        long lastId = notes.getMaxId();

        // Storage permissions are granted before restoreDB starts the restore screen for a result,
        // which is delivered back later.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        NotesMainActivity main = Robolectric.buildActivity(NotesMainActivity.class).setup().get();
        main.restoreDB(null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        RestoreActivity screen = open(RestoreActivity.class);
        // The local backup path is found in the background, so the radio button is clicked only
        // after the field is set.
        waitFor(() -> readField(screen, "localBackupPath") != null);
        screen.findViewById(R.id.radioRestore1L).performClick();
        // The newest file, today's, is offered, not jotter40.
        assertEquals(paths.backupsDir + "/jotter" + DAY + ".bkp3", text(screen, R.id.txtLocalFilePath));
        screen.findViewById(R.id.btnRestoreNext).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, RestoreWorker.restoreStatus);
        // the main list asked for the restore and shows the restored folder beside the old one
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Delivering the captured request's result to the main screen shows both the old Trip and
        // the restored one in its list.
        assertEquals(2, main.getController().getAdapter().getItems().stream().filter(n -> n.getFileName().equals("Trip")).count());

        // Among the new rows exactly one sits at the root, the restored Trip, and it holds the one
        // restored note.
        List<FolderRecord> root = notes.listNotes(app, (byte) 0, 0).stream()
                .filter(note -> note.getId() > lastId).collect(Collectors.toList());
        assertEquals(1, root.size());
        assertEquals("Trip", root.get(0).getFileName());
        List<FolderRecord> children = notes.listNotes(app, (byte) 0, root.get(0).getId());
        assertEquals(1, children.size());
        // Both image directories are rewritten to tigDir, and the rest of the HTML is kept as it
        // was.
        assertEquals(images.replace("/old/a", paths.tigDir).replace("/old/b", paths.tigDir),
                notes.getNote(children.get(0).getId()).getNote());
        assertEquals("1;A;Title", preferences.findPreference("edtSortPreferKey").getString(null));
        // The restore notification, id 101, ends with the completed title and progress 100.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101);
        assertEquals("Restored Completed", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void onlineRestoreWithoutAConnectionSaysSo() throws Exception {
        signIn("ann@example.com");
        RestoreActivity screen = open(RestoreActivity.class);
        screen.findViewById(R.id.radioRestore1O).performClick();
        screen.findViewById(R.id.btnRestoreNext).performClick();
        // nothing listens at the service address the tests set
        waitFor(() -> screen.findViewById(R.id.btnRestoreNext).getVisibility() == View.VISIBLE);
        // Next reappears when the attempt ends, and the message reports the timeout.
        assertEquals("Connection Timeout while getting online backup file.", text(screen, R.id.txtRestoreMsg));
    }

    @Test
    public void restoreKeepsEachNoteInItsFolderWhenNewIdsMeetOldOnes() throws Exception {
        signIn("ann@example.com");
        NotesDao notes = new NotesDao(app);
        long trip = save("Trip", "", "", 0, 1);
        save("Work", "", "", 0, 1);
        save("Plan", "<p>x</p>", "", trip, 0);
        BackupManager manager = new BackupManager();
        // The backup holds Trip with Plan inside and Work empty.
        assertTrue(manager.readBackup(app));
        // as on a new device that holds two notes: Trip comes back under Work's old id
        notes.deleteNotes(null, 0);
        save("Welcome", "", "", 0, 0);
        save("Mine", "", "", 0, 0);
        // restore only starts the job; waiting until the status leaves 1 lets the folder checks
        // see the finished result.
        assertTrue(manager.restore(app, manager.findLatestBackupPath()));
        waitFor(() -> RestoreWorker.restoreStatus != 1);
        assertEquals(0, RestoreWorker.restoreStatus);
        // Every root row is checked: Trip must hold just Plan and every other row nothing, so no
        // note is filed under a parent id that now belongs to another row.
        for (FolderRecord folder : notes.listNotes(app, (byte) 0, 0)) {
            List<String> inside = notes.listNotes(app, (byte) 0, folder.getId()).stream()
                    .map(FolderRecord::getFileName).collect(Collectors.toList());
            assertEquals(folder.getFileName(), folder.getFileName().equals("Trip") ? Collections.singletonList("Plan")
                    : Collections.emptyList(), inside);
        }
    }

    /** Restores the named file through the file picker; gives the status and the screen's message. */
    private String restorePicked(String name) throws Exception {
        RestoreActivity screen = open(RestoreActivity.class);
        // A local restore from a self-picked file starts the file picker for a result.
        screen.findViewById(R.id.radioRestore1L).performClick();
        screen.findViewById(R.id.radioRestore2Self).performClick();
        screen.findViewById(R.id.btnRestoreNext).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is built from the request intent, and its file list is the first child of the
        // content view.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            // Clicking the matching name finishes the picker with an OK result that carries the
            // chosen file.
            if (files.getItemAtPosition(i).equals(name)) files.performItemClick(null, i, i);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        View next = screen.findViewById(R.id.btnRestoreNext);
        waitFor(() -> next.getVisibility() == View.VISIBLE);
        // The status and message are read before Next closes the screen.
        String message = RestoreWorker.restoreStatus + " " + text(screen, R.id.txtRestoreMsg);
        next.performClick();
        assertTrue(screen.isFinishing());
        return message;
    }

    @Test
    public void pickedBackupOfAnotherUserOrCorruptIsRefused() throws Exception {
        AccountInfo ann = signIn("ann@example.com");
        String dir = StoragePaths.getInstance().backupsDir;
        // Bob's file is encrypted with Bob's key, while broken.bkp3, with Ann's key, holds one
        // note row with only a file name.
        EncryptedObjectStore.saveObject(new NotesBackupClass(), key(account("bob@example.com")), dir, "bob.bkp3");
        NotesBackupClass broken = new NotesBackupClass();
        Map<String, Map<String, String>> row = new HashMap<>();
        row.put("jotter", new HashMap<>(Collections.singletonMap("file_name", "No folder")));
        broken.setJsonArrays(Collections.singletonList(row));
        EncryptedObjectStore.saveObject(broken, key(ann), dir, "broken.bkp3");

        assertEquals("-1 You are not authorize to access provided backup file", restorePicked("bob.bkp3"));
        // After the refused attempt and the closed screen, the status reads 0 again.
        assertEquals(0, RestoreWorker.restoreStatus);
        // The broken file is opened with Ann's key but fails to restore, giving status -2.
        assertEquals("-2 Restore failed", restorePicked("broken.bkp3"));
    }

    @Test
    public void reopenedScreenShowsProgressAndClosesOnlyWhenRestoreEnds() throws Exception {
        signIn("ann@example.com");
        BackupManager manager = new BackupManager();
        assertTrue(manager.readBackup(app));
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds WorkManager's task executor until the latch opens, keeping the restore
        // unfinished while the screen is opened.
        WorkManagerImpl.getInstance(app).getWorkTaskExecutor().executeOnBackgroundThread(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(manager.restore(app, manager.findLatestBackupPath()));

        RestoreActivity screen = open(RestoreActivity.class);
        // A screen opened during a running restore shows progress and hides the source choices and
        // Next.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBarBkp).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.radioGrpRestore1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnRestoreNext).getVisibility());
        // Back is ignored while the restore runs.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        gate.countDown();
        // Releasing the latch lets the restore end, and the screen then closes by itself with OK.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static Object readField(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses, and
            // setAccessible opens the private field.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
