/*
 * Runs in one of two modes, chosen by the launching intent. With a "SAFE" extra, it verifies a
 * list of byte-keyed maps (key 1 holds the stored password, key 2 the algorithm, key 3 the name
 * shown in prompts). Entries are checked from last to first, one per Done tap, and the dialog
 * finishes with RESULT_OK once index 0 passes. Without that extra, it asks for a new password
 * twice, transforms it according to the "ALGO" extra (AES by default) and returns it as the
 * result's data URI. Every exit goes through finishWithResult, which also sends back the safe
 * list.
 */
package app.dravavik.jotter.dialogActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import app.dravavik.jotter.R;

import base.BaseActivity;

import app.backup.AppSession;
import app.backup.CryptoHelper;

import crypto.PasswordHasher;

import app.dravavik.support.Messages;
import app.dravavik.support.BackupManager;

public class PasswordActivity
        extends base.BaseDialogActivity {

    private EditText passwordField, rePasswordField;
    private Button primaryButton, resetButton;
    private TextView errorText, messageText;

    /**
     * This is null in set mode, so finishWithResult then sends back a null "SAFE" extra.
     */
    private ArrayList<Map<Byte, Serializable>> safeList;

    private boolean isSetMode = false;
    /**
     * This is the position in safeList that is currently being verified. It counts down from
     * size-1 to 0.
     */
    private int index;

    /**
     * These codes are stored under key 2 of each safe entry and passed in as "ALGO". AES uses
     * CryptoHelper.scrambleText and NONE uses PasswordHasher.
     */
    public static final Byte
            ALGO_NONE = 0,
            ALGO_AES = 1;

    private void finishWithResult(String result, int code) {
        Intent it = new Intent();
        // The result string travels as the intent's data via Uri.parse. A null result leaves the
        // data unset.
        if (result != null)
            it.setData(Uri.parse(result));
        it.putExtra("SAFE", safeList);
        setResult(code, it);
        finish();
    }

    @SuppressLint("SetTextI18n")
    private void showVerify() {
        Map<Byte, Serializable> safe = safeList.get(index);

        // The reset button is only made visible for AES entries. This method never hides it.
        if (safe.get((byte) 2).equals(ALGO_AES))
            resetButton.setVisibility(View.VISIBLE);

        messageText.setText(BackupManager.concat("Please verify password for ",
                (safe.get((byte) 3))));
        rePasswordField.setVisibility(View.GONE);
        primaryButton.setText(R.string.eVerify);
    }

    @SuppressLint("SetTextI18n")
    private void showSetup() {
        rePasswordField.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.eSet);
        resetButton.setVisibility(View.INVISIBLE);
        messageText.setText("Please set a new Password which should be at least 4 character long");
    }

    private void verifySetPassword() {

        new Messages();
        String pass = passwordField.getText().toString().trim();

        // The length is checked after trimming, so "  ab " counts as 2 characters and is rejected.
        if (pass.length() < 4) {
            errorText.setText("Password must be 4 or more character long.\nnot begin/end with a space");
            return;
        }

        // The re-entered text is compared untrimmed against the trimmed first entry.
        String repass = rePasswordField.getText().toString();
        if (!pass.equals(repass)) {
            errorText.setText("Password not matched.");
            passwordField.setText("");
            rePasswordField.setText("");
            passwordField.requestFocus();
            return;
        }

        Intent intent = getIntent();
        byte algo = intent.getByteExtra("ALGO", ALGO_AES);

        // Any other algorithm code returns without finishing, which leaves the dialog open.
        if (algo == ALGO_AES)
            pass = new CryptoHelper(BaseActivity.backupManager).scrambleText(pass);
        else if (algo == ALGO_NONE)
            pass = new PasswordHasher().hash(pass);
        else
            return;

        finishWithResult(pass, RESULT_OK);
    }

    private void verifyPassword() {

        Map<Byte, Serializable> safe = safeList.get(index);
        // The cast expects key 2 to hold a Byte.
        byte algo = (Byte) safe.get((byte) 2);
        String expectedPassword = String.valueOf(safe.get((byte) 1)), enteredPassword = passwordField.getText().toString(), scrambledPassword;
        boolean isPassVerified = false;

        // An empty entry never verifies, whatever the algorithm.
        if (!enteredPassword.isEmpty()) {
            if (algo == ALGO_AES) {
                scrambledPassword = new CryptoHelper(BaseActivity.backupManager).scrambleText(enteredPassword);
                isPassVerified = scrambledPassword.equals(expectedPassword);
            } else if (algo == ALGO_NONE) {
                isPassVerified = (new PasswordHasher()
                        .verify(enteredPassword, expectedPassword));
            }
        }

        if (isPassVerified) {
            // The post-decrement tests the current index and then moves to the previous entry.
            // With three entries, index starts at 2. Passes at 2 and 1 prompt for the next entry,
            // and a pass at 0 finishes with RESULT_OK.
            if (index-- == 0) {
                finishWithResult(null, RESULT_OK);
                return;
            }
            passwordField.setText("");
            passwordField.requestFocus();
            messageText.setText(BackupManager.concat("Please provide password for ",
                    safeList.get(index).get((byte) 3))
            );
        } else {
            // Selecting all lets the next typed text replace the wrong entry.
            passwordField.selectAll();
            new Messages();
            errorText.setText("Incorrect password.");
        }
    }

    private void bindViews() {
        errorText = findViewById(R.id.txtPassErr);
        messageText = findViewById(R.id.txtPassMsg);
        rePasswordField = findViewById(R.id.edtRePass);
        passwordField = findViewById(R.id.edtPass);
        primaryButton = findViewById(R.id.btnPassDoneSet);
        resetButton = findViewById(R.id.btnPassReset);
        passwordField.requestFocus();

    }

    public void clickCancel(View v) {
        finishWithResult(null, RESULT_CANCELED);
    }

    public void clickDone(View v) {
        if (isSetMode)
            verifySetPassword();
        else
            verifyPassword();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDialogLayout(this, R.layout.notes_activity_password);

        bindViews();

        Intent intent = getIntent();
        if (intent.hasExtra("SAFE")) {
            safeList = (ArrayList<Map<Byte, Serializable>>) intent.getSerializableExtra("SAFE");
            // Verification starts at the last entry.
            index = safeList.size() - 1;
            showVerify();
        } else {
            isSetMode = true;
            showSetup();
        }
    }

    public void resetPassword(View v) {
        // Reset requires a logged-in user. For an AES entry it finishes with RESULT_FIRST_USER so
        // that the caller handles the reset. A logged-in user on a non-AES entry gets no response.
        if (!AppSession.userId.equals(AppSession.getInstance().NO_USER)) {
            if (safeList.get(index).get((byte) 2).equals(ALGO_AES))
                finishWithResult(null, RESULT_FIRST_USER);
        } else
            errorText.setText("Please login to Reset");

    }

}
