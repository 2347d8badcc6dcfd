/*
 * Base for the account tests. Before each test it starts a local backup service, captures every
 * mail that service prints, and points the app at it through the jotter.serviceUrl property; after
 * each test it stops the service. OTPs are read back from that mail log. Screens are driven by
 * view id or visible label, and register, login and signIn chain those helpers into whole flows,
 * each waiting through the inherited waitFor for the request it starts.
 */
package app.dravavik.jotter.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import app.JotterTest;
import app.dravavik.jotter.R;
import app.standin.BackupServiceStandIn;

/** Runs the app against the service stand-in; its mails are kept to read the OTPs from. */
public abstract class ServiceTest extends JotterTest {

    /**
     * Keeps every mail line the service prints for the whole test, so otp and mailCount read from
     * one growing log.
     */
    private final ByteArrayOutputStream mails = new ByteArrayOutputStream();
    private BackupServiceStandIn service;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the service choose a free port, which is why the URL is read from it
        // afterwards rather than fixed.
        service = new BackupServiceStandIn(0, new PrintStream(mails, true));
        System.setProperty("jotter.serviceUrl", service.url());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The OTP of the last mail to the address. */
    protected String otp(String to) {
        // Pattern.quote stops the dots in the address acting as wildcards; the loop keeps the last
        // match, so a resent OTP replaces the earlier one, and a missing mail fails the test.
        Matcher mail = Pattern.compile("mail to " + Pattern.quote(to) + ": your OTP is (\\d+)").matcher(mails.toString());
        String otp = null;
        while (mail.find()) otp = mail.group(1);
        assertNotNull(otp);
        return otp;
    }

    protected int mailCount() {
        // Counts lines of the captured log; callers compare two counts rather than rely on one
        // absolute number.
        return mails.toString().split("\n").length;
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(screen.getName()));
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
     */
    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the shown view that reads the label. */
    protected static void click(Activity screen, String label) {
        // Searches from the decor view, so labels in the whole window are found, not just those in
        // the content layout.
        View view = find(screen.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
    }

    /**
     * Depth-first search that skips a hidden view together with all its children and returns the
     * first TextView, buttons included, whose text equals the label exactly.
     */
    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Registers through RegisterActivity, born on 01/01/1990. */
    protected void register(String email, String name, String password) throws Exception {
        RegisterActivity screen = open(RegisterActivity.class);
        type(screen, R.id.edtUserReg_UserId, email);
        next(screen);
        type(screen, R.id.edtUserReg_Otp, otp(email));
        type(screen, R.id.edtUserReg_Name, name);
        type(screen, R.id.edtUserReg_Pass, password);
        type(screen, R.id.edtUserReg_RePass, password);
        type(screen, R.id.edtUserReg_Dob, "01/01/1990");
        next(screen);
        // The Next button reading Okay shows that the flow reached the welcome step.
        assertEquals("Okay", text(screen, R.id.btnUserReg_next));
    }

    /** Presses Next on the register screen and waits for the answer. */
    protected static void next(RegisterActivity screen) throws InterruptedException {
        screen.findViewById(R.id.btnUserReg_next).performClick();
        // The Next button is expected to hide while the request runs and to show again when the
        // answer arrives.
        waitFor(() -> shown(screen, R.id.btnUserReg_next));
    }

    /** Logs in through LoginActivity and waits for the error or the restore screen. */
    protected static LoginActivity login(String email, String password) throws InterruptedException {
        LoginActivity screen = open(LoginActivity.class);
        type(screen, R.id.edtTxtLoginUsername, email);
        type(screen, R.id.edtTxtLoginPass, password);
        click(screen, "Login");
        // Stops when the progress bar hides after an error, or as soon as a started activity
        // appears after success.
        waitFor(() -> !shown(screen, R.id.progressBarLogin) || shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /** Registers and logs in. */
    protected void signIn(String email, String password) throws Exception {
        register(email, "Ann", password);
        LoginActivity screen = login(email, password);
        assertEquals("app.dravavik.jotter.menus.RestoreActivity", shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Saves a note with the inherited save and its remaining arguments at empty, zero or false.
     */
    protected long save(String title, String text) {
        return save(title, text, "", "", 0, false);
    }
}
