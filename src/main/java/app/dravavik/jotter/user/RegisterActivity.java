/*
 * Registers a new account in three steps tracked by viewMode: request an OTP for an email, submit
 * the OTP with a name, password and optional birth date, then show a welcome message. next and
 * action are the two buttons, and each one dispatches on viewMode. The server replies arrive in
 * handleOtpResponse, handleRegisterResponse and handleResendResponse, which change the mode and
 * the views. buildOtpRequest derives the per-request key into the key field and encrypts the
 * inputs as obj1, obj2 and so on. One resend timer, measured from verificationStartTime, holds the
 * resend button back for two minutes, and that start time, the mode and part of the user survive a
 * recreation of the activity.
 */
package app.dravavik.jotter.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.dravavik.jotter.R;

import app.dravavik.support.BackupManager;

import app.backup.ApiAction;
import app.backup.BackupApi;
import app.backup.CryptoHelper;

import model.AccountInfo;
import base.BaseActivity;
import toast.ToastUtil;

public class RegisterActivity extends BaseActivity {

    /**
     * Account being registered: the email is set when the OTP is requested, and the name, password
     * and birth date are set on submit.
     */
    private AccountInfo user;
    /**
     * Key for the request in flight; each buildOtpRequest call replaces it.
     */
    private String key;
    /**
     * Wall-clock millis when the current resend wait began, or 0 when none is running. It is kept
     * across recreation so that the wait is not restarted.
     */
    private long verificationStartTime = 0;
    /**
     * Not null after initViews, so onDestroy and showWelcome can cancel it even before any
     * countdown has started.
     */
    private CountDownTimer resendTimer;

    /**
     * True from initViews until finish; the reply handlers return at once when it is false.
     */
    private boolean active = false;

    private LinearLayout detailsLayout;
    private Button actionButton;
    private Button nextButton;
    private TextView messageText;
    private TextView errorText;
    private EditText userIdField;
    private EditText otpField;
    private EditText rePasswordField;
    private EditText nameField;
    private EditText passwordField;
    private EditText dobField;
    private ProgressBar progressBar;

    /**
     * Values of viewMode: 1 is email entry, 2 means the OTP was sent and the detail fields are
     * shown, 3 means registration is done.
     */
    private final byte modeUserId =1;
    private final byte modeOtpSent = 2;
    private final byte modeDone = 3;

    private byte viewMode = modeUserId;


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode and the wait start let onRestoreInstanceState show the same step and only the
        // rest of the wait.
        outState.putLong("verificationStartTime",this.verificationStartTime);
        outState.putByte("viewMode",this.viewMode);
        // user is restored in onCreate, not in onRestoreInstanceState. The saved state may be
        // written to disk, so it keeps the user id and name but not the password or the key.
        AccountInfo saved = new AccountInfo();
        saved.setEmailId(this.user.getEmailId());
        saved.setName(this.user.getName());
        outState.putSerializable("userVO", saved);
    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the views bound in initViews exist when they are changed below.
        this.verificationStartTime  = savedInstanceState.getLong("verificationStartTime",0);
        this.viewMode               = savedInstanceState.getByte("viewMode", modeUserId);
        // The restored step shows its views again, and the resend countdown goes on.
        if (this.viewMode == modeOtpSent) {
            this.userIdField.setVisibility(View.GONE);
            this.detailsLayout.setVisibility(View.VISIBLE);
            this.actionButton.setText("Resend OTP");
            this.startResendCountdown();
        } else if (this.viewMode == modeDone) {
            this.showWelcome();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks, which would otherwise keep updating views after the activity is gone.
        this.resendTimer.cancel();
        super.onDestroy();
    }

