package app.dravavik.backup;

import android.content.Context;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.backup.ApiAction;
import app.backup.BackupApi;
import app.backup.CryptoHelper;
import app.backup.StoragePaths;
import app.dravavik.background.worker.BackupWorker;
import app.dravavik.support.BackupManager;
import app.entity.PreferenceEntry;
import app.storage.PreferenceDao;
import app.storage.StorageCleaner;
import app.storage.UserDao;
import model.AccountInfo;

/**
 * The backup run that BackupWorker starts: writes today's encrypted backup file and records when;
 * for a signed-in user with online backup on (the default), also backs up online.
 */
public class BackupRunner {

    public void run(Context context) {
        try {
            BackupManager backupManager = new BackupManager();
            PreferenceDao preferences = new PreferenceDao(context);
            if (backupManager.readBackup(context)) {
                preferences.savePreference(new PreferenceEntry("edtLastLocalBkpDate", backupManager.formatDateTime()));
                preferences.savePreference(new PreferenceEntry("edtLastBkpDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            }
            AccountInfo user = new UserDao(context).getUserByFlag((byte) 1);
            if (user != null && preferences.findPreference("chkIsOnlineBkpAllow").getBoolean(true)) {
                backupOnline(context, backupManager, preferences, user);
            }
        } finally {
            // The run is over, so the next backup may start.
            BackupWorker.isBackupRunning = false;
        }
    }

    /**
     * Uploads today's backup file, then each note image waiting in bkDir (an empty marker named
     * after the image in tigDir), then deletes online the images marked in delDir; a marker goes
     * once its image is done. Stops at the first failure; its message is recorded, and the date
     * only when all went through. A "TK" answer signs the user out (BackupApi.fetchBackupToken).
     */
    private void backupOnline(Context context, BackupManager backupManager, PreferenceDao preferences, AccountInfo user) {
        StoragePaths paths = StoragePaths.getInstance();
        BackupApi api = new BackupApi(backupManager, "7");
        String msg;
        try {
            msg = upload(context, backupManager, api, user, new File(paths.backupsDir, backupManager.backupFileName()));
            File[] waiting = new File(paths.bkDir).listFiles();
            for (int i = 0; msg.equals("Y") && waiting != null && i < waiting.length; i++) {
                File image = new File(paths.tigDir, waiting[i].getName());
                if (!image.exists() || (msg = upload(context, backupManager, api, user, image)).equals("Y")) {
                    waiting[i].delete();
                }
            }
            String[] deleted = new File(paths.delDir).list();
            if (msg.equals("Y") && deleted != null && deleted.length > 0) {
                String timestamp = backupManager.timestampNow();
                String[] answer = {"Unknown error occurred"};
                api.deleteImages(timestamp, request(context, backupManager, ApiAction.DELETE_JTR_IMGS, timestamp, user, String.join(",", deleted)),
                        response -> answer[0] = response.optString("MSG", response.optString("ERR_MSG")), context);
                msg = answer[0];
                for (int i = 0; msg.equals("Y") && i < deleted.length; i++) {
                    new File(paths.delDir, deleted[i]).delete();
                }
            }
            if (msg.equals("Y")) {
                preferences.savePreference(new PreferenceEntry("edtLastOnlineBkpDate", backupManager.formatDateTime()));
                msg = "Online backup completed";
            }
        } catch (Exception e) {
            msg = e.getMessage();
        }
        preferences.savePreference(new PreferenceEntry("edtLastOnlineBkpMsg", msg));
    }

    /** Uploads the file with a fresh upload key from getBkpToken; gives the service's MSG. */
    private String upload(Context context, BackupManager backupManager, BackupApi api, AccountInfo user, File file) throws Exception {
        String timestamp = backupManager.timestampNow();
        String uploadKey = api.fetchBackupToken(ApiAction.GET_BKP_TOKEN, timestamp,
                request(context, backupManager, ApiAction.GET_BKP_TOKEN, timestamp, user, null), context, new StorageCleaner(context));
        return api.uploadBackupFile(user.getEmailId(), context, file, uploadKey);
    }

    /** obj1 the time stamp, obj2 the email, obj3 the account key as the service handed it out, obj4 the image names. */
    private JSONObject request(Context context, BackupManager backupManager, ApiAction action, String timestamp,
                               AccountInfo user, String names) throws JSONException {
        CryptoHelper cipher = new CryptoHelper(backupManager);
        String key = cipher.authToken(timestamp, action);
        JSONObject request = new JSONObject()
                .put("obj1", cipher.encryptWith(timestamp, key, "AES"))
                .put("obj2", cipher.encryptWith(user.getEmailId(), key, "AES"))
                .put("obj3", user.getToken(context));
        return names == null ? request : request.put("obj4", cipher.encryptWith(names, key, "AES"));
    }
}
