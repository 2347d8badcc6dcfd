/*
 * Every screen extends this activity: onCreate opens the preference and user tables, initActivity
 * applies the theme and then the layout, and the inner PasswordPrompt starts the password screen
 * for a result. The backup manager is one static instance shared by all screens. The password
 * screen's answer comes back to the subclass's onActivityResult under the request code it passed.
 */
package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dravavik.support.BackupManager;
import app.dravavik.support.ThemeManager;
import app.storage.PreferenceDao;
import app.storage.UserDao;
import toast.ToastUtil;

/**
 * Base of the app's screens: the theme and layout setup, the preference and user tables, the
 * shared backup manager and the password prompt.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so every screen, and every recreation of a screen, uses the same BackupManager.
     */
    public static BackupManager backupManager = new BackupManager();

    public PreferenceDao preferenceDao;
    public UserDao accountManager;
    public final PasswordPrompt passwordPrompt = new PasswordPrompt();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened before super.onCreate so that fragments restored inside it can already reach
        // these tables.
        preferenceDao = new PreferenceDao(this);
        accountManager = new UserDao(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Applies the stored app theme, or the editor theme when asked, then shows the layout.
     */
    public void initActivity(Activity activity, boolean editorTheme, int layoutId) {
        // The theme has to be in place before setContentView, because views take their look from
        // the theme in force when they are inflated.
        new ThemeManager(activity, false, editorTheme);
        activity.setContentView(layoutId);
    }

    public void showHint(String hint) {
        ToastUtil.info(this, hint).show();
    }

    /**
     * Starts PasswordActivity in verify mode. Each map of the "SAFE" list holds 1: the stored
     * value, 2: its algorithm and 3: the name shown; the entries are checked from last to first.
     */
    public final class PasswordPrompt {

        /**
         * Builds the single map with keys 1, 2 and 3 and sends it on as a one-item list.
         */
        public void requestPassword(int requestCode, Serializable stored, Byte algorithm, String name) {
            HashMap<Byte, Serializable> safe = new HashMap<>();
            safe.put((byte) 1, stored);
            safe.put((byte) 2, algorithm);
            safe.put((byte) 3, name);
            ask(requestCode, safe);
        }

        /**
         * Wraps one map in a list so that a single entry takes the same path as askAll.
         */
        public void ask(int requestCode, HashMap<Byte, Serializable> safe) {
            ArrayList<HashMap<Byte, Serializable>> list = new ArrayList<>();
            list.add(safe);
            askAll(requestCode, list);
        }

        public void askAll(int requestCode, ArrayList<? extends Map<Byte, Serializable>> safeList) {
            // Starts the screen by its action name; the list goes along as a Serializable extra,
            // and the answer arrives in onActivityResult with this requestCode.
            startActivityForResult(new Intent("app.dravavik.jotter.dialogActivity.PasswordActivity")
                    .putExtra("SAFE", safeList), requestCode);
        }
    }
}
