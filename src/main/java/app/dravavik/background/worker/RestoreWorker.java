/*
 * Restores notes from an encrypted backup file named in the work input, optionally limited to a
 * comma-separated list of tables. doWork loads the backup with the key from BackupManager, builds
 * the progress notification, then calls restoreBackupData, which dispatches on the backup's schema
 * version to restoreTables. restoreTables writes every row except jotter rows at once, and
 * collects the jotter rows. It then inserts them by walking the folder tree from the two root ids,
 * giving each restored folder's children the folder's new id. The static restoreStatus reports the
 * outcome to other code in the process.
 */
package app.dravavik.background.worker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.dravavik.backup.NotesBackupClass;
import app.dravavik.jotter.R;

import app.storage.NotesDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.backup.AppSession;
import app.backup.StoragePaths;

import app.undo.EncryptedObjectStore;

import androidx.core.app.NotificationCompat;

import app.dravavik.support.BackupManager;

public class RestoreWorker extends Worker {

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set to -1 when the backup cannot be loaded, -2 when restoreTables throws, and 0 after a full
     * restore; nothing clears it at the start of a run, so a value from an earlier run stays until
     * the next outcome.
     */
    public static byte restoreStatus;

    public RestoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @NonNull
    @Override
    public Result doWork() {

        Data inputData = this.getInputData();
        String filePathAndName = inputData.getString("filePathAndName");
        String tablesToRestore = inputData.getString("tablesToRestore");

        NotesBackupClass notesBackupClass;

        try {
            // Any exception here, such as a missing file, a wrong key or an object of another
            // class, ends the work as a failure before any notification is built.
            notesBackupClass = (NotesBackupClass) EncryptedObjectStore.loadObject(new BackupManager()
                    .getBackupKey(getApplicationContext()), filePathAndName);
        } catch (Exception e) {
            restoreStatus = -1;
            return Result.failure();
        }

        // A stream written without the dbVersion field deserializes it as 0, because field
        // initializers do not run on deserialization; such backups are handled as version 1.
        int exportedDbVersion = notesBackupClass.dbVersion;

        if (exportedDbVersion == 0)
            exportedDbVersion = 1;

        // creating notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();

        // restoreTables uses this builder for every progress update, so it must exist before
        // restoreBackupData runs; on Android O and later the channel is created first.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "JTR_RESTORE")
                .setContentTitle("Restoring Jotter")
                .setSmallIcon(R.mipmap.ic_logo_mynotes_round)
                .setColor(Color.WHITE);

        restoreBackupData(notesBackupClass.getJsonArrays(), exportedDbVersion,tablesToRestore);

        return Result.success();
    }

