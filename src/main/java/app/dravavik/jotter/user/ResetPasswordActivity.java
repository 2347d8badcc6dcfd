/*
 * Runs a password reset in three steps on one screen: an email-shaped user id, then one or two
 * OTPs, then a new password, followed by a done screen. The single next button dispatches on
 * viewMode to submitUserId, submitOtp or submitNewPassword. Each of these validates its input,
 * encrypts the request through buildRequest and sends it with a callback. On "Y" the callback
 * advances viewMode and swaps the visible layout; otherwise it shows the server or fallback
 * message. Callbacks do nothing once active is cleared by finish, and the OTP countdown keeps its
 * start time across recreation.
 */
package app.dravavik.jotter.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.dravavik.jotter.R;

import crypto.PasswordHasher;

import toast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import app.backup.ApiAction;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;

public final class ResetPasswordActivity extends BaseActivity {
    /**
     * Built in the constructor from backupManager; it derives the per-request key and does the AES
     * encryption of request fields and decryption of the returned token.
     */
    private final CryptoHelper cipher;
    private EditText userIdInput;
    private EditText otpInput;
    private EditText referenceOtpInput;
    private EditText newPassInput;
    private EditText reNewPassInput;

    /**
     * Set from the trimmed input in submitUserId and used in every later request and in
     * savePassword.
     */
    private String userId;
    /**
     * Decrypted from registerTkn after a successful OTP check and sent back with the new password.
     */
    private String token;
    private String password;

    private ProgressBar progressBar;
    private TextView errorMsgText;
    private TextView lastMsgText;
    private TextView otpTimerText;
    private Button nextButton;
    private Button resendButton;
    private ConstraintLayout enterOtpLayout;
    private ConstraintLayout newPassLayout;

    private CountDownTimer otpTimer;
    /**
     * Wall-clock millis at which the current 120-second resend wait began; 0 means no wait is
     * running, and onFinish resets it to 0.
     */
    private long verificationStartTime = 0;


    private BackupApi apiClient;
    /**
     * Key of the most recently built request, replaced by every buildRequest call;
     * handleOtpValidationResponse uses it to decrypt registerTkn.
     */
    private String key;

    /**
     * These are final fields with constant initializers, so they are constant expressions and can
     * serve as case labels in next().
     */
    private final byte stepEnterUserId = 1;
    private final byte stepEnterOtp = 2;
    private final byte stepNewPassword = 3;
    private final byte stepDone = 4;

    /**
     * Set in bindViews and cleared in finish; each response handler returns at once when false, so
     * a reply after closing leaves the views alone.
     */
    private boolean active = false;
    private byte viewMode = stepEnterUserId;
    /**
     * Set when the OTP request reply carries MSG2 "Y"; while true, submitOtp also requires the
     * second OTP field.
     */
    private boolean referenceAvailable = false;

    /**
     * Ticks once a second and shows whole seconds by integer division, so 65400 ms left reads "65
     * seconds". On finish it shows the resend button and clears verificationStartTime, so the next
     * startOtpTimer opens a fresh 120-second window.
     */
    private CountDownTimer createCountDownTimer(long totalTime) {
        return new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                otpTimerText.setText("Resend OTP in "+(millisUntilFinished / 1000)+" seconds");
            }

