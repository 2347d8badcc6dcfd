/*
 * Drives the account screens end to end through Robolectric against the local service that
 * ServiceTest starts, reading each OTP from the mails that service logs. The tests cover
 * registration, login, password reset, user details with a reference id, folder-password sync and
 * logout. Each test builds its screens with the inherited helpers, feeds typed text and clicks,
 * then waits for the background request to end before asserting. Results from started activities
 * are handed back by hand with receiveResult, because Robolectric records a started activity but
 * never runs it. Controllers are kept where a test rotates a screen with recreate() to check that
 * its step survives.
 */
package app.dravavik.jotter.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.AppSession;
import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;
import app.storage.NotesDao;
import app.storage.UserDao;
import crypto.PasswordHasher;
import model.AccountInfo;

public class AccountTest extends ServiceTest {

    private static final String ANN = "ann@example.com";

    /**
     * Casts the newest dialog to the AppCompat AlertDialog, so message and press both act on the
     * dialog a click has just opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the dialog body through the platform id android.R.id.message, which AlertDialog uses
     * for its message text.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog shown last; its handler runs on the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Without idling, the later isFinishing and result-code checks would still see the screen
        // as it was before the handler ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerSendsAnOtpAgainAfterTheCountdownChecksEachRuleAndWelcomes() throws Exception {
        // setup() runs create, start and resume; the controller is kept so that recreate() can
        // rotate the same screen later.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RegisterActivity.class.getName())).setup();
        RegisterActivity asked = controller.get();
        // An address with nothing after the @ is rejected on the device, with a toast and no mail
        // sent.
        type(asked, R.id.edtUserReg_UserId, "ann@");
        next(asked);
        assertEquals("Please enter a valid User Id", ShadowToast.getTextOfLatestToast());
        type(asked, R.id.edtUserReg_UserId, ANN);
        next(asked);
        // turned while the OTP is on its way: the OTP step and its countdown stay
        RegisterActivity screen = controller.recreate().get();
        assertFalse(shown(screen, R.id.edtUserReg_UserId));
        assertTrue(shown(screen, R.id.viewLiUserReg_Details));
        assertFalse(shown(screen, R.id.btnUserReg_Action));
        assertTrue(text(screen, R.id.txtUserReg_Msg).startsWith("Resend OTP in "));

        // This is the baseline, so the resend below is checked as exactly one extra mail whatever
        // was logged before.
        int mails = mailCount();
        // Moving the main looper's clock on by 120 seconds runs out the countdown, which clears
        // the message and brings up Resend OTP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("", text(screen, R.id.txtUserReg_Msg));
        click(screen, "Resend OTP");
        waitFor(() -> shown(screen, R.id.btnUserReg_next));
        assertEquals(mails + 1, mailCount());
        assertFalse(shown(screen, R.id.btnUserReg_Action));

        String otp = otp(ANN);
        // 86400000 ms is one day, so this is the date 365 days ago in dd/MM/yyyy, an age under the
        // five-year limit.
        String young = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86400000L * 365));
        // Columns are OTP, name, password, repeated password, birth date and the expected error;
        // each row breaks one rule while the earlier ones hold, so the order of the messages is
        // the order the checks run in, and an empty birth date passes every check.
        String[][] tries = {
                {"", "Ann", "secret1", "secret1", "", "Please enter OTP"},
                {otp, "", "secret1", "secret1", "", "Please enter your full name"},
                {otp, "Ann1", "secret1", "secret1", "", "Please use only english alphabets and spaces in name"},
                {otp, "A", "secret1", "secret1", "", "Name length can be in-between 2 and 50 characters"},
                {otp, "Ann", "", "", "", "Please a password"},
                {otp, "Ann", "12345", "12345", "", "Password length can be in-between 6 to 25 characters"},
                {otp, "Ann", "secret1", "secret1", "31-12-1990", "Please enter Birth Date in dd/mm/yyyy format"},
                {otp, "Ann", "secret1", "secret1", "01/01/90", "Please enter Birth Date in dd/mm/yyyy format"},
                {otp, "Ann", "secret1", "secret2", "", "Passwords are not matching"},
                {otp + "1", "Ann", "secret1", "secret1", "", "Invalid OTP"},
                {otp, "Ann", "secret1", "secret1", young, "Your age must be greater than 5 years"},
        };
        // Every field is retyped on each attempt, because the screen keeps whatever the previous
        // row left in it.
        for (String[] attempt : tries) {
            type(screen, R.id.edtUserReg_Otp, attempt[0]);
            type(screen, R.id.edtUserReg_Name, attempt[1]);
            type(screen, R.id.edtUserReg_Pass, attempt[2]);
            type(screen, R.id.edtUserReg_RePass, attempt[3]);
            type(screen, R.id.edtUserReg_Dob, attempt[4]);
            next(screen);
            assertEquals(attempt[5], text(screen, R.id.txtUserReg_ErrMsg));
        }
        // After the loop the fields hold the last row's valid OTP, name and passwords, so only the
        // birth date has to be corrected.
        type(screen, R.id.edtUserReg_Dob, "15/08/1965");
        next(screen);
        assertEquals("Hi Ann,\n\nWelcome to the AppMaker World.\nYou will receive a mail soon regarding your registration.",
                text(screen, R.id.txtUserReg_Msg));
        assertFalse(shown(screen, R.id.viewLiUserReg_Details));
        // Once the welcome text shows, Next acts as the closing button and finishes the screen.
        next(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginStoresTheUserWithThePasswordHashedAndHandsOverTheNotes() throws Exception {
        register(ANN, "Ann", "secret1");
        // The note is saved while no one is signed in; later the test checks that login gives it
        // the user's id.
        long draft = save("Draft", "<p>before login</p>");

        LoginActivity wrong = login(ANN, "secret2");
        assertEquals("Invalid User Id or Password", text(wrong, R.id.txtLoginError));
        assertEquals("Invalid User Id or Password", ShadowToast.getTextOfLatestToast());
        // Flag 1 selects the signed-in user's row, and a failed login must not store one.
        assertNull(new UserDao(app).getUserByFlag((byte) 1));

        LoginActivity screen = login(ANN, "secret1");
        // A successful login asks for RestoreActivity with a result and sets its own result to
        // RESULT_OK.
        ShadowActivity.IntentForResult restore = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("app.dravavik.jotter.menus.RestoreActivity", restore.intent.getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AccountInfo user = new UserDao(app).getUserByFlag((byte) 1);
        assertEquals(ANN, user.getEmailId());
        assertEquals("Ann", user.getName());
        // The stored value is a hash that PasswordHasher checks against the typed password, not
        // the password itself.
        assertTrue(new PasswordHasher().verify("secret1", user.getSafe()));
        assertEquals(ANN, AppSession.userId);
        assertEquals(ANN, new NotesDao(app).getNote(draft).getUserId());
        // Returning RESULT_OK from the restore screen is what lets the login screen finish.
        shadowOf(screen).receiveResult(restore.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        LoginActivity skipped = open(LoginActivity.class);
        click(skipped, "Skip");
        assertTrue(message(dialog()).startsWith("Are you sure to skip Login?"));
        // Here the negative button confirms skipping, and the screen closes with RESULT_CANCELED.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());
    }

    @Test
    public void forgottenPasswordIsResetByOtpThenLogsIn() throws Exception {
        register(ANN, "Ann", "secret1");
        ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent("app.dravavik.jotter.user.ResetPasswordActivity").putExtra("USER_ID", ANN)).setup();
        ResetPasswordActivity asked = controller.get();
        click(asked, "Next");
        waitFor(() -> shown(asked, R.id.btnResetPassNext));
        // turned on each step, the screen stays on it
        ResetPasswordActivity checked = controller.recreate().get();
        assertFalse(shown(checked, R.id.edtRePassUserId));
        assertTrue(shown(checked, R.id.consResetPassEnterOtp));
        assertTrue(text(checked, R.id.txtResetPassOtpTimer).startsWith("Resend OTP in "));
        type(checked, R.id.edtRePassOtp, otp(ANN));
        click(checked, "Next");
        waitFor(() -> shown(checked, R.id.btnResetPassNext));
        type(checked, R.id.edtResetPassNewPass, "secret2");
        type(checked, R.id.edtResetPassReNewPass, "secret3");
        click(checked, "Next");
        // The mismatch is caught on the device, before any request, so there is nothing to wait
        // for.
        assertEquals("Password doesn't match", text(checked, R.id.txtResetPassErrorMsg));
        // the saved state, which may be written to disk, holds no password, key or reset token
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        for (String key : state.keySet()) {
            // The key is passed as the assertion message, so a failure names the key that leaked.
            assertFalse(key, "pass".equals(key) || "key".equals(key) || "token".equals(key));
        }
        // Rotating after the mismatch must keep the new-password step rather than going back to
        // the OTP step.
        ResetPasswordActivity screen = controller.recreate().get();
        assertTrue(shown(screen, R.id.consResetPassNewPass));
        type(screen, R.id.edtResetPassNewPass, "secret2");
        type(screen, R.id.edtResetPassReNewPass, "secret2");
        click(screen, "Next");
        waitFor(() -> shown(screen, R.id.btnResetPassNext));
        assertEquals("Password has changed successfully.", text(screen, R.id.txtResetPassLastMsg));
        click(screen, "Okay");
        assertTrue(screen.isFinishing());

        // The old password now fails and the new one reaches RestoreActivity, which proves the
        // reset reached the service.
        assertEquals("Invalid User Id or Password", text(login(ANN, "secret1"), R.id.txtLoginError));
        assertEquals("app.dravavik.jotter.menus.RestoreActivity", shadowOf(login(ANN, "secret2")).getNextStartedActivity().getAction());
    }

    @Test
    public void userDetailsShowTheAccountJoinDateAfterThePasswordAndAReferenceIdVerifiedByOtp() throws Exception {
        signIn(ANN, "secret1");
        UserDetailsActivity screen = open(UserDetailsActivity.class);
        waitFor(() -> !text(screen, R.id.edtUserDet_Name).isEmpty());
        assertEquals("Ann", text(screen, R.id.edtUserDet_Name));
        assertEquals(ANN, text(screen, R.id.edtUserDet_Email));
        // The deprecated Date constructor counts years from 1900 and months from 0, so (90, 0, 1)
        // is 1 January 1990, the birth date register types.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(90, 0, 1)), text(screen, R.id.edtUserDet_Dob));
        assertEquals("No", text(screen, R.id.edtUserDet_Sync));

        click(screen, "Show joining date");
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        // The prompt is built from the recorded intent, and its result intent is passed back to
        // the details screen by hand.
        PasswordActivity prompt = open(PasswordActivity.class, new Intent(ask.intent));
        type(prompt, R.id.edtPass, "secret1");
        prompt.findViewById(R.id.btnPassDoneSet).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(prompt).getResultIntent());
        // The account was created during this test, so its joining date is today.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()), text(screen, R.id.btnUserDet_Doj));

        click(screen, "Reference details");
        waitFor(() -> shown(screen, R.id.consViewUserDet_ReferDetails) && !shown(screen, R.id.processUserDet_Sync));
        assertEquals("To make your account more secure, add a reference id.", text(screen, R.id.txtUserDet_ReferDetails));
        click(screen, "Add");
        ShadowActivity.IntentForResult verify = shadowOf(screen).getNextStartedActivityForResult();
        VerifyReferenceActivity reference = open(VerifyReferenceActivity.class, new Intent(verify.intent));
        // The address is typed in mixed case, but the OTP is read for the lowercase form and the
        // details show it lowercase, so the test expects the id to be lowercased.
        type(reference, R.id.edtVerifyRef_userId, "Robert@example.com");
        click(reference, "Next");
        waitFor(() -> shown(reference, R.id.btnVerifyRef_Done));
        // The same field is reused: after the first Next it takes the OTP, and its hint changes to
        // say so.
        assertEquals("Enter OTP", ((TextView) reference.findViewById(R.id.edtVerifyRef_userId)).getHint().toString());
        type(reference, R.id.edtVerifyRef_userId, otp("robert@example.com"));
        click(reference, "Next");
        waitFor(() -> shown(reference, R.id.btnVerifyRef_Done));
        assertEquals("Reference Id updated successfully", text(reference, R.id.txtVerifyRef_Msg));
        click(reference, "Next");
        assertEquals(Activity.RESULT_OK, shadowOf(reference).getResultCode());
        shadowOf(screen).receiveResult(verify.intent, Activity.RESULT_OK, shadowOf(reference).getResultIntent());
        assertEquals("Reference Id: robert@example.com\nIs Verified: Yes", text(screen, R.id.txtUserDet_ReferDetails));

        // Loading the details again must keep the verified reference, not just what the returned
        // intent set.
        screen.showMore(null);
        waitFor(() -> !shown(screen, R.id.processUserDet_Sync));
        assertEquals("Reference Id: robert@example.com\nIs Verified: Yes", text(screen, R.id.txtUserDet_ReferDetails));

        // a forgotten password now needs the reference id's OTP too
        ResetPasswordActivity reset = open(ResetPasswordActivity.class,
                new Intent("app.dravavik.jotter.user.ResetPasswordActivity").putExtra("USER_ID", ANN));
        click(reset, "Next");
        waitFor(() -> shown(reset, R.id.btnResetPassNext));
        // The hint names the reference address only in masked form.
        assertEquals("OTP from ro***t@example.com", ((TextView) reset.findViewById(R.id.edtRePassReferenceOtp)).getHint().toString());
        type(reset, R.id.edtRePassOtp, otp(ANN));
        click(reset, "Next");
        // The account's own OTP is not enough once a reference id is verified.
        assertEquals("Please enter OTP for your reference id", text(reset, R.id.txtResetPassErrorMsg));
        type(reset, R.id.edtRePassReferenceOtp, otp("robert@example.com"));
        click(reset, "Next");
        waitFor(() -> shown(reset, R.id.btnResetPassNext));
        assertTrue(shown(reset, R.id.consResetPassNewPass));
    }

    @Test
    public void referenceOtpIsTakenAfterAWrongTry() throws Exception {
        signIn(ANN, "secret1");
        ActivityController<VerifyReferenceActivity> controller = Robolectric.buildActivity(VerifyReferenceActivity.class,
                new Intent(VerifyReferenceActivity.class.getName())).setup();
        VerifyReferenceActivity reference = controller.get();
        type(reference, R.id.edtVerifyRef_userId, "robert@example.com");
        click(reference, "Next");
        waitFor(() -> shown(reference, R.id.btnVerifyRef_Done));
        // A wrong code keeps the screen on the OTP step, so the right OTP can still be entered
        // afterwards.
        type(reference, R.id.edtVerifyRef_userId, "000000");
        click(reference, "Next");
        waitFor(() -> shown(reference, R.id.btnVerifyRef_Done));
        assertEquals("Invalid OTP", text(reference, R.id.txtVerifyRef_Msg));
        type(reference, R.id.edtVerifyRef_userId, otp("robert@example.com"));
        // turned with the OTP typed: the reference id handed back is still the id
        VerifyReferenceActivity turned = controller.recreate().get();
        click(turned, "Next");
        waitFor(() -> shown(turned, R.id.btnVerifyRef_Done));
        assertEquals("Reference Id updated successfully", text(turned, R.id.txtVerifyRef_Msg));
        click(turned, "Next");
        // The field holds the OTP at the time of rotation, so the REF_ID handed back has to come
        // from saved state and not from the field.
        assertEquals("robert@example.com", shadowOf(turned).getResultIntent().getStringExtra("REF_ID"));
    }

    /**
     * Reports whether the first job tagged UserDetailsSyncWorker has ended, in any final state;
     * with no job it reports false. The checked exceptions of get() are wrapped in AssertionError,
     * so waitFor's lambda can call it.
     */
    private static boolean synced(WorkManager workManager) {
        try {
            List<WorkInfo> work = workManager.getWorkInfosByTag("UserDetailsSyncWorker").get();
            return !work.isEmpty() && work.get(0).getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void folderPasswordIsSyncedAndComesBackWithTheNextSignIn() throws Exception {
        signIn(ANN, "secret1");
        UserDao users = new UserDao(app);
        // what SettingsMain does with the folder password PasswordActivity gives, before it starts the same worker
        users.updateFolderPass("folder hash");
        UserDetailsActivity screen = open(UserDetailsActivity.class);
        // Sync reads No before the upload, so the later Yes can only come from the worker.
        waitFor(() -> text(screen, R.id.edtUserDet_Sync).equals("No"));
        click(screen, "Sync");
        // the worker's own database calls must not meet this thread's
        waitFor(() -> synced(WorkManager.getInstance(app)));
        // The stored sync value is expected to be 3 once the worker has finished.
        assertEquals(3, users.getUserByFlag((byte) 1).getSync());
        UserDetailsActivity reopened = open(UserDetailsActivity.class);
        waitFor(() -> text(reopened, R.id.edtUserDet_Sync).equals("Yes"));

        login(ANN, "secret1");
        // Logging in again has to bring the synced folder password back into local storage.
        waitFor(() -> "folder hash".equals(users.getFolderPass()));
    }

    @Test
    public void logoutClearsTheUserAndTheNotes() throws Exception {
        signIn(ANN, "secret1");
        long note = save("Mine", "<p>kept online</p>");
        UserDetailsActivity screen = open(UserDetailsActivity.class);
        waitFor(() -> !text(screen, R.id.edtUserDet_Name).isEmpty());
        click(screen, "Logout");
        assertEquals("You will be logged out from this device. And all of your Jotters will be deleted", message(dialog()));
        // The positive button confirms the logout and the loss of every note.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(new UserDao(app).getUserByFlag((byte) 1));
        // The session falls back to the no-user id.
        assertEquals("no-user", AppSession.userId);
        // A deleted note comes back as a record with id 0 rather than as null, which is what the
        // assertion relies on.
        assertEquals(0L, (long) new NotesDao(app).getNote(note).getId());
    }
}
