/*
 * Base for Robolectric tests. startApp points the service address property at a local address,
 * installs a backup manager, records the running threads and routes uncaught exceptions into a
 * list. endProcess then waits for threads the test started, closes and drops the database helper,
 * deletes external storage and puts every listed static back to its starting value, and only then
 * reports the first crash. save, waitFor and setStatic are helpers for subclasses.
 */
package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.AppSession;
import app.backup.StoragePaths;
import app.dravavik.jotter.NotesApplication;
import app.dravavik.support.BackupManager;
import app.storage.NotesDao;
import base.BaseActivity;
import model.FolderRecord;

/**
 * Runs a test in the app as Android starts it (NotesApplication from the manifest). The app keeps
 * process-wide state in statics; a real process starts with none, so each test ends by dropping it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JotterTest {

    protected Application app;
    private Set<Thread> threadsBefore;
    /**
     * Thread-safe list: the handler adds to it from whichever thread crashed, while the test
     * thread reads it afterwards.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The service is not reached from tests unless a test starts its stand-in: nothing listens here.
        System.setProperty("jotter.serviceUrl", "http://127.0.0.1:1/");
        BaseActivity.backupManager = new BackupManager();
        // Snapshot taken before the test, so endProcess can tell which threads the test started.
        threadsBefore = Thread.getAllStackTraces().keySet();
        // On a device an exception no thread catches ends the app; here it fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void endProcess() throws Exception {
        // the screens' own threads (new Thread(...), e.g. the editor's image clean-up) end before their state goes
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new plain Thread objects with default "Thread-N" names are joined; pool threads
            // and Thread subclasses are left alone.
            if (!threadsBefore.contains(thread) && thread.getClass() == Thread.class && thread.getName().startsWith("Thread-")) {
                // Waits at most two seconds per thread, then moves on without failing.
                thread.join(2000);
            }
        }
        // Clears the static first and closes the helper it returns, so the next test opens its own
        // database.
        SQLiteOpenHelper helper = (SQLiteOpenHelper) setStatic("app.storage.BaseNotesDao", "helper", null);
        if (helper != null) {
            helper.close();
        }
        // Robolectric keeps external storage between tests; a new device starts with none.
        if (!StoragePaths.rootDir.isEmpty()) {
            // Deletion runs before rootDir is cleared below, since it needs the path.
            NotesApplication.deleteRecursively(new java.io.File(StoragePaths.rootDir));
        }
        setStatic("app.backup.StoragePaths", "instance", null);
        StoragePaths.rootDir = "";
        // Puts the session back to the values a fresh process has.
        AppSession.userId = "no-user";
        AppSession.unsaved = false;
        // Field.set unboxes the value, so it must match the field's primitive type: a Byte for a
        // byte field, 0L for a long field; an Integer here would throw.
        setStatic("app.dravavik.support.ThemeManager", "themeId", (byte) 0);
        setStatic("app.dravavik.support.ThemeManager", "editorThemeId", (byte) 0);
        setStatic("app.dravavik.background.worker.BackupWorker", "isBackupRunning", false);
        setStatic("app.dravavik.background.worker.BackupWorker", "backupRequested", false);
        setStatic("app.dravavik.background.worker.RestoreWorker", "restoreStatus", (byte) 0);
        // the main list's statics: its screen, lists and shared adapter
        for (String flag : new String[]{"isCopyMode", "preFolderCheckEnabled", "isMenuShown", "isSearching", "isSelectionMode"}) {
            setStatic("app.dravavik.jotter.NotesMainActivity", flag, false);
        }
        setStatic("app.dravavik.jotter.NotesMainActivity", "currentMode", (byte) 0);
        setStatic("folderlist.MainJotterList", "FOLDER_PATH", null);
        setStatic("folderlist.MainJotterList", "FOLDER_ID", 0L);
        setStatic("folderlist.JotterListController", "passwordPending", false);
        setStatic("adapter.CheckableTextAdapter", "instance", null);
        setStatic("adapter.CheckableTextAdapter", "checkBoxVisibility", android.view.View.GONE);
        setStatic("app.dravavik.jotter.settings.SortNotesActivity", "selectedPosition", -1);
        // WorkManager starts again from the next test's app.
        setStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        setStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic("app.dravavik.views.NotesToolbarView", "passwordPromptEnabled", false);
        setStatic("app.dravavik.views.NotesToolbarView", "passwordPending", false);
        setStatic("app.dravavik.views.NotesToolbarView", "searchMatchStart", 0);
        setStatic("app.dravavik.views.NotesToolbarView", "searchMatchEnd", 0);
        setStatic("app.dravavik.jotter.NotesEditor", "toolbarVisible", false);
        setStatic("html.HtmlParser", "context", null);
        // the service client's queue and address
        setStatic("app.backup.RequestDispatcher", "instance", null);
        System.clearProperty("jotter.serviceUrl");
        // FileProvider keeps each authority's roots, this test's folders
        setStatic("androidx.core.content.FileProvider", "sCache", new java.util.HashMap<>());
        // The handler is removed before any throw, so a failure here never carries it into the
        // next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (!crashes.isEmpty()) {
            // Only the first crash is attached as the cause; later ones stay in the list.
            throw new AssertionError("a thread crashed", crashes.get(0));
        }
    }

    /** Saves a note, or a folder, through the app's NotesDao; gives its id. */
    protected long save(String title, String note, String tags, String safe, long folderId, boolean isFolder) {
        FolderRecord record = new FolderRecord();
        record.setFileName(title);
        record.setNote(note);
        record.setTags(tags);
        record.setSafe(safe);
        record.setFolderId(folderId);
        // isFolder is stored as a byte flag, 1 or 0.
        record.setIsFolder((byte) (isFolder ? 1 : 0));
        return new NotesDao(app).saveNote(record);
    }

    /** Lets other threads run and the main looper deliver their results until done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds with a 10 ms sleep each, about 15 seconds plus idle time, before the
        // test fails.
        for (int i = 0; i < 1500; i++) {
            // Runs the main looper's queued messages first, so results posted from worker threads
            // are visible to the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Sets a static field and returns its old value. */
    protected static Object setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        // Allows reading and writing private fields.
        f.setAccessible(true);
        // Reading the old value before writing lets callers clean it up, as endProcess does with
        // the database helper.
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }
}
