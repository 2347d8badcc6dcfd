/*
 * Writes, finds, chooses and restores encrypted note backups, and holds helpers for sorting notes,
 * formatting numbers and dates, and saving flags. readBackup takes the tables db.readAllTables
 * returns and hands them to saveBackup. saveBackup stores them through EncryptedObjectStore in the
 * backups directory under a day-of-month name, using the key from getBackupKey.
 * findLatestBackupPath and chooseLatestBackup pick which file to restore, and restoreTables only
 * queues a RestoreWorker with that path. scheduleBackup queues a daily BackupWorker, and sortNotes
 * orders folder records from a saved sort preference.
 */
package app.dravavik.support;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.backup.AppSession;
import app.backup.CryptoHelper;
import app.backup.StoragePaths;
import app.notes.NotesDatabase;
import app.storage.PreferenceDao;
import app.storage.UserDao;
import app.dravavik.background.worker.BackupWorker;
import app.dravavik.background.worker.RestoreWorker;
import app.dravavik.backup.NotesBackupClass;
import app.dravavik.jotter.R;

import sorting.CreatedAscComparator;
import sorting.CreatedDescComparator;
import sorting.FavoriteAscComparator;
import sorting.FavoriteDescComparator;
import sorting.FileComparator;
import sorting.PriorityAscComparator;
import sorting.PriorityDescComparator;
import sorting.UpdatedAscComparator;
import sorting.UpdatedDescComparator;

import model.AccountInfo;
import model.FolderRecord;
import app.entity.PreferenceEntry;

import settings.AppSettings;

