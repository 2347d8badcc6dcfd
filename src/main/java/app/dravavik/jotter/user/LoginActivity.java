/*
 * Signs a user in by email and password against the backup service, then stores the account on the
 * device and opens the restore screen. login checks the fields, derives a per-request key from the
 * current timestamp, encrypts the credentials and sends them. handleLoginResponse decrypts the
 * returned account with that same key, held in sessionKey, and saves it. It then starts
 * syncUserDetails, which swaps sessionKey for a new key before fetching the folder password. The
 * active flag, set in initViews and cleared in finish, makes handleLoginResponse ignore replies
 * that arrive after the screen has closed.
 */
package app.dravavik.jotter.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

import app.dravavik.jotter.R;

import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;

import app.backup.ApiAction;
import app.backup.AppSession;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import app.storage.NotesDao;
import model.AccountInfo;
import crypto.PasswordHasher;
import base.BaseActivity;
import toast.ToastUtil;

public class LoginActivity extends BaseActivity {

    /**
     * Request code for the restore screen started after a successful save; onActivityResult closes
     * this screen when a result with this code comes back.
     */
    private final int requestCode = 101;

    private EditText usernameField;
    private EditText passwordField;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * Plain password of the last login attempt, kept until the reply arrives so that its hash can
     * be stored in the account.
     */
    private String password;
    /**
     * Account built from a successful login reply; it is saved and then used for the extra-details
     * request.
     */
    private AccountInfo userData;
    /**
     * Key from CryptoHelper.authToken for the request in flight. decryptField reads it, so it must
     * still hold the login key while handleLoginResponse decrypts.
     */
    private String sessionKey;
    /**
     * True from initViews until finish; a login reply that arrives after finish sees false and is
     * dropped.
     */
    private boolean active = false;

    // sessionKey and password stay out of the saved instance state, which may be written to disk.