            @Override
            public void onFinish() {
                findViewById(R.id.btnResetPassReSend).setVisibility(View.VISIBLE);
                verificationStartTime = 0;
                otpTimerText.setText("");
            }
        };
    }

    /**
     * Calls super.finish, because this.finish would show the same confirmation dialog again while
     * mid-flow.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        this.active = false;
        super.finish();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs on its own thread after a successful reset and stores a hash of the new password
     * against userId in the local account store.
     */
    private void savePassword() {
        accountManager.updateSafe(this.userId, (new PasswordHasher()).hash(this.password));
    }

    /**
     * Turns loading on first, so any caller whose send throws must call setLoading(false, ...) to
     * bring the next button back. It derives the key from timestamp and action and encrypts each
     * value in argument order as obj1, obj2, and so on. For example, (userId, timeStamp) gives
     * obj1 = encrypted userId and obj2 = encrypted timestamp, so argument order is the request
     * layout.
     */
    private JSONObject buildRequest(String timestamp, ApiAction api_action, String... dataToEncrypt) throws JSONException {
        setLoading(true, null);

        this.key = this.cipher.authToken(timestamp, api_action);
        JSONObject dataPackage = new JSONObject();
        int i = 1;
        for (String s : dataToEncrypt) {
            dataPackage.put("obj" + i, this.cipher.encryptWith(s, this.key, "AES"));
            i++;
        }
        return dataPackage;
    }

    private void handleResendResponse(JSONObject result) {
        if (!active) return;

        // The button is shown first so it stays available after a failed resend; on "Y",
        // startOtpTimer hides it again.
        resendButton.setVisibility(View.VISIBLE);
        String msg;

        try {
            msg = result.get("MSG").toString();
            if (msg.equals("Y")){
                startOtpTimer();
                msg = "";
            }
            setLoading(false, msg);
        } catch (Exception e) {
            try {
                setLoading(false, result.getString("ERR_MSG"));
            } catch (JSONException t) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
        }
    }

    /**
     * Checks run in order: empty, mismatch, then length 6 to 25. For example, "abc" typed twice
     * passes the first two and fails on length.
     */
    private void submitNewPassword() {
        this.password = this.newPassInput.getText().toString();
        String confirmPassword = this.reNewPassInput.getText().toString();
        String errorMsg;

        if (password.isEmpty())
            errorMsg = "Please provide a password";
        else if (!password.equals(confirmPassword))
            errorMsg = "Password doesn't match";
        else if (this.password.length() > 25 || password.length() < 6)
            errorMsg = "Please keep password length in-between 6-25.";
        else {
            try {
                String timeStamp = new BackupManager().timestampNow();

                // Fields go as obj1..obj5: timestamp, userId, first three characters of timestamp
                // joined to first three of userId, password, token. The pattern in submitUserId
                // needs a character on each side of "@", so userId has at least three characters.
                apiClient.resetPassword(
                        timeStamp,
                        buildRequest(timeStamp, ApiAction.RESET_PASSWORD,
                                timeStamp, this.userId, timeStamp.substring(0, 3) + this.userId.substring(0, 3),
                                this.password, this.token),
                        getApplicationContext(),
                        this::handlePasswordResetResponse
                );
            } catch (Exception e) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
            // Request outcomes are shown through setLoading, so the validation error path below is
            // skipped.
            return;
        }

        showError(errorMsg);
    }

    /**
     * On "Y" it moves to the done step, hides the password fields and relabels the button "Okay",
     * so next() then finishes. Another MSG keeps the step with that message. A missing MSG puts
     * the new-password step back on screen.
     */
    private void handlePasswordResetResponse(JSONObject result) {
        if (!active) return;

        String msg;

        try {
            msg = result.get("MSG").toString();

            if (msg.equals("Y")) {
                viewMode = stepDone;
                // savePassword reads this.password, which stays set from submitNewPassword.
                new Thread(this::savePassword).start();

                newPassLayout.setVisibility(View.GONE);
                lastMsgText.setText("Password has changed successfully.");
                nextButton.setText("Okay");

                setLoading(false, "");
            } else
                setLoading(false, msg);

        } catch (Exception e) {
            viewMode = stepNewPassword;
            newPassLayout.setVisibility(View.VISIBLE);
            lastMsgText.setText("");
            nextButton.setText("Next");

            try {
                setLoading(false, result.getString("ERR_MSG"));
            } catch (JSONException t) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
        }
    }

    /**
     * Stores the trimmed id before checking it, then requires an email-like shape. On success it
     * asks the server for an OTP with userId and timestamp.
     */
    private void submitUserId() {
        userId = this.userIdInput.getText().toString().trim();
        String errorMsg;

        if (userId.isEmpty())
            errorMsg = "Please enter a User Id";
        else if (!userId.matches("^[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+(?:\\.[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+)*@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$"))
            errorMsg = "Please enter a valid User Id";
        else {
            try {
                String timeStamp = new BackupManager().timestampNow();

                apiClient.sendForgetPassOtp(
                        timeStamp,
                        buildRequest(timeStamp, ApiAction.SEND_FORGET_PASS_OTP, userId, timeStamp),
                        getApplicationContext(),
                        this::handleOtpRequestResponse
                );
            } catch (Exception e) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
            return;
        }

        showError(errorMsg);
    }

    /**
     * On "Y" it switches to the OTP step. The inner try handles the optional reference id: any
     * failure there leaves the second OTP field hidden, and the step still proceeds. A reply
     * without MSG falls back to the user-id step with both OTP views hidden.
     */
    private void handleOtpRequestResponse(JSONObject result) {
        if (!active) return;

        String msg;

        try {
            msg = result.get("MSG").toString();
            if (msg.equals("Y")) {
                viewMode = stepEnterOtp;
                userIdInput.setVisibility(View.GONE);
                enterOtpLayout.setVisibility(View.VISIBLE);

                try {
                    msg = result.getString("MSG2");
                    if (msg.equals("Y")) {
                        referenceOtpInput.setVisibility(View.VISIBLE);
                        msg = result.get("REFER_ID").toString();
                        String[] id = msg.split("@");
                        // mask the local part except its first two and last characters
                        msg = id[0].replaceAll("(?<=.{2}).(?=.)", "*") + "@" + id[1];
                        this.referenceOtpInput.setHint("OTP from " + msg);

                        referenceAvailable = true;
                    }
                } catch (Exception e) {
                    // ignored
                }

                // With verificationStartTime still 0, this starts a full 120-second wait before
                // resend is offered.
                startOtpTimer();
                setLoading(false, "");
            } else
                setLoading(false, msg);

        } catch (Exception e) {
            try {
                setLoading(false, result.getString("ERR_MSG"));
            } catch (JSONException t) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }

            viewMode = stepEnterUserId;
            userIdInput.setVisibility(View.VISIBLE);
            enterOtpLayout.setVisibility(View.GONE);
            referenceOtpInput.setVisibility(View.GONE);
        }
    }

    /**
     * The text is always replaced, so null or "" clears the message, and only a non-empty message
     * also raises a toast.
     */
    private void showError(String error) {
        errorMsgText.setText(error);
        if (error != null && !error.equals(""))
            ToastUtil.make(this, error).show();
    }

    /**
     * While loading, the next button is hidden, so a step cannot be submitted twice before its
     * reply arrives.
     */
    private void setLoading(boolean loading, String error) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            errorMsgText.setText("Processing... Please wait");
        } else {
            progressBar.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);

            showError(error);
        }
    }

    /**
     * Remaining time is 120000 minus the time since verificationStartTime. For example, a restart
     * 30000 ms into the window leaves 90000 ms. Once the window has passed, 1000 ms is used, so
     * the countdown ends almost at once and shows resend.
     */
    private void startOtpTimer() {
        long remainingTime = System.currentTimeMillis();

        if(verificationStartTime == 0)
            verificationStartTime = remainingTime;

        remainingTime = (120000L -(remainingTime - verificationStartTime));
        if(remainingTime < 0)
            remainingTime = 1000;

        findViewById(R.id.btnResetPassReSend).setVisibility(View.GONE);

        // The old timer is cancelled first so two countdowns never write to the same text view.
        otpTimer.cancel();
        otpTimer = createCountDownTimer(remainingTime);
        otpTimer.start();
    }

    /**
     * otp2 defaults to otp1 when no reference OTP is needed, so the request always carries userId,
     * timestamp, otp1 and otp2.
     */
    private void submitOtp() {
        String otp1 = this.otpInput.getText().toString().trim();
        String otp2 = otp1;
        String errorMsg;

        if (otp1.isEmpty())
            errorMsg = "Please enter OTP";
        else {
            if (referenceAvailable) {
                otp2 = referenceOtpInput.getText().toString().trim();
                if (otp2.isEmpty()) {
                    errorMsg = "Please enter OTP for your reference id";
                    showError(errorMsg);
                    return;
                }
            }

            try {
                String timeStamp = new BackupManager().timestampNow();

                apiClient.validateForgetPassOtp(
                        timeStamp,
                        buildRequest(timeStamp, ApiAction.VALIDATE_FORGET_PASS_OTP,userId, timeStamp, otp1, otp2),
                        getApplicationContext(),
                        this::handleOtpValidationResponse
                );
            } catch (Exception e) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
            return;
        }

        showError(errorMsg);
    }

    /**
     * On "Y" the token is decrypted with the stored key; if reading or decrypting it throws, the
     * catch puts the OTP step back on screen. Any other MSG stays on the OTP step with that
     * message.
     */
    private void handleOtpValidationResponse(JSONObject result) {
        if (!active) return;

        String msg;

        try {
            msg = result.get("MSG").toString();

            if (msg.equals("Y")) {
                viewMode = stepNewPassword;
                enterOtpLayout.setVisibility(View.GONE);
                newPassLayout.setVisibility(View.VISIBLE);

                this.token = this.cipher.decryptWithAlgorithm(result.getString("registerTkn"), this.key, "AES");
                msg = "";
            }

            setLoading(false, msg);
        } catch (Exception e) {
            viewMode = stepEnterOtp;

            enterOtpLayout.setVisibility(View.VISIBLE);
            newPassLayout.setVisibility(View.GONE);

            try {
                setLoading(false, result.getString("ERR_MSG"));
            } catch (JSONException t) {
                setLoading(false, "Unknown Error! Please contact to support team.");
            }
        }
    }

    /**
     * Must run after initActivity sets the layout. It also creates the first timer so
     * startOtpTimer always has one to cancel. A missing USER_ID extra makes trim throw, which is
     * caught and leaves the field empty.
     */
    private void bindViews() {
        this.progressBar = findViewById(R.id.progressBarLogin);
        this.otpTimerText = findViewById(R.id.txtResetPassOtpTimer);
        this.errorMsgText = findViewById(R.id.txtResetPassErrorMsg);
        this.lastMsgText = findViewById(R.id.txtResetPassLastMsg);
        this.userIdInput = findViewById(R.id.edtRePassUserId);
        this.otpInput = findViewById(R.id.edtRePassOtp);
        this.referenceOtpInput = findViewById(R.id.edtRePassReferenceOtp);
        this.newPassInput = findViewById(R.id.edtResetPassNewPass);
        this.reNewPassInput = findViewById(R.id.edtResetPassReNewPass);
        this.nextButton = findViewById(R.id.btnResetPassNext);
        this.resendButton = findViewById(R.id.btnResetPassReSend);
        this.enterOtpLayout = findViewById(R.id.consResetPassEnterOtp);
        this.newPassLayout = findViewById(R.id.consResetPassNewPass);

        active = true;

        otpTimer = createCountDownTimer(120000L);

        try {
            Intent intent = getIntent();
            new EventTracker();
            this.userIdInput.setText(intent.getStringExtra("USER_ID").trim());
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Goes through finish, so mid-flow it asks before leaving.
     */
    public final void cancel(View view) {
        finish();
    }

    @Override
    public void finish() {
        // During the OTP and new-password steps, leaving needs confirmation; the user-id and done
        // steps close at once.
        if (this.viewMode == stepNewPassword || this.viewMode == stepEnterOtp)
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure to step back?")
                    .setTitle("Cancel")
                    .setPositiveButton("Yes", (dialog, which) -> onLeaveConfirmed(dialog, which))
                    .setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which))
                    .create()
                    .show();
        else {
            this.active = false;
            super.finish();
        }
    }

    /**
     * With stepDone there is no break, but it is the last case, so nothing falls through.
     */
    public final void next(View view) {
        switch (this.viewMode) {
            case stepEnterUserId:
                submitUserId();
                break;
            case stepEnterOtp:
                submitOtp();
                break;
            case stepNewPassword:
                submitNewPassword();
                break;
            case stepDone:
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initActivity(this, false, R.layout.notes_activity_reset_password);
        bindViews();
    }

    /**
     * userId is read from the bundle only if it is still null. The key, the reset token and the
     * password stay out of the saved state, which may be written to disk; the token outlives a
     * turn of the screen in memory, so the new-password step can continue.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.verificationStartTime = savedInstanceState.getLong("verificationStartTime", 0);
        if(this.userId == null)
            this.userId = savedInstanceState.getString("userId");
        this.token = (String) getLastCustomNonConfigurationInstance();
        this.viewMode = savedInstanceState.getByte("viewMode", stepEnterUserId);
        this.referenceAvailable = savedInstanceState.getBoolean("isReferenceAvailable", false);
        // The restored step shows its views again, and the OTP countdown goes on.
        if (viewMode != stepEnterUserId) userIdInput.setVisibility(View.GONE);
        enterOtpLayout.setVisibility(viewMode == stepEnterOtp ? View.VISIBLE : View.GONE);
        newPassLayout.setVisibility(viewMode == stepNewPassword ? View.VISIBLE : View.GONE);
        if (referenceAvailable) referenceOtpInput.setVisibility(View.VISIBLE);
        if (viewMode == stepEnterOtp) startOtpTimer();
        if (viewMode == stepDone) {
            lastMsgText.setText("Password has changed successfully.");
            nextButton.setText("Okay");
        }
    }

    /**
     * Keeps the token in memory across a configuration change; onRestoreInstanceState reads it
     * back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.token;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks don't reach views of a destroyed screen.
        otpTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("verificationStartTime", this.verificationStartTime);
        outState.putString("userId", this.userId);
        outState.putByte("viewMode", this.viewMode);
        outState.putBoolean("isReferenceAvailable", this.referenceAvailable);
    }

    /**
     * Sends the same request as submitUserId but replies to handleResendResponse. The resend
     * button is hidden only after the send call returns, so a throw in buildRequest leaves it
     * available.
     */
    public final void resendOtp(View view) {
        try {
            String timeStamp = new BackupManager().timestampNow();

            apiClient.sendForgetPassOtp(
                    timeStamp,
                    buildRequest(timeStamp, ApiAction.SEND_FORGET_PASS_OTP,userId, timeStamp),
                    getApplicationContext(),
                    this::handleResendResponse
            );

            resendButton.setVisibility(View.GONE);
        } catch (Exception e) {
            setLoading(false, "Unknown Error! Please contact to support team.");
        }
    }

    /**
     * backupManager is inherited, so the helpers are built from the base class's instance.
     */
    public ResetPasswordActivity() {
        this.cipher = new CryptoHelper(backupManager);
        this.apiClient = new BackupApi(backupManager, "7");
    }
}