import app.undo.EncryptedObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class BackupManager implements AppSettings {

    private AppSession settings = AppSession.getInstance();
    /**
     * Supplies the backupsDir and tempDir that the backup paths below are built from.
     */
    private StoragePaths paths = StoragePaths.getInstance();

    /**
     * Appends each non-null argument's string form in order and drops nulls, so concat("a", null,
     * 3) gives "a3".
     */
    public static String concat(Object... strings) {
        StringBuilder concatString = new StringBuilder();
        for (Object string : strings) {
            if (string != null) {
                concatString.append(string);
            }
        }
        return concatString.toString();
    }

    /**
     * Restores with the tablesToRestore entry left null; how that is read is up to RestoreWorker.
     */
    public boolean restore(Context context, final String restoreFileNameAndPath) {
        return restoreTables(context, restoreFileNameAndPath, null);
    }

    public boolean restoreTables(Context context, final String restoreFileNameAndPath,
            final String tableStringToRestore) {
        try {
            Data workerData = new Data.Builder()
                    .putString("filePathAndName", restoreFileNameAndPath)
                    .putString("tablesToRestore",
                            tableStringToRestore).build();
            // The static status is raised to 1 before enqueueing and set back to 0 only if
            // building or enqueueing the request throws.
            RestoreWorker.restoreStatus = 1;
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(RestoreWorker.class)
                    .addTag("RestoreWorker")
                    .setInputData(workerData).build());
            // True means only that the work was queued; the restore itself runs later under
            // WorkManager.
            return true;
        } catch (Exception ignored) {
            RestoreWorker.restoreStatus = 0;
            return false;
        }
    }

    public List<FolderRecord> sortNotes(PreferenceDao preferenceDao,
            List<FolderRecord> notesList, Context context) {
        String prefSort = preferenceDao.findPreference("edtSortPreferKey").getString((context.
                getString(R.string.ePreferSortSeq)));
        // Entries are comma-separated, each as flag;direction;field, for example
        // "1;A;Title,1;D;Priority". An enabled entry needs at least three parts to reach the field
        // check.
        String[] prefSortArray = prefSort.split(",");

        // A null list yields a new empty list rather than null.
        if (notesList == null) {
            return new ArrayList<>();
        }

        // Walks the entries last to first. Collections.sort is stable, so each later pass keeps
        // the earlier order among ties, and the first entry ends up as the primary key. With
        // "1;A;Title,1;D;Priority", notes are first sorted by priority descending, then by title
        // ascending, so priority only orders notes with equal titles.
        for (int i = prefSortArray.length - 1; i >= 0; i--) {
            Comparator<FolderRecord> comparator = null;
            String[] singlePrefSortArray = prefSortArray[i].split(";");
            // A leading "0" disables the entry. Any direction other than "A" (case-insensitive)
            // counts as descending.
            if (singlePrefSortArray[0].equals("0")) {
                continue;
            }
            if (singlePrefSortArray[2].equalsIgnoreCase("Title")) {
                if (singlePrefSortArray[1].equalsIgnoreCase("A")) {
                    comparator = (o1, o2) -> compareTitleAsc(o1, o2);
                } else {
                    comparator = (o1, o2) -> compareTitleDesc(o1, o2);
                }
            } else if (singlePrefSortArray[2].equalsIgnoreCase("Priority")) {
                if (singlePrefSortArray[1].equalsIgnoreCase("A")) {
                    comparator = new PriorityAscComparator();
                } else {
                    comparator = new PriorityDescComparator();
                }
            } else if (singlePrefSortArray[2].equalsIgnoreCase("Favorite")) {
                if (singlePrefSortArray[1].equalsIgnoreCase("A")) {
                    comparator = new FavoriteAscComparator();
                } else {
                    comparator = new FavoriteDescComparator();
                }
            } else if (singlePrefSortArray[2].equalsIgnoreCase("Created Date")) {
                if (singlePrefSortArray[1].equalsIgnoreCase("A")) {
                    comparator = new CreatedAscComparator();
                } else {
                    comparator = new CreatedDescComparator();
                }
            } else if (singlePrefSortArray[2].equalsIgnoreCase("Updated Date")) {
                if (singlePrefSortArray[1].equalsIgnoreCase("A")) {
                    comparator = new UpdatedAscComparator();
                } else {
                    comparator = new UpdatedDescComparator();
                }
            } else {
                // An unrecognised field name is skipped rather than sorted on.
                continue;
            }
            Collections.sort(notesList, comparator);
        }
        try {
            // This last stable pass puts notes with top above 0 ahead of the rest while keeping
            // the preference order inside each group.
            Collections.sort(notesList, (o1, o2) -> compareFavorites(o1, o2));
        } catch (Exception ignored) { }
        return notesList;
    }

    public boolean readBackup(Context context) {
        List<Map<String, Map<String, String>>> jsonArrayTables;
        // The database is closed by try-with-resources before saving. An exception from opening or
        // reading propagates instead of returning false.
        try ( NotesDatabase db = new NotesDatabase(context).open()) {
            jsonArrayTables = db.readAllTables(context);
        }
        return saveBackup(jsonArrayTables, context);
    }

    /**
     * Any exception from the key lookup or the write returns false. The file name depends only on
     * today's day of month.
     */
    public boolean saveBackup(List<Map<String, Map<String, String>>> jsonArrayTables, Context context) {
        NotesBackupClass notesBackupClass = new NotesBackupClass();
        notesBackupClass.setJsonArrays(jsonArrayTables);
        String backupFileName = backupFileName();
        try {
            EncryptedObjectStore.saveObject(
                    notesBackupClass,
                    getBackupKey(context),
                    paths.backupsDir,
                    backupFileName);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts names like jotter7.bkp3, the form backupFileName produces. The temp Jotter.bkp does
     * not match, since matches is case-sensitive and needs digits after .bkp.
     */
    private static boolean isBackupFile(File dir, String name) {
        return name.matches("jotter[0-9]+\\.bkp[0-9]+");
    }

    /**
     * Arguments are swapped so newer files sort first: if file2 was modified later, the result is
     * positive and file2 goes ahead.
     */
    private static int compareModified(File file1, File file2) {
        return Long.compare(file2.lastModified(), file1.lastModified());
    }

    // Prefers the backup with the higher database version, then the newer one.
    public String chooseLatestBackup(String backupPath, Context context) {
        String tempPath = paths.tempDir
            + "/Jotter.bkp";
        // Without an explicit path, the newest file in the backups directory is used, and that
        // lookup may also give null.
        String latestPath = backupPath != null ? backupPath : findLatestBackupPath();
        File tempFile = new File(tempPath);

        // Without a temp file the result is latestPath, which may be null. An unreadable temp
        // file defers to the regular backup. If only the regular one fails to load, the temp file
        // is chosen, since it has already loaded.
        if (!tempFile.exists()) {
            return latestPath;
        } else if (latestPath == null) {
            return tempPath;
        }
        NotesBackupClass tempBackup;
        try {
            tempBackup = (NotesBackupClass) EncryptedObjectStore.loadObject(getBackupKey(context), tempPath);
        } catch (Exception ignored) {
            return latestPath;
        }
        NotesBackupClass latestBackup;
        try {
            latestBackup = (NotesBackupClass) EncryptedObjectStore.loadObject(getBackupKey(context), latestPath);
        } catch (Exception ignored) {
            return tempPath;
        }

        // Equal database versions: the newer createdTime wins. Different versions: the higher one
        // wins. Either tie goes to latestPath.
        if (tempBackup.dbVersion == latestBackup.dbVersion) {
            return tempBackup.createdTime <= latestBackup.createdTime ? latestPath : tempPath;
        }
        return                tempBackup.dbVersion <= latestBackup.dbVersion ? latestPath : tempPath;
    }

    /**
     * copyStream closes the new input stream once it is done, whether the copy succeeds or fails.
     */
    public void copyFile(File src, File dest) throws IOException {
        copyStream(new FileInputStream(src), dest);
    }

    // Reads until the end of the stream, as one read may bring less than all; a failure reaches
    // the caller, and both streams are closed either way.
    public void copyStream(InputStream is, File dest) throws IOException {
        try (InputStream in = is; OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }

    /**
     * Cancels any earlier BkpWorker job and queues a 24-hour periodic BackupWorker whose first run
     * is due at 06:15 on the next calendar day.
     */
    public void scheduleBackup(Context context) {
        Calendar dueDate = Calendar.getInstance();
        // Adding a day before setting the clock always lands on tomorrow's date, even just after
        // midnight. At 01:00 the first run is 29 h 15 min away, a delay of 1755 minutes; at 22:00
        // it is 495 minutes. Seconds stay as they were, and the division truncates to whole
        // minutes.
        dueDate.setTimeInMillis(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        dueDate.set(Calendar.HOUR_OF_DAY, 6);
        dueDate.set(Calendar.MINUTE, 15);

        long delayInMinutes = (dueDate.getTimeInMillis() - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS;
        try {
            // A failed cancel is ignored so the new request is still queued. Removing the old tag
            // first keeps repeated calls from stacking periodic jobs.
            WorkManager.getInstance(context).cancelAllWorkByTag("BkpWorker");
        } catch (Exception ignored) { }

        WorkManager.getInstance(context).enqueue(new PeriodicWorkRequest.Builder(
                BackupWorker.class, 24L, TimeUnit.HOURS)
                .setInitialDelay(delayInMinutes, TimeUnit.MINUTES)
                .addTag("BkpWorker")
                .build());
    }

    /**
     * Returns null when the directory is missing, no file has a backup name, the newest entry is
     * not a regular file, or anything throws.
     */
    public String findLatestBackupPath() {
        String latestPath = null;
        try {
            File dirBackups = new File(paths.backupsDir);
            if (!dirBackups.exists() || !dirBackups.isDirectory()) {
                return null;
            }

            File[] backupFiles = dirBackups.listFiles((dir, name) -> isBackupFile(dir, name));
            if (backupFiles != null && backupFiles.length > 0) {
                // FileComparator sets a base order. The stable sort by modification time that
                // follows keeps that order only among files with equal times.
                Arrays.sort(backupFiles, new FileComparator());
                Arrays.sort(backupFiles, (file1, file2) -> compareModified(file1, file2));
                File latestBackup = backupFiles[0];
                if (latestBackup.isFile()) {
                    latestPath = paths.backupsDir
                            + "/" + latestBackup.getName();
                }
            }
        } catch (Exception ignored) { }
        return latestPath;
    }

    /**
     * Only the day of month varies, e.g. jotter7.bkp3 on the 7th, so there are at most 31 names
     * and a backup on the same day of a later month reuses the name.
     */
    public String backupFileName() {
        return "jotter" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ".bkp3";
    }

    @Override
    public String timestampNow() {
        // The fixed locale keeps the layout of this millisecond timestamp independent of the
        // device. formatDateTime below uses the device locale and stops at minutes.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS", Locale.FRANCE)
            .format(Calendar.getInstance().getTime());
    }

    public String formatDateTime() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            .format(Calendar.getInstance().getTime());
    }

    /**
     * Orders records with top above 0 before the rest and treats two records on the same side as
     * equal, so a stable sort keeps the order inside each group. For example, top 2 against 0
     * gives -1, and 2 against 5 gives 0.
     */
    private static int compareFavorites(FolderRecord o1, FolderRecord o2) {
        int comp;
        if ((o1.getTop() > 0) == (o2.getTop() > 0)) {
            comp = 0;
        } else if (o1.getTop() > 0) {
            comp = -1;
        } else {
            comp = 1;
        }
        return comp;
    }

    /**
     * Case-insensitive file-name order; the descending version swaps the arguments instead of
     * negating the result.
     */
    private static int compareTitleAsc(FolderRecord o1, FolderRecord o2) {
        return o1.getFileName().compareToIgnoreCase(o2.getFileName());
    }

    private static int compareTitleDesc(FolderRecord o1, FolderRecord o2) {
        return o2.getFileName().compareToIgnoreCase(o1.getFileName());
    }

    @Override
    public File writeFile(String filePathName, byte[] data) throws IOException {
        File backupFile = new File(filePathName);
        // The boolean from createNewFile is ignored. An existing file is truncated by the
        // FileOutputStream and overwritten, and the stream is closed even if the write fails.
        backupFile.createNewFile();
        try (FileOutputStream fileWriter = new FileOutputStream(backupFile)) {
            fileWriter.write(data);
        }
        return backupFile;
    }

    @Override
    public String formatTwoDigits(int number) {
        int twoDigitNum;
        // For non-negative input, only the last two digits are kept and a single digit is
        // zero-padded: 123 gives "23", 5 gives "05", 100 gives "00".
        if (number <= 99) {
            twoDigitNum = number;
        } else {
            twoDigitNum = number % 100;
        }
        return twoDigitNum > 9 ? twoDigitNum + "" : "0" + twoDigitNum;
    }

    @Override
    public String formatThreeDigits(int number) {
        // Same idea with three digits: 1234 gives "234", 45 gives "045", 7 gives "007".
        int threeDigitNum;
        if (number <= 999) {
            threeDigitNum = number;
        } else {
            threeDigitNum = number % 1000;
        }
        return threeDigitNum <= 9 ? "00" + threeDigitNum
                : threeDigitNum > 99 ? threeDigitNum + "" : "0" + threeDigitNum;
    }

    @Override
    public void saveFlag(String flagName, boolean flag, Context context) {
        // Each call builds a new PreferenceDao and stores the flag under flagName.
        new PreferenceDao(context).savePreference(new PreferenceEntry(flagName, flag));
    }

    /**
     * Derives the key from the user found by flag 1 through a CryptoHelper given this manager.
     * saveBackup and chooseLatestBackup both call it, so writing and reading use the same
     * derivation.
     */
    public String getBackupKey(Context context) {
        UserDao userDao = new UserDao(context);
        AccountInfo userInfo = userDao.getUserByFlag((byte) 1);
        return new CryptoHelper(this).sessionKey(userInfo);
    }

    /** The service's address; the system property jotter.serviceUrl points the app at another one. */
    @Override
    public String getWebsiteUrl() {
        return System.getProperty("jotter.serviceUrl", "https://notesapp.example/");
    }

}
