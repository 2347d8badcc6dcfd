/*
 * A backup settings screen. It shows two switches persisted as preferences, the last backup dates
 * read from preferences, and a button that enqueues BackupWorker with the tag "RestoreWorker".
 * Progress is tracked through BackupWorker's static flags isBackupRunning and backupRequested.
 * While the tagged work's LiveData is observed, the screen restores the run button and refreshes
 * the dates only once both flags are false. Turning online backup on needs a logged-in user, and
 * it creates an entry in the bk directory for each file in the tig directory on a background
 * thread.
 */
package app.dravavik.jotter.menus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.dravavik.background.worker.BackupWorker;
import app.dravavik.jotter.R;

import app.backup.AppSession;
import app.backup.StoragePaths;

import app.entity.PreferenceEntry;

import java.io.File;
import java.util.List;

public class BackupActivity
        extends base.BaseActivity {

    private ProgressBar progressBar;
    private TextView statusText;
    private Button runButton;

    /**
     * Set in bindViews and onResume, cleared in onPause. It keeps work callbacks from updating the
     * UI while the screen is in the background.
     */
    private boolean isVisible = false;

    private void bindViews() {

        isVisible = true;

        String chkOnlineBkpAllow = "chkIsOnlineBkpAllow";
        String chkIncludeLocked = "chkIsIncludeLocked";

        statusText = findViewById(R.id.txBkpErrMsg);
        runButton = findViewById(R.id.btnBkpRun);
        progressBar = findViewById(R.id.progressBarBkp);

        Switch onlineBackupSwitch = findViewById(R.id.switchBkpAllowOnline);
        Switch includeLockedSwitch = findViewById(R.id.switchBkpIncludeLocked);

        // A preference that is absent reads as true for both switches.
        onlineBackupSwitch.setChecked(preferenceDao.findPreference(chkOnlineBkpAllow).getBoolean(true));
        includeLockedSwitch.setChecked(preferenceDao.findPreference(chkIncludeLocked).getBoolean(true));

        onlineBackupSwitch.setOnCheckedChangeListener((b, isChecked) -> onOnlineToggled(onlineBackupSwitch, b, isChecked));
        includeLockedSwitch.setOnCheckedChangeListener((b, isChecked) -> onLockedToggled(b, isChecked));
        loadLastBackupDates();
    }

    private static boolean isRegularFile(File dir, String name) {
        return new File(dir, name).isFile();
    }

    /**
     * Synchronized on the activity, so threads started by quick toggles run one at a time.
     * Enabling creates empty files in bkDir with the same names as the regular files in tigDir.
     * Disabling deletes bkDir, which File.delete only does when it is empty. If tigDir cannot be
     * listed, listFiles returns null, the loop throws, and the catch ends the work silently.
     */
    private void runBackup(boolean isChecked, StoragePaths sp) {
        synchronized (this) {
            try {
                if (isChecked) {
                    File[] tigList = new File(sp.tigDir)
                            .listFiles((dir, name) -> isRegularFile(dir, name));

                    new File(sp.bkDir).mkdirs();
                    for (File tig : tigList)
                        new File(sp.bkDir + "/" + tig.getName()).createNewFile();
                } else {
                    new File(sp.bkDir).delete();
                }
            } catch (Exception e) {
            }
        }
    }

    private void onOnlineToggled(Switch onlineBackupSwitch, CompoundButton b, boolean isChecked) {

        String chkOnlineBkpAllow = "chkIsOnlineBkpAllow";

        StoragePaths sp = StoragePaths.getInstance();

        // Resetting the switch fires this listener again with isChecked false. That call passes
        // this check, saves false and starts runBackup(false).
        if (AppSession.userId.equals("no-user") && isChecked) {
            statusText.setText("Please login for Online Backup");
            onlineBackupSwitch.setChecked(false);
            return;
        }

        preferenceDao.savePreference(new PreferenceEntry(chkOnlineBkpAllow, isChecked));

        // The file work runs off the main thread.
        new Thread(() -> runBackup(isChecked, sp)).start();
    }

    private void onLockedToggled(CompoundButton b, boolean isChecked) {
        String chkIncludeLocked = "chkIsIncludeLocked";
        preferenceDao.savePreference(new PreferenceEntry(chkIncludeLocked, isChecked));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onBackupFinished(List<WorkInfo> workInfo) {
        // LiveData reports every state change of the tagged work. Updates are ignored while either
        // flag is still set.
        if (BackupWorker.isBackupRunning || BackupWorker.backupRequested) return;

        if (isVisible) {
            loadLastBackupDates();
            showStatus(false, "Backup process completed");
            // The logout notice is shown only when the preference is explicitly false. It then
            // stores true, so the dialog appears once, and sets RESULT_OK for the caller.
            if (!preferenceDao.findPreference("chkIsLogoutInformed").getBoolean(true)) {
                setResult(RESULT_OK);
                preferenceDao.savePreference(new PreferenceEntry("chkIsLogoutInformed", true));
                new AlertDialog.Builder(BackupActivity.this).setTitle("Information Box")
                        .setMessage("You have been logged out.\n\nReason: Same account has logged-in on another device")
                        .setPositiveButton("Okay", (dialog, which) -> dismissDialog(dialog, which)).show();
            }
        }
    }

    /* it shows either run button or progressbar with the given message */
    private void showStatus(boolean status, String msg) {
        if (status) {
            statusText.setText(msg);
            progressBar.setVisibility(View.VISIBLE);
            runButton.setVisibility(View.GONE);
        } else {
            statusText.setText(msg);
            progressBar.setVisibility(View.GONE);
            runButton.setVisibility(View.VISIBLE);
        }
    }

    private void observeBackupWork() {
        showStatus(true, "Backup is running in background. You can check status later");
        // The tag must match the one added in takeBackup for the observer to see that work.
        WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData("RestoreWorker")
                .observe(BackupActivity.this, workInfo -> onBackupFinished(workInfo));
    }

    private void loadLastBackupDates() {
        String edtLastLocalBkpDate = "edtLastLocalBkpDate";
        String edtLastOnlineBkpDate = "edtLastOnlineBkpDate";
        String edtLastOnlineBkpMsg = "edtLastOnlineBkpMsg";

        TextView lastLocalDateText = findViewById(R.id.txtBkpLastLocalDate);
        TextView lastOnlineDateText = findViewById(R.id.txtBkpLastOnlineDate);
        TextView lastOnlineMessageText = findViewById(R.id.txtBkpLastOnlineMsg);

        // If a preference is missing, the defaults "No backup taken" and an empty message are
        // shown.
        lastLocalDateText.setText(preferenceDao.findPreference(edtLastLocalBkpDate).getString("No backup taken"));
        lastOnlineDateText.setText(preferenceDao.findPreference(edtLastOnlineBkpDate).getString("No backup taken"));
        lastOnlineMessageText.setText(preferenceDao.findPreference(edtLastOnlineBkpMsg).getString(""));
    }

    public void cancel(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivity(this, false, R.layout.notes_activity_backup);

        bindViews();

        // This reattaches the observer when the screen opens while a backup is already running.
        if (BackupWorker.isBackupRunning)
            observeBackupWork();
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
    }

    public void takeBackup(View v) {

        // Enqueueing is skipped while a backup runs, to avoid a second worker. backupRequested is
        // set in either case, so onBackupFinished keeps waiting until that flag is cleared.
        if (!BackupWorker.isBackupRunning)
            WorkManager.getInstance(getBaseContext()).enqueue(new OneTimeWorkRequest.Builder(BackupWorker.class).addTag("RestoreWorker").build());


        BackupWorker.backupRequested = true;

        observeBackupWork();
    }

}
