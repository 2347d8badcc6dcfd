/*
 * Keeps one shared set of backup storage paths, all derived from the static rootDir. initialize
 * sets rootDir from the app's external files directory and then creates the instance. getInstance
 * returns the instance, or creates it from whatever rootDir holds at that moment. The paths are
 * final and computed in the constructor, so whichever of these calls comes first fixes them for
 * the process.
 */
package app.backup;

import android.content.Context;

/**
 * Holds the disk paths and file-name conventions used for local storage.
 *
 * <p>All paths are anchored at a single root directory that is set via
 * {@link #initialize(Context)}.</p>
 *
 * <p>Directory layout rooted at {@link #rootDir}:
 * <pre>
 *   backups/
 *     data/
 *       tIg/     ← downloaded online backup files
 *         bk/
 *         del/
 *   temp/        ← downloaded backup saved under {@link #backupFileName}
 * </pre>
 */
public class StoragePaths {

    /**
     * volatile, so an instance created on one thread is seen by others.
     */
    private static volatile StoragePaths instance;

    // === Root ===

    /**
     * Path of the application's external files directory "Jotter", with
     * "/data/" replaced by "/media/". Set by {@link #initialize(Context)}.
     */
    public static String rootDir = "";

    // === Concrete paths ===

    /** Root of the backup storage tree. */
    public final String backupsDir;

    /** Data subdirectory within the backup tree. */
    public final String dataDir;

    /** Directory that receives online backup files saved under their own name. */
    public final String tigDir;

    public final String bkDir;

    public final String delDir;

    /** Temporary working directory. */
    public final String tempDir;

    // === File conventions ===

    /**
     * Filename used when saving a downloaded backup in {@link #tempDir}.
     */
    public final String backupFileName = "Jotter.bkp";

    public final String suffix = "_Ig";

    public final String appName = "jotter";
    public final String extension = ".bkp";

    // Prevent external instantiation — use getInstance()
    private StoragePaths() {

        // Computed once from rootDir as it stands now; later changes to rootDir do not reach an
        // existing instance.
        backupsDir = rootDir + "/backups";
        dataDir = backupsDir + "/data";
        tigDir = dataDir + "/tIg";
        bkDir = tigDir + "/bk";
        delDir = tigDir + "/del";
        tempDir = rootDir + "/temp";
    }

    public static StoragePaths getInstance() {
        if (instance == null) {
            instance = new StoragePaths();
        }
        return instance;
    }

    /**
     * Derives {@link #rootDir} from the provided context's external files
     * directory and creates the singleton instance if it does not exist yet.
     *
     * @param context any context tied to the application process
     * @return the singleton instance, for convenience when chaining
     */
    public static StoragePaths initialize(Context context) {
        // If getInstance already created the instance, rootDir is left untouched and the existing
        // paths are returned.
        if (instance == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and getPath
            // then throws NullPointerException; replace turns every "/data/" segment into
            // "/media/".
            rootDir = context.getExternalFilesDir("Jotter")
                    .getPath()
                    .replace("/data/", "/media/");
            instance = new StoragePaths();
        }
        return instance;
    }
}