    /**
     * Returns "Y" when all checks pass, or else the message of the first check that fails. The
     * order is name present, name pattern, name length, password present, password length, birth
     * date format, then age. As a side effect it stores the parsed birth date on user.
     */
    private String validateRegistration(String dob) {
        String userName = this.user.getName();
        String password = this.user.getSafe();
        if(userName.isEmpty())
            return "Please enter your full name";
        else if(!userName.matches("^[a-zA-Z](?:[ ][a-zA-Z ]|[a-zA-Z])*$")) {
            // The pattern needs a leading letter and lets a space be followed only by a letter or
            // another space, so "Ab Cd" passes while "Ab3", " Ab" and "Ab " fail.
            return "Please use only english alphabets and spaces in name";
        } else if(!(userName.length() >= 2 && userName.length() <= 50)) {
            return "Name length can be in-between 2 and 50 characters";
        } else if(password.isEmpty()) {
            return "Please a password";
        } else if(!(password.length() >= 6 && password.length() <= 25)) {
            // The length of 6 to 25 counts every character, spaces included.
            return "Password length can be in-between 6 to 25 characters";
        } else if(dob != null && !dob.isEmpty()) {
            try {
                // Not lenient, so a day that does not exist, such as 31/02/2000, fails.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                format.setLenient(false);
                // parse reads only a leading date and ignores any trailing text, so the
                // full-string pattern below also rejects such input.
                long time = format.parse(dob).getTime();
                // A year of fewer than four digits, such as the 90 of 01/01/90, is rejected with
                // the format message.
                if(dob.matches("\\d+/\\d+/\\d{4}")) {
                    this.user.setBirthDate(new Timestamp(time));
                } else throw new Exception();
            } catch (Exception e) {
                return "Please enter Birth Date in dd/mm/yyyy format";
            }
        }
        if(this.user.getBirthDate() != null) {
            // Age in whole years, rounded: the elapsed whole days are divided by 365, 0.5 is added
            // and the result is truncated. A child born 1680 days ago gives 1680/365 = 4.60, plus
            // 0.5 = 5.10, so 5, which passes.
            int yearDiff = (int) ((new Date().getTime() - this.user.getBirthDate().getTime())
                    / DateUtils.DAY_IN_MILLIS / 365.0 + 0.5);
            if(yearDiff < 5) { return "Your age must be greater than 5 years"; }
        }

        // Sentinel that submitRegistration compares against.
        return "Y";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this,false, R.layout.notes_activity_register);
        try {
            // On the first start savedInstanceState is null, so this line throws and the catch
            // supplies an empty account.
            this.user = (AccountInfo)savedInstanceState.getSerializable("userVO");
        } catch (Exception e){
            this.user = new AccountInfo();
        }
        this.initViews();
    }
    /**
     * Binds the views, marks the screen active, prepares an unstarted two-minute timer and
     * attaches the birth-date watcher. It is called once from onCreate, before any restored state
     * is applied.
     */
    private void initViews(){
        this.detailsLayout = findViewById(R.id.viewLiUserReg_Details);
        this.actionButton = findViewById(R.id.btnUserReg_Action);
        this.nextButton = findViewById(R.id.btnUserReg_next);
        this.messageText = findViewById(R.id.txtUserReg_Msg);
        this.errorText = findViewById(R.id.txtUserReg_ErrMsg);
        this.userIdField = findViewById(R.id.edtUserReg_UserId);
        this.otpField = findViewById(R.id.edtUserReg_Otp);
        this.nameField = findViewById(R.id.edtUserReg_Name);
        this.passwordField = findViewById(R.id.edtUserReg_Pass);
        this.rePasswordField = findViewById(R.id.edtUserReg_RePass);
        this.dobField = findViewById(R.id.edtUserReg_Dob);
        this.progressBar = findViewById(R.id.processUserReg);
        this.active = true;
        this.resendTimer = this.createResendTimer(120000L);
        this.dobField.addTextChangedListener(new TextWatcher() {
            private boolean deleting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after < count means the edit removed more characters than it inserted, that is a
                // deletion; afterTextChanged reads this flag.
                deleting = after < count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Inserts the slashes of dd/mm/yyyy: "12" becomes "12/" and "12/05" becomes "12/05/".
            // setText triggers this watcher again, but lengths 3 and 6 match no rule, so it stops.
            // A deletion adds none, so a slash can be taken back.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int inputLength = s.length();
                    int firstSlash = s.toString().indexOf('/');
                    boolean addSlash = false;
                    // firstSlash == -1 keeps a slash the user typed from getting a second one, so
                    // "1/" at length 2 is left as it is.
                    if(inputLength == 2 && firstSlash == -1 ) {
                        addSlash = true;
                    } else if(inputLength == 5) {
                        // At length 5 a slash is added only when there is none after the first, so
                        // "12/05" gets one and "1/2/3" is left alone.
                        if(s.toString().indexOf('/',firstSlash + 1) == -1) {
                            addSlash = true;
                        }
                    }
                    if(addSlash && !deleting) {
                        RegisterActivity.this.dobField.setText(s+"/");
                        // Puts the cursor at the end, after the new slash.
                        RegisterActivity.this.dobField.setSelection(inputLength+1);
                    }
                } catch (Exception e){
                }
            }
        });
    }

    /**
     * Ticks every second and shows the whole seconds left, so 95400 ms left shows 95. When it
     * ends, the resend button returns and verificationStartTime is reset, so the next countdown
     * runs a full two minutes.
     */
    private CountDownTimer createResendTimer(long milliSeconds) {
        return new CountDownTimer(milliSeconds, 1000) {
            @Override
            public void onFinish() {
                RegisterActivity.this.actionButton.setVisibility(View.VISIBLE);
                RegisterActivity.this.messageText.setText("");
                RegisterActivity.this.verificationStartTime = 0;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                RegisterActivity.this.messageText.setText("Resend OTP in " + millisUntilFinished / 1000 + " seconds");
            }
        };
    }


    /**
     * Forward button: what it does depends on the step, and in the last step it is the Okay button
     * that closes the screen.
     */
    public void next(View view) {
        switch (this.viewMode) {
            case modeUserId:
                this.requestOtp();
                break;
            case modeOtpSent:
                this.submitRegistration();
                break;
            case modeDone:
                this.finish();
                break;
        }
    }

    /**
     * Second button: it cancels in the first step and resends in the second; in the done step it
     * is hidden and does nothing.
     */
    public void action(View view) {
        switch (this.viewMode) {
            case modeUserId:
                this.finish();
                break;
            case modeOtpSent:
                this.resendOtp();
                break;
        }
    }


    /**
     * Shows the loading state and sets key before encrypting, so a caller must undo the loading
     * state if this throws. The inputs become obj1, obj2 and so on in order, so (timestamp, email)
     * gives obj1 = encrypted timestamp and obj2 = encrypted email.
     */
    private JSONObject buildOtpRequest(final String timestamp,final ApiAction apiAction ,final CryptoHelper cryptoHelper,
                                        final String... inputElements)
            throws JSONException {
        this.setLoadingState(true, null);
        this.key = cryptoHelper.authToken(timestamp,apiAction);
        JSONObject jsonObject = new JSONObject();
        short i = 1;
        for(String inputElem: inputElements) {
            jsonObject.put("obj"+i++, cryptoHelper.encryptWith(inputElem,this.key,"AES"));
        }
        return jsonObject;
    }

    /**
     * Checks the typed email, stores it on user and sends the OTP request. A validation error only
     * shows a message and keeps the first step.
     */
    private void requestOtp() {
        String userID = this.userIdField.getText().toString();
        String error = null;
        if(userID.isEmpty())
            error = "Please enter an User Id";
        else if(!userID.matches("^[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+(?:\\.[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+)*@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$")) {
            error = "Please enter a valid User Id";
        } else {
            try {
                // Stored before the reply so that resendOtp and onSaveInstanceState still have it
                // once the email field is hidden.
                this.user.setEmailId(userID);
                String currentTimeStamp = new BackupManager().timestampNow();
                new BackupApi(backupManager, "7")
                        .requestOtp(
                                currentTimeStamp,
                                this.buildOtpRequest(
                                        currentTimeStamp,
                                        ApiAction.GET_OTP,
                                        new CryptoHelper(backupManager),
                                        currentTimeStamp,
                                        userID
                                ),
                                this.getApplicationContext(),
                                this::handleOtpResponse
                        );
                // The reply arrives later in handleOtpResponse.
                return;
            } catch (Exception e) {
                error = "Unknown Error Occurred.";
                this.setLoadingState(false, error);
                return;
            }
        }

        this.showError(error);
    }




    /**
     * Only MSG "Y" moves to the OTP step, and any other MSG is shown as the error. A reply without
     * MSG keeps the first step and shows ERR_MSG or a generic text. On success the final
     * setLoadingState gets an empty message, which clears the error without a toast.
     */
    private void handleOtpResponse(JSONObject middleWareClientResponse) {
        if(!this.active) return;
        String errorMessage = "";
        try {
            if(middleWareClientResponse.getString("MSG").equals("Y")) {
               this.viewMode = modeOtpSent;
                this.userIdField.setVisibility(View.GONE);
                this.detailsLayout.setVisibility(View.VISIBLE);
                this.actionButton.setText("Resend OTP");
                this.startResendCountdown();
            } else {
                errorMessage = middleWareClientResponse.getString("MSG");
            }
        } catch (Exception e) {
            this.viewMode = modeUserId;
            try {
                 errorMessage = middleWareClientResponse.getString("ERR_MSG");
            } catch (JSONException ex) {
                 errorMessage = "Unknown Error! Please contact to support team.";
            }
        }
        this.setLoadingState(false, errorMessage);
    }

    /**
     * Reads every detail field into user first, then checks in order that the OTP is present, that
     * the registration rules pass and that the repeated password matches. The first failure is
     * shown and nothing is sent.
     */
    private void submitRegistration() {
        String otpValidationCode = this.otpField.getText().toString();
        String errorMessage = null;
        this.user.setName(this.nameField.getText().toString());
        this.user.setSafe(this.passwordField.getText().toString());
        String rePassword = this.rePasswordField.getText().toString();
        String dob = this.dobField.getText().toString();
        // A birth date taken on an earlier try and since cleared is not kept.
        this.user.setBirthDate(null);
        // The middle branch assigns the result of validateRegistration to errorMessage and stops
        // there when it is not "Y"; the birth date it stores on user is read when the body is
        // built.
        if(otpValidationCode.isEmpty()) {
            errorMessage = "Please enter OTP";
        } else if ( !( errorMessage = this.validateRegistration(dob) ).equals("Y")) {
        } else if (!rePassword.equals(this.user.getSafe())) {
            errorMessage = "Passwords are not matching";
        } else {
            try {
                String currentTimeStamp = new BackupManager().timestampNow();
                // The body holds obj1 timestamp, obj2 a random number, obj3 email, obj4 password
                // and obj5 OTP, all encrypted. The name goes in obj1A and the birth millis, or an
                // empty string, in obj1B, neither of them encrypted. The random value lies from
                // 999999 to just under 1999999 and is sent as decimal text such as "1500000.25".
                JSONObject jsonObject = this.buildOtpRequest(
                        /*Time Stamp*/currentTimeStamp,
                        /*Action*/ApiAction.OTP_N_REGIS,
                        /*CryptoHelper*/new CryptoHelper(backupManager),
                                currentTimeStamp,
                                ""+ (Math.random() * 1000000 + 999999),
                                this.user.getEmailId(), // User ID
                                this.user.getSafe(), // Password
                                otpValidationCode)
                        /* Optional Parameters */
                        .put("obj1A", this.user.getName())
                        .put("obj1B", this.user.getBirthDate() == null ? "" : this.user.getBirthDate().getTime());

                new BackupApi(backupManager, "7")
                        .verifyOtpAndRegister(
                                currentTimeStamp,
                                jsonObject,
                                this.getApplicationContext(),
                                this::handleRegisterResponse
                        );
                // The reply arrives later in handleRegisterResponse.
                return;
            } catch (Exception e) {
                errorMessage = "Unknown Error Occurred.";
                this.setLoadingState(false, errorMessage);
                return;
            }
        }

        this.showError(errorMessage);
    }



    /**
     * On MSG "Y" the welcome step is shown and the method returns early, because showWelcome
     * already resets the loading state. Any other reply keeps the OTP step, so the user can
     * correct the fields and submit again.
     */
    private void handleRegisterResponse(JSONObject middleWareClientResponse) {
        if(!this.active) return;
        String errorMessage = "";
        try {
            String result = middleWareClientResponse.getString("MSG");
            if(result.equals("Y")) {
                this.showWelcome();
                return;
            } else {
                errorMessage = result;
            }
        } catch (Exception e) {
            this.viewMode = modeOtpSent;
            try {
                errorMessage = middleWareClientResponse.getString("ERR_MSG");
            } catch (JSONException ex) {
                 errorMessage = "Unknown Error! Please contact to support team.";
            }
        }
        this.setLoadingState(false, errorMessage);
    }

    /**
     * Uses the email stored by requestOtp, since the email field is hidden by now, and repeats the
     * checks of requestOtp.
     */
    private void resendOtp() {
        String error = null;
        String userID = this.user.getEmailId();
        if(userID.isEmpty()) {
            error = "Please enter an User Id";
        } else if(!userID.matches("^[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+(?:\\.[a-zA-Z0-9_!#$%&\u2019*+/=?`{|}~^-]+)*@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$")){
             error = "Please enter a valid User Id";
        } else {
            try {
                String currentTimeStamp = new BackupManager().timestampNow();
                new BackupApi(backupManager, "7")
                        .requestOtp(
                                currentTimeStamp,
                                this.buildOtpRequest(
                                        currentTimeStamp,
                                        ApiAction.GET_OTP,
                                        new CryptoHelper(backupManager),
                                        currentTimeStamp,
                                        userID
                                ),
                                this.getApplicationContext(),
                                this::handleResendResponse
                        );
                // Hidden while the request runs; handleResendResponse shows it again.
                this.actionButton.setVisibility(View.GONE);
                return;
            } catch (Exception e) {
                error = "Unknown Error Occurred.";
                this.setLoadingState(false, error);
                return;
            }
        }
        this.showError(error);
    }

    private void handleResendResponse(JSONObject middleWareClientResponse) {
        if(!this.active) return;
        String errorMessage = "";
        // Shown again first, so the user can retry at once after a failed resend; a successful
        // resend hides it again through startResendCountdown.
        this.actionButton.setVisibility(View.VISIBLE);
        try {
            if(middleWareClientResponse.getString("MSG").equals("Y")) {
                this.startResendCountdown();
            } else {
                errorMessage = middleWareClientResponse.getString("MSG");
            }
        } catch (Exception e) {
            try {
                errorMessage = middleWareClientResponse.getString("ERR_MSG");
            } catch (JSONException ex) {
                errorMessage = "Unknown Error! Please contact to support team.";
            }
        }
        this.setLoadingState(false, errorMessage);
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * Final step: the timer is cancelled so that its onFinish cannot show the action button again,
     * and next becomes Okay, which in this mode finishes the screen.
     */
    private void showWelcome() {
        this.viewMode = modeDone;
        this.detailsLayout.setVisibility(View.GONE);
        this.resendTimer.cancel();
        this.messageText.setText(
                "Hi " + this.user.getName() +"," +
                        "\n\nWelcome to the AppMaker World." +
                        "\nYou will receive a mail soon regarding your registration."
        );
        this.actionButton.setVisibility(View.GONE);
        this.nextButton.setText("Okay");
        this.setLoadingState(false, "");
    }

    /**
     * A null or empty message clears the text without a toast.
     */
    private void showError(String error) {
        this.errorText.setText(error);
        if(error != null && !error.equals("")) ToastUtil.make(this,error).show();
    }

    /**
     * true hides next and shows the spinner; false brings next back and shows the message through
     * showError.
     */
    private void setLoadingState(boolean loading, String errorMessage){
        if(loading) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.GONE);
            this.errorText.setText((errorMessage == null)? "" : errorMessage);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.nextButton.setVisibility(View.VISIBLE);
            this.showError(errorMessage);
        }
    }
    /**
     * Resumes the current wait instead of restarting it: 30000 ms after the start, 90000 ms
     * remain. After two minutes the value turns negative and is set to 1000, so the button returns
     * within a second. The old timer is cancelled first, so two timers never tick at once.
     */
    private void startResendCountdown() {
        long currentTime = System.currentTimeMillis();
        if(this.verificationStartTime == 0) this.verificationStartTime = currentTime;
        long timeRemaining = 120000L - (currentTime - this.verificationStartTime);
        if(timeRemaining < 0) timeRemaining = 1000;
        this.actionButton.setVisibility(View.GONE);
        this.resendTimer.cancel();
        this.resendTimer = this.createResendTimer(timeRemaining);
        this.resendTimer.start();
    }
    @Override
    public void finish() {
        // Clears active, so the reply handlers ignore any reply that arrives after this point.
        this.active = false;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once in every step, with no confirmation.
        this.finish();
    }
}
