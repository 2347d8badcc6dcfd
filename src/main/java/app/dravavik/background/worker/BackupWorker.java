package app.dravavik.background.worker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.dravavik.jotter.R;

import androidx.work.ForegroundInfo;

import app.dravavik.backup.BackupRunner;

import androidx.core.app.NotificationCompat;

public class BackupWorker extends Worker {

    private final NotificationManager notificationManager;

    /**
     * Static, so the flag is shared by every worker instance in the process; while it is set,
     * doWork returns without backing up.
     */
    public static boolean isBackupRunning;

    public static boolean backupRequested;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel("JTR_RESTORE", "Jotter", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    @NonNull
    @Override
    public Result doWork() {

        // NotificationChannel exists only from API 26; the id "JTR_RESTORE" is also used by
        // RestoreWorker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "JTR_RESTORE")
                .setContentTitle("Processing Backup")
                .setSmallIcon(R.mipmap.ic_logo_mynotes_round)
                .setColor(Color.WHITE)
                .setProgress(0, 0, true)
                .setOngoing(true);

        // saving the resource by not allowing it to start again if already running.
        if (isBackupRunning) {
            // Reported as success so WorkManager does not retry the skipped run.
            return Result.success();
        }

        isBackupRunning = true;

        // Blocks until the foreground request completes; a failure is ignored and the backup still
        // runs.
        try {
            setForegroundAsync(new ForegroundInfo(201, builder.build())).get();
        } catch (Exception ignored) {
        }

        new BackupRunner().run(getApplicationContext());

        backupRequested = false;
        return Result.success();
    }
}
