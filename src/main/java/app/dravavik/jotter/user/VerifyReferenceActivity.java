/*
 * Runs a two-step check of a reference id, with one Next button whose effect depends on viewMode.
 * In the first step the id is checked locally and then sent, encrypted through buildRequest, to
 * ask the server for an OTP. A "Y" in the response's MSG turns the same input field into OTP
 * entry. The second step sends the OTP, a timestamp, the user id and the signed-in token. A "Y"
 * there moves to the done mode and sets isVerified. finish() returns RESULT_OK with REF_ID only
 * after that, and the id, mode and flag are kept across recreation through the saved instance
 * state.
 */
package app.dravavik.jotter.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.dravavik.jotter.R;

import base.BaseActivity;

import app.dravavik.support.BackupManager;
import support.Constants;

import app.backup.ApiAction;
import app.backup.AppSession;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import toast.ToastUtil;

import model.AccountInfo;

public class VerifyReferenceActivity extends BaseActivity {

    /**
     * Both helpers are built during field initialization from the inherited backupManager, so that
     * field must already hold its value when this instance is constructed.
     */
    private final CryptoHelper cipher = new CryptoHelper(backupManager);
    private final BackupApi requestSender = new BackupApi(backupManager, "7");
    private EditText userIdInput;
    private TextView messageText;
    private Button doneButton;
    private ProgressBar progressBar;
    /**
     * Overwritten by every buildRequest, so it holds the key of the last request built.
     */
    private String secretKey;
    private final byte MODE_INPUT_ID = 1;
    private final byte MODE_ENTER_OTP = 2;
    private final byte MODE_DONE = 3;
    /**
     * Moves from 1 to 2 on a "Y" to the id request and from 2 to 3 on a "Y" to the OTP request.
     * Error responses send it back to the step that failed.
     */
    private byte viewMode = MODE_INPUT_ID; // 1 - user id, 2 - OTP page, 3 - message & status
    /**
     * The trimmed, lowercased id last submitted, or the REF_ID extra passed in. finish() returns
     * it to the caller once verified.
     */
    private String referenceId = "";
    /**
     * Set only by a successful OTP response, and read by finish().
     */
    boolean isVerified = false;

    /**
     * Builds an encrypted request body for the api server
     *
     * @param timestamp value the key is derived from
     * @param action    action the key is made for
     * @param cipher    helper that makes the key and encrypts the values
     * @param data      values put as obj1, obj2, ... in the order given
     * @return request body with the encrypted values
     * @throws JSONException if a value can't be put into the JSONObject
     */
    private JSONObject buildRequest(String timestamp, final ApiAction action, final CryptoHelper cipher, String... data) throws JSONException {
        // The progress state is entered before the key is derived. If building throws, the
        // callers' catch blocks call showProgressOrMessage(false, ...) to bring the button back.
        showProgressOrMessage(true, null);
        secretKey = cipher.authToken(timestamp, action);
        JSONObject jsonData = new JSONObject();
        // Numbering starts at 1. For submitReferenceId's three values the body gets obj1 = user
        // id, obj2 = timestamp and obj3 = reference id, each encrypted with the AES key.
        int num = 1;
        for (String dt : data) {
            jsonData.put("obj" + (num++), cipher.encryptWith(dt, secretKey, "AES"));
        }
        return jsonData;
    }

    private void submitReferenceId() {
        String msg = "";
        referenceId = userIdInput.getText().toString().trim().toLowerCase();
        if (referenceId.isEmpty()) {
            msg = "Please enter a User Id";
        } else if (!referenceId.matches("^[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+(?:\\.[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+)*@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$")) {
            msg = "Please enter a valid User Id";
        } else if (referenceId.equals(AppSession.userId)) {
            msg = "Reference Id should not same as your account Id";
        } else {
            try {
                String timestamp = new BackupManager().timestampNow();
                Intent intent = new Intent();
                new Constants();
                intent.putExtra("REF_ID", referenceId);
                // The result is set to canceled with REF_ID before the request goes out. finish()
                // replaces it with RESULT_OK only when isVerified.
                setResult(RESULT_CANCELED, intent);
                requestSender.sendOtpToReference(timestamp,
                        buildRequest(timestamp, ApiAction.SEND_OTP_TO_REFERENCE_ID, cipher, AppSession.userId, timestamp, referenceId), getApplicationContext(), (response) -> {
                            handleReferenceIdResponse(response);
                        });
            } catch (Exception e) {
                showProgressOrMessage(false, "Unknown Error! Please contact to support team.");
            }
            // Returning skips showMessage(msg) with its empty msg, so the progress text stays
            // until the callback or catch updates it.
            return;
        }
        // Reached only after a failed check, so msg is non-empty and shows both in the text view
        // and as a warning toast.
        showMessage(msg);
    }

