package d2;

import android.content.Context;

import java.util.Calendar;

import app.dravavik.background.worker.BackupWorker;
import app.dravavik.support.BackupManager;
import app.entity.PreferenceEntry;
import app.storage.PreferenceDao;

/**
 * The backup run that BackupWorker starts: writes today's encrypted backup file and records when.
 */
public class BackupCleaner {

    public void clean(Context context) {
        try {
            BackupManager backupManager = new BackupManager();
            if (backupManager.readBackup(context)) {
                PreferenceDao preferences = new PreferenceDao(context);
                preferences.savePreference(new PreferenceEntry("edtLastLocalBkpDate", backupManager.formatDateTime()));
                preferences.savePreference(new PreferenceEntry("edtLastBkpDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            }
        } finally {
            // The run is over, so the next backup may start.
            BackupWorker.isBackupRunning = false;
        }
    }
}
