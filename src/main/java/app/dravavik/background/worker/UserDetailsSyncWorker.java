/*
 * Runs as a foreground job that sends the signed-in account's folder password and identifiers to
 * the server when the account's sync value is below 2. A process-wide AtomicBoolean lets only one
 * instance sync at a time, and later ones return at once. doWork first promotes the job to
 * foreground with a data-sync notification, then builds a JSON body whose fields are encrypted
 * with a token derived from the current timestamp. It posts the body through BackupApi, and on a
 * "Y" reply the user is marked through UserDao. Errors are swallowed and the job always reports
 * success.
 */
package app.dravavik.background.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import app.dravavik.jotter.R;

import androidx.work.ForegroundInfo;

import model.AccountInfo;

import app.storage.UserDao;

import org.json.JSONObject;

import app.backup.ApiAction;
import app.backup.AppSession;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import androidx.core.app.NotificationCompat;

import app.dravavik.support.BackupManager;

public class UserDetailsSyncWorker extends Worker {

    private final NotificationManager notificationManager;

    /**
     * Static, so the flag is shared by every instance of this worker in the process.
     */
    private static final AtomicBoolean isSyncing = new AtomicBoolean();

    public UserDetailsSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel("JTR_SYNC", "Jotter Sync", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    @NonNull
    @Override
    public Result doWork() {

        // compareAndSet claims the flag atomically; if another run already holds it, this one
        // returns success without syncing.
        if (!isSyncing.compareAndSet(false, true)) {
            return Result.success();
        }

        try {
            // get blocks until the foreground request finishes; if it throws, syncUserDetails is
            // skipped because both calls share this try block.
            setForegroundAsync(createForegroundInfo()).get();
            syncUserDetails();
        } catch (Exception ignored) {
        }

        // Placed after the catch, so the flag is released after a caught failure as well as after
        // success.
        isSyncing.set(false);

        return Result.success();
    }

    @NonNull
    private ForegroundInfo createForegroundInfo() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();

        Notification jobDetails = new NotificationCompat.Builder(getApplicationContext(), "JTR_SYNC")
                .setContentTitle("Synchronizing data with server")
                .setContentText("Synchronizing data with server")
                .setSmallIcon(R.mipmap.ic_logo_mynotes_round)
                .setColor(Color.WHITE)
                .setProgress(0, 0, true)
                .setOngoing(true).build();

        // From Android Q on, the foreground info names the data-sync service type; both branches
        // use notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new ForegroundInfo(1, jobDetails, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            return new ForegroundInfo(1, jobDetails);
    }

    private boolean syncUserDetails() {

        AccountInfo accountInfo = new UserDao(getApplicationContext()).getUserByFlag((byte) 1);

        // The request is sent only when the account's sync value is below 2; otherwise nothing is
        // sent and no callback runs.
        if (accountInfo.getSync() < 2) {

            try {

                BackupManager backupManager = new BackupManager();
                CryptoHelper cryptoHelper = new CryptoHelper(backupManager);
                // The same timestamp feeds the auth token and obj1, so the token and the payload
                // refer to one moment.
                String todaysTime = backupManager.timestampNow();

                // The token derived for ApiAction.SAVE_FLD_PASS is also the key that encryptWith
                // uses for each encrypted field.
                String authKey = cryptoHelper.authToken(todaysTime, ApiAction.SAVE_FLD_PASS);

                JSONObject obj = new JSONObject();

                obj.put("obj1", cryptoHelper.encryptWith(todaysTime, authKey, "AES"));
                obj.put("obj2", cryptoHelper.encryptWith(accountInfo.getEmailId(), authKey, "AES"));
                obj.put("obj3", cryptoHelper.encryptWith(AppSession.userId + todaysTime, authKey, "AES"));
                obj.put("obj4", cryptoHelper.encryptWith(AppSession.userId, authKey, "AES"));
                // The device id is the one field added without encryption.
                obj.put("obj5", accountInfo.getDeviceId(getApplicationContext()));
                obj.put("obj6", cryptoHelper.encryptWith(accountInfo.getFolderPass(), authKey, "AES"));

                // obj1 ==> todaysTime
                // obj2 ==> email
                // obj3 ==> user id + ts
                // obj4 ==> user id
                // obj5 ==> device id
                // obj6 ==> folder password, the value saveFldPass saves

                BackupApi api = new BackupApi(backupManager, "7");

                // The reply is handled by handleSyncResponse, passed here as the callback.
                api.savePassword(todaysTime, obj, getApplicationContext(), this::handleSyncResponse);

            } catch (Exception ignored) {
            }

        }

        return true;

    }

    private void handleSyncResponse(JSONObject jsonObject) {

        try {
            // Only a reply whose MSG is "Y" marks the user; any other value, or a missing MSG key
            // that makes get throw, leaves the user unchanged.
            if (jsonObject.get("MSG").toString().equals("Y")) {
                new UserDao(getApplicationContext()).markForSync(AppSession.userId);
            }
        } catch (Exception ignored) {}

    }
}