    private void handleReferenceIdResponse(JSONObject response) {
        String msg;
        try {
            // A response without MSG throws into the catch, which restores the id step. Any MSG
            // other than "Y" keeps the id step and is shown as it is.
            msg = response.get("MSG").toString();
            if (msg.equals("Y")) {
                viewMode = MODE_ENTER_OTP;
                // The same EditText takes the OTP, so it is cleared and re-hinted. msg is blanked
                // so no toast appears.
                userIdInput.setText("");
                userIdInput.setHint("Enter OTP");
                msg = "";
            }
            showProgressOrMessage(false, msg);
        } catch (Exception e) {
            // Returns to the id step with the submitted id put back in the field.
            viewMode = MODE_INPUT_ID;
            userIdInput.setHint(R.string.ePreferTitleUserId);
            userIdInput.setText(referenceId);
            msg = "Unknown Error! Please contact to support team.";
            showProgressOrMessage(false, msg);

        }
    }

    private void showMessage(final String message) {
        messageText.setText(message);
        // A null or empty message only clears the text view, with no toast.
        if (message != null && !message.equals("")) {
            ToastUtil.warning(this, message).show();
        }
    }

    private void showProgressOrMessage(boolean isProgress, String message) {
        if (isProgress) {
            progressBar.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            messageText.setText("Processing... Please wait");
        } else {
            progressBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            showMessage(message);
        }
    }

    private void submitOtp() {
        String otp;
        // The OTP is trimmed but not lowercased, unlike the id.
        otp = userIdInput.getText().toString().trim();
        if (otp.isEmpty()) {
            showMessage("Please enter OTP");
            return;
        }
        try {
            // A new timestamp is taken rather than reusing the id request's, and it feeds both the
            // key and obj2.
            String timestamp = new BackupManager().timestampNow();
            // obj1 to obj3 are the OTP, the timestamp and the user id, all encrypted. obj4 is put
            // as returned by getSignedInToken(), without encryptWith.
            requestSender.verifyOtpToReference(timestamp,
                    buildRequest(timestamp, ApiAction.VERIFY_OTP_TO_REFERENCE_ID, cipher, otp, timestamp, AppSession.userId)
                            .put("obj4", new AccountInfo().getSignedInToken(this)), getApplicationContext(), this::handleOtpResponse);
        } catch (Exception e) {
            showProgressOrMessage(false, "Unknown Error! Please contact to support team.");
        }
    }

    private void handleOtpResponse(JSONObject response) {
        String msg = "";
        try {
            // Any MSG other than "Y" is shown, and viewMode stays MODE_ENTER_OTP so the user can
            // retry.
            msg = response.get("MSG").toString();
            if (msg.equals("Y")) {
                viewMode = MODE_DONE;
                // In the done mode the input is hidden and next() only finishes.
                userIdInput.setVisibility(View.GONE);
                isVerified = true;
                msg = "Reference Id updated successfully";
            }
            showProgressOrMessage(false, msg);
        } catch (Exception e) {
            // If MSG is missing, ERR_MSG is shown instead, or a generic text when that is missing
            // too. The input is shown again for another OTP.
            viewMode = MODE_ENTER_OTP;
            userIdInput.setVisibility(View.VISIBLE);
            try {
                msg = response.getString("ERR_MSG");

            } catch (JSONException e2) {
                msg = "Unknown Error! Please contact to support team.";
            }
            showProgressOrMessage(false, msg);
        }
    }

    private void bindViews() {
        userIdInput = findViewById(R.id.edtVerifyRef_userId);
        messageText = findViewById(R.id.txtVerifyRef_Msg);
        doneButton = findViewById(R.id.btnVerifyRef_Done);
        progressBar = findViewById(R.id.processVerifyUser);
        try {
            // bindViews runs from onCreate, before onRestoreInstanceState, so viewMode still holds
            // its initial MODE_INPUT_ID here.
            if (viewMode == MODE_INPUT_ID) {
                Intent intent = getIntent();
                new Constants();
                referenceId = intent.getStringExtra("REF_ID");
                // A missing or empty REF_ID jumps to the empty catch and leaves the field blank.
                // When the extra is absent, referenceId is left null.
                if (referenceId == null || referenceId.isEmpty())
                    throw new Exception();
                userIdInput.setText(referenceId);
            }
        } catch (Exception ignored) {

        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void finish() {
        // The back button, back(View) and Next in the done mode all end here. Without
        // verification, only a result set earlier in submitReferenceId reaches the caller.
        if (isVerified) {
            Intent intent = new Intent();
            new Constants();
            intent.putExtra("REF_ID", referenceId);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    public void next(View v) {
        switch (viewMode) {
            case MODE_INPUT_ID:
                submitReferenceId();
                break;
            case MODE_ENTER_OTP:
                submitOtp();
                break;
            case MODE_DONE:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this, false, R.layout.notes_activity_verify_reference);
        bindViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read back with the same keys and defaults that onSaveInstanceState writes.
        isVerified = savedInstanceState.getBoolean("isVerified", false);
        referenceId = savedInstanceState.getString("referenceId");
        viewMode = savedInstanceState.getByte("viewMode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isVerified", isVerified);
        // The field holds the OTP once it is asked for; the key stays out of the saved state,
        // which may be written to disk.
        outState.putString("referenceId", referenceId);
        outState.putByte("viewMode", viewMode);
    }
}
