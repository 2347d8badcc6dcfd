/*
 * Sets up the app on start: once, it copies the old default SharedPreferences into PreferenceDao
 * and moves the old external "Jotter" directory into StoragePaths.rootDir, then purges old trash.
 * Each migration is guarded by a stored preference flag, so it runs on the first start only.
 * migrateExternalData also initializes StoragePaths on every start before checking its flag. The
 * app supplies WorkManager with a default configuration.
 */
package app.dravavik.jotter;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.entity.PreferenceEntry;

import app.storage.NotesDao;
import app.storage.PreferenceDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.backup.StoragePaths;

public class NotesApplication extends Application implements Configuration.Provider {

    PreferenceDao settings;

    public NotesApplication() {
        super();
        settings = new PreferenceDao(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        migratePreferences();
        migrateExternalData();
        new NotesDao(this).purgeOldTrash(this);
    }

    // moves the old "<external files dir>/Jotter" directory to the current root directory once
    @Deprecated
    private void migrateExternalData() {

        try {
            // Runs before the flag check, so StoragePaths is set up on every start, not only when
            // migrating.
            StoragePaths.initialize(NotesApplication.this);

            File rootDirFile = new File(StoragePaths.rootDir);
            String isExternalMigrationCompleted = "chkIsMigrationDone1";

            // The flag defaults to false, so the migration runs whenever the key has never been
            // saved.
            if (settings.findPreference(isExternalMigrationCompleted).getBoolean(false))
                return;

            try {
                File oldPath = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/Jotter");
                copyDirectory(oldPath, rootDirFile);
                deleteRecursively(oldPath);
                cleanupOldData();

            } catch (Exception e) {
                // On failure the root directory is still created, and the flag below is saved
                // anyway, so a failed move is not tried again.
                e.printStackTrace();
                rootDirFile.mkdir();
            }

            // marking Migration as completed
            settings.savePreference(new PreferenceEntry(isExternalMigrationCompleted, true));

        } catch (Exception e) {
        }
    }

    /** WorkManager starts on its first use with this configuration; the manifest adds no initializer for it. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void migratePreferences() {
        // Defaults to true, so the copy runs until the false flag is saved; each value is stored
        // as its toString, for example Boolean true becomes "true".
        if (settings.findPreference("isPreferenceNotMigrated").getBoolean(true)) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.getAll().forEach( ( key, value ) -> saveMigratedPreference(key, value) );

            // marking current migration has completed
            settings.savePreference(new PreferenceEntry("isPreferenceNotMigrated", false));
        }
    }

    private void saveMigratedPreference(String key, Object value) {
        settings.savePreference(new PreferenceEntry(key, value.toString()));
    }

    /**
     * Recursively mirrors a directory tree into targetLocation, creating missing directories and
     * copying files in 1 KB chunks.
     */
    private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();

            if (children != null && children.length > 0) {
                for (String child : children) {
                    copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
                }
            }
        } else {
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it, so the target ends up as an exact copy.
            targetLocation.createNewFile();
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // A directory is emptied first, because File.delete does not remove a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        }
        fileOrDirectory.delete();
    }

    @Deprecated
    private void cleanupOldData() {
        NotesDao notesDao = new NotesDao(getBaseContext());
        notesDao.rewriteAllFilePaths();
    }

}
