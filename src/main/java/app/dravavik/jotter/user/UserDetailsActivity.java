/*
 * Shows the signed-in account's details and puts the join date, reference-id details and follow-up
 * actions behind a password check. loadUserInfo reads the account on a worker thread and fills the
 * views on the UI thread. A gated action that is not yet verified opens the password prompt with
 * its request code; onActivityResult sets verified on success and runs the action again. showMore
 * sends an encrypted request whose reply shows the reference id, offers to add one, or on "TK"
 * clears local data and logs out. verified and referenceId survive recreation.
 */
package app.dravavik.jotter.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.dravavik.background.worker.UserDetailsSyncWorker;

import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import model.AccountInfo;

import app.storage.StorageCleaner;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import app.backup.ApiAction;
import app.backup.AppSession;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;

public class UserDetailsActivity extends BaseActivity {
    private TextView nameText, dobText, emailText, dojText, syncText, referDetailsText;
    private ConstraintLayout referDetailsLayout;
    private ProgressBar syncProgress;

    /**
     * Filled by loadUserInfo on a worker thread; showDoj, resetPassword and the password prompts
     * read it later.
     */
    private AccountInfo userInfo;

    /**
     * Request codes matched in onActivityResult; they must stay distinct from requestShowMore and
     * requestVerifyReference.
     */
    private final int requestDoj = 0x01, requestResetPassword = 0x02;

    /**
     * active is cleared in finish so handleReferenceResponse ignores late replies. Once verified
     * is set, gated actions skip the prompt, and it is kept across recreation.
     */
    private boolean active = false, verified = false;

    private final CryptoHelper cipher;
    /**
     * key is set in showMore and decrypts ReferenceId from the reply. referenceId stays "" until
     * fetched and is passed to verifyReference.
     */
    private String key, referenceId = "";

    /**
     * A sync value of 3 shows "Yes"; any other value shows "No".
     */
    private void loadUserInfo() {
        this.userInfo = accountManager.getUserByFlag((byte) 1);
        // Read on a background thread, shown on the UI thread.
        runOnUiThread(() -> {
            this.nameText.setText(this.userInfo.getName());
            this.dobText.setText(this.userInfo.getDob("dd-MMM-yyyy"));
            this.emailText.setText(this.userInfo.getEmailId());
            this.syncText.setText(this.userInfo.getSync() == 3 ? "Yes" : "No");
        });
    }

    /**
     * Clears local storage, then sets RESULT_OK before finishing so the caller receives it.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        StorageCleaner accountDeleter = new StorageCleaner(this);
        accountDeleter.clear();
        setResult(RESULT_OK);
        finish();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void logout(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Information Box")
                .setMessage("You will be logged out from this device. And all of your Jotters will be deleted")
                .setPositiveButton("Okay", (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which))
                .create();
        alertDialog.show();
    }

    private void closeScreen(DialogInterface dialog, int which) {
        finish();
    }

    private void onInfoDismissed(DialogInterface dialog) {
        finish();
    }

    private final int requestShowMore = 0x03;

    /**
     * Passing false makes the show-more button visible again, so callers that want it hidden hide
     * it afterwards.
     */
    private void setSyncState(boolean state, String message) {
        if (state) {
            syncProgress.setVisibility(View.VISIBLE);
            showMoreButton.setVisibility(View.GONE);
        } else {
            syncProgress.setVisibility(View.GONE);
            showMoreButton.setVisibility(View.VISIBLE);
            referDetailsText.setText(message);
        }
    }

    /**
     * Handles four cases. "Y" decrypts and shows the reference id with its verified state. "N"
     * invites adding one. "TK" clears local data and closes the screen. Any other message hides
     * the update button and shows the message. A reply without MSG shows ERR_MSG or a fallback.
     */
    private void handleReferenceResponse(JSONObject result) {
        if (!active) return;

        String message;

        try {
            referDetailsLayout.setVisibility(View.VISIBLE);
            message = result.get("MSG").toString();

            if (message.equals("Y")) {
                // Uses the key stored when this request was built in showMore.
                this.referenceId = this.cipher.decryptWithAlgorithm(result.getString("ReferenceId"), this.key, "AES");
                setSyncState(false, "Reference Id: " + this.referenceId + "\nIs Verified: " + result.getString("IsVerified"));
                showMoreButton.setVisibility(View.GONE);
                referenceUpdateButton.setText("Change/Verify");
            } else if (message.equals("N")) {
                message = "To make your account more secure, add a reference id.";
                setSyncState(false, message);
                showMoreButton.setVisibility(View.GONE);
                referenceUpdateButton.setText("Add");
            } else if (message.equals("TK")) {
                StorageCleaner accountDeleter = new StorageCleaner(this);
                accountDeleter.clear();
                this.setResult(RESULT_OK);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Tapping Okay and dismissing the dialog both finish the screen.
                builder.setTitle("Information Box")
                        .setMessage("You have logged-out.\n\nReason: You have logged-in on new device")
                        .setPositiveButton("Okay", (dialog, which) -> closeScreen(dialog, which))
                        .setOnDismissListener(dialog -> onInfoDismissed(dialog))
                        .show();
            } else {
                referenceUpdateButton.setVisibility(View.GONE);
                setSyncState(false, message);
            }
        } catch (Exception e) {
            try {
                setSyncState(false, result.getString("ERR_MSG"));
            } catch (JSONException t) {
                setSyncState(false, "Unknown Error! Please contact to support team.");
            }
        }
    }

    private Button referenceUpdateButton;
    private Button showMoreButton;

