/*
 * Lets the user choose where to restore notes from, hands the chosen backup file to
 * backupManager.restore, and switches the screen into a progress view when that succeeds.
 * startRestore dispatches to four paths: comparing the local and online copies, downloading the
 * online copy, using the latest local file looked up in onResume, or opening a file picker whose
 * result arrives in onActivityResult. Each path that succeeds ends in startRestoreWork, which
 * observes the WorkManager entries tagged "RestoreWorker" and then closes the screen or shows an
 * error as restoreStatus changes. Online downloads also start a separate thread that lists and
 * fetches images for the signed-in user.
 */
package app.dravavik.jotter.menus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dravavik.background.worker.RestoreWorker;
import app.dravavik.jotter.R;

import com.nononsenseapps.filepicker.FilePickerActivity;

import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;

import base.BaseActivity;

import app.backup.ApiAction;
import app.backup.AppSession;
import app.backup.BackupApi;
import app.backup.CryptoHelper;
import app.backup.StoragePaths;

import app.session.DataCallback;

/**
 * Restores notes from a local file, from the online copy, or from whichever of the two
 * chooseLatestBackup picks. Progress is kept in the static RestoreWorker.restoreStatus, which
 * outlives this screen. A value of 0 means idle, 1 makes the screen reopen in progress mode, and
 * -1 or -2 mark a failed restore.
 */
public class RestoreActivity extends BaseActivity {

    /**
     * Matches the file picker's result in onActivityResult; only this code together with RESULT_OK
     * and non-null data leads to a restore.
     */
    private final int filePickerRequestCode = 101;
    private RadioGroup restoreSourceGroup;
    private RadioGroup localLocationGroup;
    private TextView messageText;
    private TextView localFilePathText;
    private Button nextButton;
    private ProgressBar progressBar;
    /**
     * Filled on a background thread from onResume while restoreStatus is 0. A null value means no
     * local backup was found, and updateLocalBackupView then disables the default-location option.
     */
    private String localBackupPath;
    private RadioButton localAndOnlineRadio;
    private RadioButton onlineRadio;
    private RadioButton localRadio;
    private RadioButton defaultLocationRadio;
    private RadioButton selfLocationRadio;
    private final StoragePaths storagePaths = StoragePaths.getInstance();

    /**
     * Goes through the overridden finish, so while restoreStatus is 1 this button leaves the
     * screen open.
     */
    public void cancel(View view) {
        finish();
    }
    private void downloadBackupFile(DataCallback callback){
        // The image list request runs on its own thread alongside the backup download, so the two
        // finish in no fixed order and the callback only sees the backup response.
        new Thread(() -> requestImageList()).start();
        BackupApi backupApi = new BackupApi(backupManager, "7");
        // A null file name is passed here, where downloadJtrImage passes an image file name.
        backupApi.downloadBackup(callback, this, null, accountManager);
    }