    /* Listeners */
    private void onUsernameFocusChanged(View v, boolean hasFocus) {
        // Clears the previous error as soon as the user returns to a field to correct it.
        if (hasFocus) errorText.setText("");
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) errorText.setText("");
    }

    /**
     * Negative button of the skip dialog: the caller receives RESULT_CANCELED and the screen
     * closes.
     */
    private void exitWithoutLogin(DialogInterface dialog, int which) {
        setResult(AppCompatActivity.RESULT_CANCELED);
        finish();
    }

    /**
     * Cancelling the skip dialog, as with the back key, ends the screen the same way as the
     * negative button.
     */
    private void onAlertCancelled(DialogInterface dialog) {
        setResult(AppCompatActivity.RESULT_CANCELED);
        finish();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Neutral button: opens the privacy policy page in whatever app handles a VIEW intent, while
     * the login screen stays open.
     */
    private void openPrivacyPolicy(DialogInterface dialog, int which) {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("https://appmaker.example/jotter/privacy"));
        startActivity(viewIntent);
    }


    /**
     * Binds the views, marks the screen active, and prefills the email when the starting intent
     * carries a USER_ID extra.
     */
    private void initViews(){
        this.usernameField = findViewById(R.id.edtTxtLoginUsername);
        this.passwordField = findViewById(R.id.edtTxtLoginPass);
        this.errorText = findViewById(R.id.txtLoginError);
        this.progressBar = findViewById(R.id.progressBarLogin);
        this.active = true;

        Intent intent = this.getIntent();
        new EventTracker();
        if(intent != null && intent.hasExtra("USER_ID")){
            this.usernameField.setText(intent.getStringExtra("USER_ID"));
        }

        usernameField.setOnFocusChangeListener(this::onUsernameFocusChanged);
        passwordField.setOnFocusChangeListener(this::onPasswordFocusChanged);
    }

    /**
     * Decrypts one reply field with the key of the current request, so the result depends on which
     * key sessionKey holds at the moment of the call.
     */
    private String decryptField(CryptoHelper cryptoHelper, String encryptedField) {
        return cryptoHelper.decryptWithAlgorithm(encryptedField, this.sessionKey, "AES");
    }



    /**
     * A null path from saveUser means the account was not stored; then only the error is shown and
     * the screen stays. On success the signed-in id goes to AppSession, notes already on the
     * device are claimed for this user, RESULT_OK is set for the caller, and the restore screen is
     * started for a result so that this one closes after it.
     */
    private void saveUserAndProceed() {

        String userDataFilePath = accountManager.saveUser(this.userData);
        boolean success = userDataFilePath != null;
        if(success) {

            AppSession.userId = this.userData.getEmailId();

            NotesDao notesDao = new NotesDao(this);
            notesDao.claimNotesForUser();
        } else {
            setLoadingState(false, "Error in saving data. Please contact to support team.");
        }

        if(success) {
            this.setResult(AppCompatActivity.RESULT_OK);
            startActivityForResult(new Intent("app.dravavik.jotter.menus.RestoreActivity"), this.requestCode);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this,false, R.layout.notes_activity_login);
        this.initViews();
    }

    /**
     * Shown by the skip link and by the back key; only the positive button returns to the form.
     */
    public void cancel(View view) {
        new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure to skip Login? Login will help you to :\n" +
                        "\t* Take online backups\n" +
                        "\t* Restores file to any device\n" +
                        "\t* Reset password of your Jotters\n" +
                        "\t* Secure your Jotters by encrypting them\n\n" +
                        "You can go through our Privacy Policy.")
                .setNegativeButton("I don't want", this::exitWithoutLogin)
                .setPositiveButton("I will Login", LoginActivity::dismissDialog)
                .setNeutralButton("Privacy Policy", this::openPrivacyPolicy)
                .setOnCancelListener(this::onAlertCancelled)
                .show();
    }
    @Override
    public void finish() {
        // Clearing active before finishing makes handleLoginResponse drop any reply that arrives
        // after this point.
        this.active = false;
        super.finish();
    }
    /**
     * Passes whatever is typed in the email field, even an empty text, to the reset screen as
     * USER_ID.
     */
    public void forgetPassword(View view) {
        Intent intent = new Intent("app.dravavik.jotter.user.ResetPasswordActivity");
        new EventTracker();
        intent.putExtra("USER_ID", usernameField.getText().toString());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only the restore screen started by saveUserAndProceed uses this code; when it returns,
        // with any result code, this screen closes too.
        if(requestCode == this.requestCode){
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the skip dialog instead of closing at once, so leaving this way sets
        // RESULT_CANCELED.
        this.cancel(null);
    }

    /* Login Logic */
    private void handleLoginResponse(JSONObject response) {
        // A finished screen has no use for the reply, so it is ignored.
        if(!this.active) return;
        try {

            // MSG is "Y" on success, and any other value is itself the message shown to the user.
            // A missing MSG throws into the outer catch, which shows ERR_MSG instead.
            if(response.getString("MSG").equals("Y")) {
                CryptoHelper cryptoHelper = new CryptoHelper(BaseActivity.backupManager);
                Timestamp dob;
                Timestamp secondEmailDate;
                // Birth date and second-email date are optional: a missing field, a failed decrypt
                // or non-numeric text leaves them null instead of failing the login.
                try {
                    dob = new Timestamp(
                            Long.parseLong(this.decryptField(cryptoHelper,response.getString("DOB")))
                    );
                } catch (Exception e) {
                    dob = null;
                }
                try {
                    secondEmailDate = new Timestamp(
                            Long.parseLong(this.decryptField(cryptoHelper,response.getString("SED")))
                    );
                } catch (Exception e) {
                    secondEmailDate = null;
                }
                // Every other field is required, so one missing or unparseable value throws to the
                // outer catch and the login fails with ERR_MSG or the generic message. Each field
                // is decrypted with the login sessionKey except TOKEN, which uses the key for
                // UQ_KEY. The password is stored only as its PasswordHasher hash, and the dates
                // arrive as decimal milliseconds.
                this.userData = new AccountInfo(
                /* USER_EMAIL */this.decryptField(cryptoHelper,response.getString("EMAIL")),
                                null,
                /* User Name */this.decryptField(cryptoHelper,response.getString("NAME")),
                /* Country Code */this.decryptField(cryptoHelper,response.getString("CC")),
                /* Mobile No */this.decryptField(cryptoHelper,response.getString("MOBILE")),
                                new PasswordHasher()
                                    .hash(this.password),
                /* KEY */cryptoHelper.decryptWithAlgorithm(response.getString("TOKEN"),cryptoHelper.actionKeyFor(ApiAction.UQ_KEY),"AES"),
                /* Updated Date */new Timestamp(
                                    Long.parseLong(
                                            this.decryptField(cryptoHelper,response.getString("UPDATED_DATE"))
                                    )
                                ),
                /* Created Date */new Timestamp(
                                    Long.parseLong(
                                            this.decryptField(cryptoHelper,response.getString("CREATED_DATE"))
                                    )
                                ),
                                dob,
                                secondEmailDate,
                /* Active Y/N */Byte.parseByte(this.decryptField(cryptoHelper,response.getString("IS_ACTIVE"))),
                                (byte) 3,
                                (byte) 1,
                null
                );
                // The decrypted token is encrypted again, with a key derived from the account
                // itself, before the account is saved.
                try {
                    this.userData.setToken(
                            cryptoHelper.encryptAesDefault(this.userData.getToken(), cryptoHelper.sessionKey(this.userData))
                    );
                } catch (Exception e) {
                    setLoadingState(false, "Unknown Error! Please contact to support team\n" +
                                                    "Error Code: LG0X1");
                }
                // Must come after every decrypt above, because syncUserDetails replaces
                // sessionKey, which decryptField reads.
                this.saveUserAndProceed();
                this.syncUserDetails(this.userData);
            } else {
                setLoadingState(false, response.getString("MSG"));
            }

        } catch (Exception e) {
            // Any failure in the success branch also lands here, so the server's ERR_MSG is shown
            // when present and a generic text when the reply has none.
            try {
                setLoadingState(false, response.getString("ERR_MSG"));
            } catch (JSONException ex) {
                setLoadingState(false,"Unknown Error! Please contact to support team.");
            }
        }
    }

    /**
     * Works in three steps: the email must match the pattern below, the password must contain a
     * non-space character, and then the request is sent and the method returns. Validation errors
     * fall through to showErrorDialog without any request.
     */
    public void login(View view){
        String username = this.usernameField.getText().toString();
        String error = null;
        if(!username.matches("^[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+(?:\\.[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+)*@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$")) {
            error = "Please enter a valid email ID.";
        } else {
            String password = this.passwordField.getText().toString();
            // This is only a blank check; the password itself is sent untrimmed.
            if(password.trim().isEmpty()) {
                error = "Please enter a valid password ID.";
            } else {
                try {
                    // The verify button is hidden first, so a second tap cannot send another
                    // request while this one runs.
                    setLoadingState(true, null);
                    this.password = password;
                    CryptoHelper cryptoHelper = new CryptoHelper(BaseActivity.backupManager);

                    // The same timestamp derives sessionKey and is sent with the request, both
                    // encrypted as obj2 and as the first argument of login.
                    String currentTimeStamp = new BackupManager().timestampNow();
                    this.sessionKey = cryptoHelper.authToken(currentTimeStamp, ApiAction.LOGIN);

                    // obj1 to obj3 carry the email, the timestamp and the password, each
                    // AES-encrypted with sessionKey.
                    JSONObject requestObject = new JSONObject();
                    requestObject.put(
                            "obj1", cryptoHelper.encryptWith(username, this.sessionKey,
                            "AES")
                    );
                    requestObject.put(
                            "obj2", cryptoHelper.encryptWith(currentTimeStamp, this.sessionKey,
                            "AES")
                    );
                    requestObject.put(
                            "obj3", cryptoHelper.encryptWith(password, this.sessionKey,
                            "AES")
                    );
                    (new BackupApi(backupManager, "7"))
                            .login(
                                    currentTimeStamp,
                                    requestObject,
                                    this.getApplicationContext(),
                                    this::handleLoginResponse
                            );
                } catch (JSONException e) {
                    // Only building the JSON body can throw here; the loading state is undone so
                    // the user can try again.
                    error = "Unknown Error! Please contact to support team.";
                    setLoadingState(false, error);
                }
                // The success path ends here, and the result arrives later in handleLoginResponse.
                return;
            }
        }

        this.showErrorDialog(error);
    }

    /**
     * Asks the service for extra account details after a login. obj1 is the stored token as
     * AccountInfo returns it for this context, while the email and timestamp are encrypted with
     * the new key. Any exception is dropped, so the login already saved is kept when this step
     * fails.
     */
    private void syncUserDetails(AccountInfo userData) {
        try {
            BackupManager backupManager = new BackupManager();
            String currentTimeStamp = backupManager.timestampNow();
            CryptoHelper cryptoHelper = new CryptoHelper(backupManager);

            // Replaces sessionKey. handleExtraDetailsResponse decrypts FPASS with this new key.
            this.sessionKey = cryptoHelper.authToken(currentTimeStamp, ApiAction.GET_USER_EXTRA_DETAILS);

            JSONObject requestObject = new JSONObject();
            requestObject.put("obj1", userData.getToken(this));
            requestObject.put(
                    "obj2", cryptoHelper.encryptWith(userData.getEmailId(), this.sessionKey,
                    "AES")
            );
            requestObject.put(
                    "obj3", cryptoHelper.encryptWith(currentTimeStamp, this.sessionKey,
                    "AES")
            );

            (new BackupApi(backupManager, "7"))
                    .getExtraDetails(
                            currentTimeStamp,
                            requestObject,
                            this.getApplicationContext(),
                            this::handleExtraDetailsResponse
                    );
        } catch (Exception e){
        }
    }

    /**
     * On MSG "Y", FPASS is decrypted with the key that syncUserDetails set and passed to
     * accountManager.updateFolderPass. Any other reply or failure leaves the folder password as it
     * was and shows nothing.
     */
    private void handleExtraDetailsResponse(JSONObject middleWareClientResponse) {
        try {
            if(middleWareClientResponse.getString("MSG").equals("Y")) {
                accountManager.updateFolderPass(
                        this.decryptField(new CryptoHelper(BaseActivity.backupManager),middleWareClientResponse.getString("FPASS"))
                );
            }
        } catch (Exception e){
        }
    }

    /**
     * Opens the registration screen on top of this one, which stays open underneath.
     */
    public void register(View view){
        Intent intent = new Intent("app.dravavik.jotter.user.RegisterActivity");
        startActivity(intent);
    }

    /**
     * true shows the spinner in place of the verify button and clears the error. false brings the
     * button back and shows errorMessage both in the text and as a toast.
     */
    private void setLoadingState(boolean loading, String errorMessage){
        if(loading) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.findViewById(R.id.viewLiUserVerifyBtn).setVisibility(View.GONE);
            this.errorText.setText("");
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.findViewById(R.id.viewLiUserVerifyBtn).setVisibility(View.VISIBLE);
            this.showErrorDialog(errorMessage);
        }
    }

    /**
     * Writes the message under the form and also shows it as a toast.
     */
    private void showErrorDialog(String errorMessage) {
        this.errorText.setText(errorMessage);
        ToastUtil.make(this,errorMessage).show();
    }
}
