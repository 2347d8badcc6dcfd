/*
 * Edits two settings: how many days trashed notes are kept, and a boolean edtPsChkGoPreFld chosen
 * between two radio buttons. The radio choice is saved as soon as a button is checked, while the
 * days field is checked and saved by saveSettings on back, on the Back button and on pause.
 * Setting a folder password takes two steps: the account password through passwordPrompt, then
 * PasswordActivity for the new password. Once the new password is stored, a UserDetailsSyncWorker
 * job is queued.
 */
package app.dravavik.jotter.settings;

import android.app.Activity;
import toast.ToastUtil;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.dravavik.background.worker.UserDetailsSyncWorker;
import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import com.rafakob.drawme.DrawMeEditText;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import model.AccountInfo;
import app.entity.PreferenceEntry;

import base.BaseActivity;

import app.backup.AppSession;

public class SettingsMain extends BaseActivity {
    private final int accountPasswordRequestCode = 1;
    private final int folderPasswordRequestCode = 2;

    private void launchFolderPasswordSetup() {
        // Starts PasswordActivity by its action string with ALGO_NONE; its result comes back under
        // folderPasswordRequestCode.
        final Intent intent = new Intent("app.dravavik.jotter.dialogActivity.PasswordActivity").putExtra("ALGO", PasswordActivity.ALGO_NONE);
        startActivityForResult(intent, folderPasswordRequestCode);
    }

    private void onGoPreviousChecked(CompoundButton button, boolean checked) {
        if (checked)
            saveGoPreviousSetting();
    }

    private void onGoCloseChecked(CompoundButton button, boolean checked) {
        if (checked)
            saveGoCloseSetting();
    }

    private void saveSettings() {
        saveTrashRetentionDays();
    }

    private void saveTrashRetentionDays() {
        try {
            // Values from 30 to 730 inclusive are saved; 29 or 731 shows the toast and keeps the
            // old value. Empty or non-numeric text throws NumberFormatException. Because onPause
            // also runs this, an invalid entry shows its toast again on every pause.
            int days = Integer.parseInt(((EditText) findViewById(R.id.edtKeepInTrashInfo)).getText().toString());
            if (days >= 30 && days <= 730)
                preferenceDao.savePreference(new PreferenceEntry("edtPsMaxTimeForTrash", days));
            else
                ToastUtil.error(this, "Please provide number of days > 30 and < 730", Toast.LENGTH_LONG).show();
        } catch (NumberFormatException e) {
            ToastUtil.error(this, "Please enter numbers only").show();
        }
    }

    private void saveGoCloseSetting() {
        preferenceDao.savePreference(new PreferenceEntry("edtPsChkGoPreFld", false));
    }

    private void saveGoPreviousSetting() {
        preferenceDao.savePreference(new PreferenceEntry("edtPsChkGoPreFld", true));
    }

    private void initViews() {
        final RadioButton goPrevious = findViewById(R.id.radioButtonFldBkGoPrevious);
        final RadioButton goClose = findViewById(R.id.radioButtonFldBkGetClose);

        DrawMeEditText days = findViewById(R.id.edtKeepInTrashInfo);
        // Shows 90 when no value has been stored.
        days.setText("" + preferenceDao.findPreference("edtPsMaxTimeForTrash").getInt(90));

        // A missing preference counts as true and checks the go-previous button.
        if (preferenceDao.findPreference("edtPsChkGoPreFld").getBoolean(true)) {
            goPrevious.setChecked(true);
        } else {
            goClose.setChecked(true);
        }

        // Listeners are added after the initial check, so loading the stored value writes nothing.
        goPrevious.setOnCheckedChangeListener(this::onGoPreviousChecked);
        goClose.setOnCheckedChangeListener(this::onGoCloseChecked);
    }

    public void back(View view) {
        saveSettings();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed account password moves on to the folder password screen; any other result
        // ends the flow there.
        if (requestCode == accountPasswordRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                launchFolderPasswordSetup();
            }
        } else if (requestCode == folderPasswordRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // The returned Uri's string form is stored as the folder password, and the
                    // sync job is then queued with the tag "UserDetailsSyncWorker".
                    accountManager.updateFolderPass(data.getData().toString());
                    ToastUtil.success(this, "Folder password set successfully", Toast.LENGTH_SHORT).show();
                    WorkManager.getInstance(getBaseContext())
                            .enqueue(new OneTimeWorkRequest.Builder(UserDetailsSyncWorker.class).addTag("UserDetailsSyncWorker").build());
                } else {
                    ToastUtil.error(this, "Error occurred!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this, false, R.layout.notes_activity_settings_main);
        initViews();
    }

    @Override
    protected void onPause() {
        saveSettings();
        super.onPause();
    }

    public void setFldPass(View view) {
        // Both a null userId and the "no-user" marker count as not logged in.
        if (AppSession.userId == null || "no-user".equals(AppSession.userId)) {
            ToastUtil.error(this, "Please do login first.", Toast.LENGTH_LONG).show();
        } else {
            passwordPrompt.requestPassword(accountPasswordRequestCode, accountManager.getUserSafe(), PasswordActivity.ALGO_NONE, "your account( login )");
        }
    }
}