    private void requestImageList() {
        // No image list is requested when the session holds the "no-user" marker.
        if (AppSession.userId.equals("no-user")) {
            return;
        }
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(backupManager);
            // One timestamp both derives the key and is sent encrypted as obj1, so the request
            // carries the value its key was built from.
            String timestamp = backupManager.timestampNow();

            String privateKey = cryptoHelper.authToken(timestamp, ApiAction.GET_JTR_IMAGES_LIST);
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("obj1", cryptoHelper.encryptWith(timestamp, privateKey, "AES"));
            jsonObject.put("obj2", cryptoHelper.encryptWith(AppSession.userId, privateKey, "AES"));

            BackupApi backupApi = new BackupApi( backupManager, "7");
            backupApi.listImages(timestamp, jsonObject, RestoreActivity.this::handleImageList, RestoreActivity.this);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * Runs as the listImages callback. When MSG is "Y", JTRIMGLIST is split on commas and each
     * name gets its own download thread, so "a.jpg,b.jpg" starts two threads. Any other MSG does
     * nothing, and a missing key ends in the catch.
     */
    private synchronized void handleImageList(JSONObject restImages) {
        try {
            if (restImages.get("MSG").toString().equals("Y")) {
                String[] jtrImages = restImages.get("JTRIMGLIST").toString().split(",");

                for(String filename : jtrImages){
                    new Thread(() -> downloadJtrImage(filename)).start();
                }
            }
        } catch (Exception e) {
            // failures are ignored
        }
    }
    private void downloadJtrImage(String filename)  {
        BackupApi backupApi = new BackupApi( backupManager, "7");
        backupApi.downloadBackup(RestoreActivity::ignoreResponse, RestoreActivity.this, filename, accountManager);
    }

    // Image downloads need no response handling
    private static void ignoreResponse(JSONObject response){

    }


    /**
     * Checking the local option reveals the location group and refreshes it from localBackupPath;
     * unchecking hides the group again.
     */
    private void onLocalToggled(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            localLocationGroup.setVisibility(View.VISIBLE);
            updateLocalBackupView();
        }else{
            localLocationGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The work list is not read; the outcome comes from restoreStatus. Any other value, such as
     * 1, leaves the progress view up.
     */
    private void onRestoreStatusChanged(List<?> workInfos){
        // On 0, finish goes through because its guard allows values up to 0. On -1 or -2 the
        // screen stays open with the Next button shown, and startRestore closes it on the next
        // tap.
        switch (RestoreWorker.restoreStatus){
            case 0:
                finish();
                return;
            case -1:
                showRestoreStatus(false, "You are not authorize to access provided backup file");
                return;
            case -2:
                showRestoreStatus(false, "Restore failed");
        }
    }

    /**
     * Only the field is written here; the views pick it up when updateLocalBackupView runs after
     * the local option is checked.
     */
    private void loadLocalBackupPath() {
        localBackupPath = backupManager.findLatestBackupPath();
    }

    private void startRestoreWork(){
        // RESULT_OK is set as soon as the work is handed off, before the worker reports any
        // outcome.
        setResult(RESULT_OK);
        restoreSourceGroup.setVisibility(View.GONE);
        localLocationGroup.setVisibility(View.GONE);
        showRestoreStatus(true, "We are restoring your Jotters. Depending on size of backup file, restoring may take some time.\n\nYou can check progress in notification bar");
        nextButton.setText("Okay");
        // The observer is tied to this screen's lifecycle, and each change in the tagged work
        // calls onRestoreStatusChanged.
        WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData("RestoreWorker")
                .observe(this, RestoreActivity.this::onRestoreStatusChanged);
    }

    private void restoreLocalDefault(){
        // A false result from restore leaves the source choices visible and shows the
        // authorisation message with the Next button.
        if(backupManager.restore(this, localBackupPath)){
            startRestoreWork();
        }else{
            showRestoreStatus(false, "You are not authorised to access available backup file");
        }
    }

    private void pickBackupFile(){
        // The picker is set to one file, no folder creation and mode value 0, and it opens in the
        // backups directory; its answer comes back through onActivityResult under
        // filePickerRequestCode.
        Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);

        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        intent.putExtra("nononsense.intent.MODE", 0);

        intent.putExtra("nononsense.intent.START_PATH", storagePaths.backupsDir);

        startActivityForResult(intent, filePickerRequestCode);
    }

    private void restoreFromOnline(){
        showRestoreStatus(true, "Downloading Backup file");
        // verifyOnlineBackup receives the server response once the download call reports back.
        downloadBackupFile(this::verifyOnlineBackup);
    }

    /**
     * With MSG "Y" the download is restored from tempDir plus "/Jotter.bkp". Any other MSG text is
     * shown to the user as it is, and a missing MSG key falls through to "Unknown Error".
     */
    private void verifyOnlineBackup(JSONObject response){
        try {
            String message = response.getString("MSG");
            if(message.equals("Y")){
                if(backupManager.restore(this, storagePaths.tempDir+"/Jotter.bkp")){
                    startRestoreWork();
                    return;
                }
                message = "You are not authorised to access available backup file";
            }
            showRestoreStatus(false, message);
        } catch (Exception e) {
            showRestoreStatus(false, "Unknown Error");
        }
    }

    private void compareWithOnline(){
        showRestoreStatus(true, "Downloading Backup file");
        downloadBackupFile(this::compareBackupFiles);
    }

    /**
     * The response is not read. chooseLatestBackup picks between localBackupPath and the
     * downloaded copy, and a null result from it means neither is usable.
     */
    private void compareBackupFiles(JSONObject response) {
        messageText.setText("Comparing Files");
        String restorePath = backupManager.chooseLatestBackup(localBackupPath, this);
        String statusMsg;
        if(restorePath != null){
            if(backupManager.restore(this, restorePath)){
                startRestoreWork();
                return;
            }
            statusMsg = "You are not authorised to access available backup file";
        }else{
            statusMsg = "Either there is no backup file or it is corrupted";
        }
        showRestoreStatus(false, statusMsg);
    }

    /**
     * With no local backup the self-location option is checked and the default one disabled, so
     * startRestore falls through to the file picker.
     */
    private void updateLocalBackupView(){
        if(localBackupPath!=null){
            defaultLocationRadio.setEnabled(true);
            localFilePathText.setText(localBackupPath);
        }else{
            localFilePathText.setText("No local Backup present");
            selfLocationRadio.setChecked(true);
            defaultLocationRadio.setEnabled(false);
        }
    }

    /**
     * Progress mode hides the Next button so a second restore cannot be started from this screen;
     * failure mode brings it back so that startRestore can close the screen.
     */
    private void showRestoreStatus(boolean showProgress, String statusMessage){
        if(showProgress){
            progressBar.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }else{
            progressBar.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
        messageText.setText(statusMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Uri from getData throws here and lands in the catch, which asks for a valid file.
        if (requestCode == filePickerRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            try {
                String backupPath = data.getData().getPath();
                // An empty or null path is ignored without any message.
                if (backupPath != null && !backupPath.isEmpty()) {
                    if(backupManager.restore(this, backupPath)){
                        startRestoreWork();
                        return;
                    }
                    showRestoreStatus(false, "You are not authorised to access available backup file");
                }
            } catch (Exception e) {
                messageText.setText("Please select a valid Backup file from File Chooser");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this, false, R.layout.notes_activity_restore);
        initViews();
    }

    private void initViews(){
        restoreSourceGroup = findViewById(R.id.radioGrpRestore1);
        localLocationGroup = findViewById(R.id.radioGrpRestore2);

        messageText = findViewById(R.id.txtRestoreMsg);
        localFilePathText = findViewById(R.id.txtLocalFilePath);
        nextButton = findViewById(R.id.btnRestoreNext);
        progressBar = findViewById(R.id.progressBarBkp);

        // When a restore is already running, the screen goes straight to the progress view and the
        // source radio fields stay null. startRestore only reads them while the status is 0.
        if (RestoreWorker.restoreStatus == 1) {
            startRestoreWork();
        } else {
            localAndOnlineRadio = findViewById(R.id.radioRestore1LnO);
            onlineRadio = findViewById(R.id.radioRestore1O);
            localRadio = findViewById(R.id.radioRestore1L);

            defaultLocationRadio = findViewById(R.id.radioRestore2Default);
            selfLocationRadio = findViewById(R.id.radioRestore2Self);

            // Only the local option has a listener; the other choices are read when startRestore
            // runs.
            localRadio.setOnCheckedChangeListener(this::onLocalToggled);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the guarded finish, so Back has no effect while a restore is in progress.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The local backup is only looked up while idle; during or after a restore the field is
        // left as it was.
        if (RestoreWorker.restoreStatus == 0) {
            new Thread(this::loadLocalBackupPath).start();
        }
    }

    @Override
    public void finish() {
        // Values above 0 keep the screen open. The failure values -1 and -2 are reset to 0 here,
        // so the next opening starts idle.
        if (RestoreWorker.restoreStatus <= 0) {
            RestoreWorker.restoreStatus = 0;
            super.finish();
        }
    }

    public void startRestore(View view) {
        // The options are tested in this order, and if none is checked nothing happens. A status
        // of 1 also does nothing.
        if(RestoreWorker.restoreStatus == 0){
                if(localAndOnlineRadio.isChecked()){
                    compareWithOnline();
                }else if(onlineRadio.isChecked()){
                    restoreFromOnline();
                }else if(defaultLocationRadio.isChecked()){
                    restoreLocalDefault();
                }else if(selfLocationRadio.isChecked()){
                    pickBackupFile();
                }
        }else if(RestoreWorker.restoreStatus < 0) {
            /*
                As restore work failed,
                lets close this activity.
             */
            finish();
        }
    }
}