    /**
     * When unverified, the prompt returns under requestDoj and onActivityResult calls this again
     * with verified set.
     */
    public void showDoj(View view) {
        if(this.verified)
            dojText.setText(this.userInfo.getJoinDate("dd-MM-yyyy"));
        else
            passwordPrompt.requestPassword(requestDoj, userInfo.getSafe(), PasswordActivity.ALGO_NONE, "your account( login )");
    }

    private void bindViews() {
        this.nameText = findViewById(R.id.edtUserDet_Name);
        this.dobText = findViewById(R.id.edtUserDet_Dob);
        this.emailText = findViewById(R.id.edtUserDet_Email);
        this.dojText = findViewById(R.id.btnUserDet_Doj);
        this.syncText = findViewById(R.id.edtUserDet_Sync);
        this.referDetailsText = findViewById(R.id.txtUserDet_ReferDetails);
        this.showMoreButton = findViewById(R.id.btnUserDet_ShowMore);
        this.referenceUpdateButton = findViewById(R.id.btnUserDet_ReferenceUpdate);
        this.referDetailsLayout = findViewById(R.id.consViewUserDet_ReferDetails);
        this.syncProgress = findViewById(R.id.processUserDet_Sync);

        this.active = true;
        // The account read runs off the UI thread; loadUserInfo posts the view updates back.
        new Thread(() -> loadUserInfo()).start();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void finish() {
        this.active = false;
        super.finish();
    }

    /**
     * For the three password requests, success sets verified and re-runs the action. A
     * reference-verification result shows REF_ID, with "Yes" only for RESULT_OK, and needs
     * non-null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestDoj){
            if (resultCode == RESULT_OK) {
                this.verified = true;
                showDoj(null);
            }
        } else if (requestCode == this.requestResetPassword) {
            if (resultCode == RESULT_OK) {
                this.verified = true;
                resetPassword(null);
            }
        } else if (requestCode == this.requestShowMore) {
            if (resultCode == RESULT_OK) {
                this.verified = true;
                showMore(null);
            }
        } else if (requestCode == this.requestVerifyReference && data != null) {
            try {
                referDetailsLayout.setVisibility(View.VISIBLE);
                new EventTracker();
                setSyncState(false,
                        "Reference Id: " + data.getStringExtra("REF_ID")+
                                "\nIs Verified: "+(resultCode == RESULT_OK? "Yes" : "No")
                );
                showMoreButton.setVisibility(View.GONE);
                referenceUpdateButton.setText("Change/Verify");
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initActivity(this, false, R.layout.notes_activity_user_details);
        bindViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.verified = savedInstanceState.getBoolean("isVerified", false);
        this.referenceId = savedInstanceState.getString("referenceId");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isVerified", this.verified);
        // The key stays out of the saved state, which may be written to disk.
        outState.putString("referenceId", this.referenceId);
    }

    /**
     * Starts the reset screen by action string and passes the email as USER_ID, which
     * ResetPasswordActivity puts into its user-id field.
     */
    public void resetPassword(View view) {
        Intent intent = new Intent("app.dravavik.jotter.user.ResetPasswordActivity");
        new EventTracker();
        startActivity(intent.putExtra("USER_ID", userInfo.getEmailId()));
    }

    /**
     * The request carries obj1 = encrypted timestamp, obj2 = encrypted AppSession.userId and obj3
     * = the account's token as stored, without further encryption here.
     */
    public void showMore(View view) {
        if(this.verified) {
            showMoreButton.setVisibility(View.GONE);

            try {
                setSyncState(true, "Fetching Details. Please wait");
                AccountInfo userInfo = accountManager.getUserByFlag((byte) 1);

                String timeStamp = new BackupManager().timestampNow();

                this.key = this.cipher.authToken(timeStamp, ApiAction.GET_REFERENCE_ID_DETAILS);
                JSONObject dataPackage = new JSONObject();

                dataPackage.put("obj1", this.cipher.encryptWith(timeStamp, this.key, "AES"));
                dataPackage.put("obj2", this.cipher.encryptWith(AppSession.userId, this.key, "AES"));
                dataPackage.put("obj3", userInfo.getToken(this));
                // A new API client is built for each request.
                new BackupApi(backupManager, "7").getReferenceDetails(timeStamp, dataPackage, getApplicationContext(), response -> handleReferenceResponse(response));
            } catch (Exception e) {
                setSyncState(false, "Unknown Error! Please contact to support team.");
            }
            return;
        }

        // A successful check comes back into showMore.
        passwordPrompt.requestPassword(requestShowMore, userInfo.getSafe(), PasswordActivity.ALGO_NONE, "your account( login )");
    }

    /** Hands the account's details (the folder password) to UserDetailsSyncWorker to send. */
    public void syncUserData(View view) {
        WorkManager.getInstance(this)
                .enqueue(new OneTimeWorkRequest.Builder(UserDetailsSyncWorker.class).addTag("UserDetailsSyncWorker").build());
    }

    private final int requestVerifyReference = 0x0A;

    /**
     * Sends the current referenceId, which is "" if details were never fetched, and waits for the
     * result under requestVerifyReference.
     */
    public void verifyReference(View view) {
        Intent intent = new Intent("app.dravavik.jotter.user.VerifyReferenceActivity");
        new EventTracker();
        startActivityForResult(intent.putExtra("REF_ID", referenceId), requestVerifyReference);
    }

    public UserDetailsActivity() {
        this.cipher = new CryptoHelper(backupManager);
    }
}
