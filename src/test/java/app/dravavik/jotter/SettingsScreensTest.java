/*
 * Opens the sort, filter and settings screens the way the main screen does, changes them through
 * their views, and checks both the stored preference and what the main list shows afterwards.
 * Screens started for a result are built from the captured intent, and their result is handed back
 * with answer before the list is checked. Preferences are read through a new PreferenceDao each
 * time, so every check reads what was written to storage.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.work.WorkManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.dravavik.jotter.dialogActivity.PasswordActivity;
import app.dravavik.jotter.settings.FilterActivity;
import app.dravavik.jotter.settings.SettingsMain;
import app.dravavik.jotter.settings.SortNotesActivity;
import app.storage.PreferenceDao;
import app.storage.UserDao;
import crypto.PasswordHasher;
import model.FolderRecord;

/** The sort, filter and settings screens the main screen opens, and the main list following them. */
public class SettingsScreensTest extends MainScreen {

    private PreferenceDao preferences() {
        return new PreferenceDao(app);
    }

    @Test
    public void sortScreenReordersAndStoresTheOrderAndTheListFollows() {
        save("Apple", 0, false);
        save("Banana", 0, false);
        start();
        // Before any sort is chosen, Banana, saved after Apple, is listed first.
        assertTrue(rows().indexOf("Banana") < rows().indexOf("Apple"));
        click(R.id.btnSortMain);
        IntentForResult ask = started("app.dravavik.jotter.settings.SortNotesActivity");
        SortNotesActivity sort = open(SortNotesActivity.class, ask);
        ListView list = sort.findViewById(R.id.viewListSort);
        // Item 3 is selected, and four moves up are at least enough to bring it from position 3 to
        // the top.
        list.performItemClick(null, 3, 0);
        for (int i = 0; i < 4; i++) {
            sort.moveListItemUp(null);
        }
        // getView builds a fresh row view for position 0, and its enable checkbox is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkSortEnabled).performClick();
        sort.clickDone(null);
        // The stored order is a comma-separated list of three-part entries, with Title now first.
        assertEquals("1;A;Title,1;D;Updated Date,1;D;Priority,1;D;Favorite,0;D;Created Date",
                preferences().findPreference("edtSortPreferKey").getString(""));
        answer(ask, sort);
        // Once the result returns, the list follows the new order, with Apple ahead of Banana.
        assertTrue(rows().indexOf("Apple") < rows().indexOf("Banana"));
    }

    @Test
    public void filterScreenStoresEachFilterAndTheListFollows() {
        FolderRecord fav = new FolderRecord();
        fav.setFileName("Fav");
        fav.setTop(1);
        dao().saveNote(fav);
        save("Plain", 0, false);
        start();
        click(R.id.btnFilterMain);
        IntentForResult ask = started("app.dravavik.jotter.settings.FilterActivity");
        FilterActivity filter = open(FilterActivity.class, ask);
        filter.findViewById(R.id.radioButtonFavOnly).performClick();
        filter.findViewById(R.id.radioButtonShowJtr).performClick();
        filter.back(null);
        // Back stores both choices, favourites only as 1 and folders as 0.
        assertEquals(1, preferences().findPreference("edtPsFltShowFav").getInt(-1));
        assertEquals(0, preferences().findPreference("edtPsFltShowFld").getInt(-1));
        answer(ask, filter);
        // Plain, saved without top set, is filtered out; the list holds Fav and one row this test
        // did not save.
        assertEquals(Arrays.asList("A Restoring Folder-SP", "Fav"), rows());
    }

    @Test
    public void settingsStoreTrashDaysAndBackBehaviour() {
        start();
        menu("Settings");
        SettingsMain settings = Robolectric.buildActivity(SettingsMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(settings, R.id.edtKeepInTrashInfo, "20");
        settings.back(null);
        // 20 is outside the allowed range, so back shows the toast.
        assertEquals("Please provide number of days > 30 and < 730", ShadowToast.getTextOfLatestToast());
        // getInt(90) passes whether nothing was stored or 90 was, so this shows only that 20 was
        // not saved.
        assertEquals(90, preferences().findPreference("edtPsMaxTimeForTrash").getInt(90));
        type(settings, R.id.edtKeepInTrashInfo, "730");
        settings.findViewById(R.id.radioButtonFldBkGetClose).performClick();
        settings.back(null);
        // 730 is accepted and stored, together with the close choice for back inside a folder.
        assertEquals(730, preferences().findPreference("edtPsMaxTimeForTrash").getInt(90));

        // "close": back inside a folder leaves the screen as it is; "previous folder": back goes up
        long box = save("Box", 0, true);
        start();
        clickRow("Box");
        main.onBackPressed();
        idle();
        // With close chosen, back inside Box leaves the current folder at Box's id.
        assertEquals(box, main.getController().getCurrentFolderId());
        // A second settings screen, built without an intent, switches to go previous; the click
        // alone stores it, with no back on that screen.
        settings = Robolectric.buildActivity(SettingsMain.class).setup().get();
        settings.findViewById(R.id.radioButtonFldBkGoPrevious).performClick();
        start();
        assertEquals(box, main.getController().getCurrentFolderId());
        main.onBackPressed();
        // Back now returns from Box to folder 0.
        assertEquals(0L, main.getController().getCurrentFolderId());
    }

    @Test
    public void folderPasswordNeedsTheAccountPasswordThenSyncs() throws Exception {
        startWorkManager();
        signIn();
        SettingsMain settings = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Setting a folder password first starts the account password prompt for a result.
        settings.setFldPass(null);
        IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        PasswordActivity account = open(PasswordActivity.class, ask);
        type(account, R.id.edtPass, "login1");
        account.clickDone(null);
        // The three-argument answer delivers the result to the settings screen, which then starts
        // a second prompt for the new password and its repeat.
        answer(settings, ask, account);

        ask = shadowOf(settings).getNextStartedActivityForResult();
        PasswordActivity newPassword = open(PasswordActivity.class, ask);
        type(newPassword, R.id.edtPass, "fold2");
        type(newPassword, R.id.edtRePass, "fold2");
        newPassword.clickDone(null);
        answer(settings, ask, newPassword);
        assertEquals("Folder password set successfully", ShadowToast.getTextOfLatestToast());
        // The hasher confirms the stored value matches fold2, and one user-details sync job is
        // enqueued.
        assertTrue(new PasswordHasher().verify("fold2", new UserDao(app).getFolderPass()));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("UserDetailsSyncWorker").get().size());
    }
}