    private void createChannel() {

        NotificationChannel channel = new NotificationChannel("JTR_RESTORE", "Jotter", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

    }

    /**
     * Versions 1 to 3 share one restore path. Any other version matches no case, so nothing is
     * restored, no notification is posted, restoreStatus keeps its earlier value and doWork still
     * reports success.
     */
    public void restoreBackupData(List<Map<String, Map<String, String>>> tableList, int exportedDbVersion,String tablesToRestore) {

        switch (exportedDbVersion) {
            case 1:
            case 2:
            case 3:
                restoreTables(tableList, tablesToRestore);
                break;
        }

    }

    private void restoreTables(List<Map<String, Map<String, String>>> tableList, String tablesToRestore) {

        try {

            NotesDao notesDao = new NotesDao(getApplicationContext());

            List<ContentValues> jotterValues = new ArrayList<>();

            AppSession appSession = AppSession.getInstance();

            notesDao.getMaxId();

            // The trailing comma lets the test below match whole names: "jotter,preference"
            // becomes "jotter,preference,", so table "Preference" gives "preference," and is
            // restored, while "label" is skipped. A null or empty list restores every table.
            if (tablesToRestore != null && !tablesToRestore.isEmpty())
                tablesToRestore = tablesToRestore + ",";

            final int listSize = tableList.size();

            Map<String, Map<String, String>> tableEntry;

            Map<String, String> columnEntries;

            String[] tablesList;

            for (int i = 0; i < listSize; i++) {

                // Progress counts backup entries, not rows, for example 3 of 10; notification id
                // 101 is reused so each update replaces the last.
                notificationBuilder.setProgress(listSize, i, false);
                notificationManager.notify(101, notificationBuilder.build());

                tableEntry = tableList.get(i);
                // Each list element maps a table name to one row, given as a column-to-value map
                // of strings.
                tablesList = tableEntry.keySet().toArray(new String[0]);

                for (String table : tablesList) {

                    if (tablesToRestore != null && !tablesToRestore.isEmpty()
                            && !tablesToRestore.contains(table.toLowerCase() + ","))
                        continue;

                    columnEntries = tableEntry.get(table);
                    String[] columnsList = columnEntries.keySet().toArray(new String[0]);
                    ContentValues values = new ContentValues();

                    for (String column : columnsList) {
                        values.put(column, columnEntries.get(column));
                    }

                    // Jotter rows are held back because their folder_id values point at old ids;
                    // they can only be written once each parent folder has its new id.
                    if (table.equals("jotter")) {
                        jotterValues.add(values);
                        continue;
                    }

                    // A preference row first updates the row with the same pre_key, and it is
                    // inserted only when no row was updated, so a restored key does not end up in
                    // two rows.
                    if (table.equals("preference") && notesDao.updateRows(
                            table, values, "pre_key = ? ", values.getAsString("pre_key")) != 0) {
                        continue;
                    }

                    notesDao.insert(table, values);

                }
            }

            // Rows with folder_id 0 or -1 are treated as top level and keep that value; a note is
            // reached only through these roots or a restored folder, so rows whose folder_id leads
            // to neither are not inserted.
            restoreChildren(jotterValues, notesDao,0, 0);
            restoreChildren(jotterValues, notesDao,-1, -1);

            notesDao.claimNotesForUser();

            notificationBuilder.setProgress(100, 100, false)
                    .setContentTitle("Restored Completed");

            restoreStatus = 0;

        } catch (Exception e) {
            restoreStatus = -2;
            notificationBuilder.setContentTitle("Restore Failed");
        } finally {
            // Runs on both success and failure, posting the final title in place of the progress
            // notification; auto-cancel removes it when tapped.
            notificationManager.notify(101, notificationBuilder
                    .setAutoCancel(true)
                    .build());
        }

    }

    /**
     * Scans the whole jotter list for rows under folderId and inserts each one under newFolderId.
     * For example, a folder with old id 5 inserted as id 42 causes a later call that moves rows
     * with folder_id 5 under 42.
     */
    private void restoreChildren(List<ContentValues> jotterValues, NotesDao notesDao
            ,long folderId, long newFolderId) {

        StoragePaths storagePaths = StoragePaths.getInstance();

        jotterValues.stream()
                .filter( values -> isInFolder(folderId, values) )
                .forEach( values -> restoreNote(storagePaths, newFolderId, notesDao, jotterValues, values) );


    }

    private static boolean isInFolder(long folderId, ContentValues values) {
        // getAsLong parses the stored string, and the boxed Long is compared by value with the
        // autoboxed folderId.
        return values.getAsLong("folder_id").equals( folderId );
    }

    private void restoreNote(StoragePaths storagePaths,
                             long newFolderId, NotesDao notesDao,
                             List<ContentValues> jotterValues, ContentValues values) {

        // A copy is restored, so the backed-up row keeps its old folder_id: a new id given here
        // may equal the old id of a folder still to come.
        values = new ContentValues(values);
        String noteContent = values.getAsString("note");

        values.put("note", noteContent.replaceAll(
                "file://"+".+?"+ storagePaths.suffix,
                "file://"+ storagePaths.tigDir +"/"+
                        storagePaths.suffix));

        values.put("folder_id", newFolderId);
        // The row's own backed-up id is kept to find its children, then removed so the database
        // assigns a fresh id, which insert returns.
        long oldFolderId = values.getAsLong("id");

        values.remove("id");
        long id = notesDao.insert("jotter",values);

        if(values.getAsByte("is_folder") == 1)
            restoreChildren(jotterValues, notesDao,oldFolderId, id);

    }
}
