/*
 * Runs the main notes screen: a list of Jotters and folders whose behaviour comes from a
 * JotterListController, which switchController rebuilds whenever the mode or the search state
 * changes. Class-wide flags for menu, search and selection, together with currentMode, decide
 * which controller variant, which menu fragment and what the add/back and action buttons do.
 * backPressed undoes these one layer per call, in the order menu, search, selection, parent
 * folder, screen. Layout buttons call the public click methods, and most of these start other
 * screens by intent action and handle their answers in onActivityResult, where new or edited notes
 * are checked against the saved filter preferences before the adapter changes. Storage actions go
 * through a permission request whose result resumes the same action, and startup checks the stored
 * version and last backup day to queue a background backup.
 */
package app.dravavik.jotter;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dravavik.background.worker.BackupWorker;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import base.BaseActivity;

import exception.JotterException;

import dialog.FolderDialogHelper;
import folder.JotFolder;

import folderlist.JotterListController;
import folderlist.MainJotterList;
import folderlist.SearchJotterList;
import folderlist.SearchTrashJotterList;
import folderlist.TrashJotterList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import menu.HiddenFragment;
import menu.HomeFragment;
import menu.SelectionFragment;
import menu.TrashFragment;

import model.AccountInfo;
import model.FolderRecord;
import app.entity.PreferenceEntry;

import permission.PermissionRequester;

import app.backup.AppSession;

import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;
import app.dravavik.support.SwipeGestureListener;
import app.dravavik.support.ThemeManager;

import toast.ToastUtil;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * The activity is also the touch listener of the root layout, so swipes on it reach the gesture
 * detector.
 */
public final class NotesMainActivity extends BaseActivity implements View.OnTouchListener {
    /**
     * These flags are static, so every instance of the screen shares them and they keep their
     * values when the activity is recreated, for as long as the process lives. isCopyMode tells
     * btnPasteFile whether the pending paste copies or moves.
     */
    private static boolean isCopyMode;
    /**
     * Read once in initViews from edtPsChkGoPreFld, defaulting to true; when set, backPressed
     * steps up one folder before it leaves the screen.
     */
    private static boolean preFolderCheckEnabled;
    /**
     * True between showMenuMain and closeMenu; it keeps the swipe from opening the menu twice and
     * makes backPressed and the add button close the menu first.
     */
    private static boolean isMenuShown;


    /**
     * Request codes for startActivityForResult, matched in onActivityResult; results with codes
     * from 500 to 2000 are forwarded to the controller, and these values lie below that range.
     */
    private final int requestNoteView = 101;
    private final int requestNoteEdit = 102;
    private final int requestPriority = 105;
    private final int requestImportantStar = 106;
    private final int requestSort = 107;
    private final int requestRestoreActivity = 108;
    private final int requestBackupActivity = 109;
    private final int requestLogin = 110;
    private final int requestUserUpdate = 111;
    private final int requestTrash = 112;
    private final int requestOther = 114;
    private final int requestCreateFolder = 115;
    private final int requestFilter = 116;
    /**
     * Permission request codes come back through onRequestPermissionsResult, which resumes the
     * matching action once storage access is granted: backup, restore, export, or for the base
     * code the login check made at first start.
     */
    private final int permissionRequestBase = 200;
    private final int permissionRequestBackup = 201;
    private final int permissionRequestRestore = 202;
    private final int permissionRequestExport = 203;
    /** modeRestore is the trash view. */
    private final byte modeDefault = 0;
    /**
     * currentMode holds one of these four values. Delete and unhide are the two selection actions
     * picked by selectionMode; action1 and getCurrentFragment branch on the value, and
     * matchesFilter compares it with the restore value.
     */
    private final byte modeDelete = 1;
    private final byte modeUnhide = 2;
    private final byte modeRestore = 3;

    private byte pendingState = 0;
    /**
     * Replaced on every switchController call, so code reads the field at each use instead of
     * keeping an older reference; getController returns the current one.
     */
    private JotterListController notesController;
    /**
     * Non-null only while search is on; toggleSearch creates a new one for each search session,
     * and the text watcher hands it to the adapter's search.
     */
    public JotFolder jotFolder;
    private FolderDialogHelper noteHelper;
    private static boolean isSearching;
    /**
     * Set by enterSelectionMode and cleared by exitSelectionMode; while true, onNoteLongClick
     * leaves long presses to the list and the add button acts as back.
     */
    private static boolean isSelectionMode;
    /**
     * Static like the other flags; setAllSelected, onNoteLongClick, openTrash and
     * exitSelectionMode assign it from the mode values above.
     */
    private static byte currentMode;
    /**
     * The four menu fragments are made once in initViews, and getCurrentFragment picks one of them
     * by currentMode when the menu opens or closes.
     */
    private Fragment homeFragment;
    private Fragment trashFragment;
    private Fragment hiddenFragment;
    private Fragment selectionFragment;
    private ImageButton addOrBackButton;
    private EditText searchEdit;
    private CheckBox searchCheckBox;
    private CheckBox selectAllCheckBox;
    private TextView titleText;
    /**
     * Filled by onPasteListReady from the controller's copy or move step; the paste button is
     * visible only while this list has entries.
     */
    private ArrayList<String> pasteList = new ArrayList<>();
    private GestureDetector gestureDetector;

    /**
     * initViews fills the view fields and builds the first controller, so it has to run before
     * setupListeners attaches listeners to those fields.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(this, false, R.layout.notes_activity_main);
        // notesController has not been built yet at this point, so the helper receives folder id
        // 0.
        noteHelper = new FolderDialogHelper(this, null, notesController == null ? 0 : notesController.getCurrentFolderId());
        initViews();
        checkBackupAndVersion();
        setupListeners();
        // pasteList starts empty, so this hides the paste button at launch.
        updatePasteButton();
    }

    private void initViews() {
        addOrBackButton = findViewById(R.id.btnAddOrBackMain);
        searchEdit = findViewById(R.id.edtSearchMain);
        searchCheckBox = findViewById(R.id.chkBoxSearchMain);
        selectAllCheckBox = findViewById(R.id.chkBoxSelectAllMain);
        titleText = findViewById(R.id.txtMyNotesMain);
        homeFragment = new HomeFragment();
        trashFragment = new TrashFragment();
        hiddenFragment = new HiddenFragment();
        selectionFragment = new SelectionFragment();
        // The rest of this class compares AppSession.userId with "no-user" to tell a logged-out
        // session from a signed-in one.
        AppSession.userId = accountManager.getActiveEmail();
        preFolderCheckEnabled = preferenceDao.findPreference("edtPsChkGoPreFld").getBoolean(true);
        // Builds the plain list controller before any listener or callback can reach
        // notesController.
        switchController(modeDefault);

        String TAG_NO_USER = "no-user";
        // The notice appears only when chkIsLogoutInformed is stored as false, since the lookup
        // defaults to true; saving true before the dialog opens keeps it from showing again on the
        // next launch.
        if (AppSession.userId.equals(TAG_NO_USER) && !preferenceDao.findPreference("chkIsLogoutInformed").getBoolean(true)) {
            preferenceDao.savePreference(new PreferenceEntry("chkIsLogoutInformed", true));
            new AlertDialog.Builder(this)
                    .setTitle("Information Box")
                    .setMessage("You have been logged out.\n\nReason: Same account has logged-in on another device")
                    .setNeutralButton("Okay", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * showInfo puts the long-press hint on screen at start. A stored edtAppVersion below 5.1, or
     * none at all since the default is "1", marks the first run of this version: today's day of
     * month is recorded, the storage permissions are requested and "5.1" is stored so this branch
     * runs once.
     */
    private void checkBackupAndVersion() {
        showInfo(null);
        if (Double.parseDouble(preferenceDao.findPreference("edtAppVersion").getString("1")) < 5.1) {
            preferenceDao.savePreference(new PreferenceEntry("edtLastBkpDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
            requestStoragePermissions(permissionRequestBase);
            preferenceDao.savePreference(new PreferenceEntry("edtAppVersion", "5.1"));
        } else if (!preferenceDao.findPreference("edtLastBkpDay").getString("0").equals("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
            // Reached when the stored day differs from today's day of month, e.g. stored "14" and
            // today 15; BackupWorker.isBackupRunning keeps a second run from being queued while
            // one is in progress.
            if (!BackupWorker.isBackupRunning) {
                WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .addTag("RestoreWorker")
                        .build());
            }
        }
    }

    private void setupListeners() {
        // Every change to the search text reruns the adapter's search with the whole current text,
        // not just the change.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The adapter can be null. jotFolder is set only while search is on; the text a
                // screen made again restores comes while it is off.
                if (notesController.getAdapter() != null && jotFolder != null) {
                    notesController.getAdapter().search(s.toString(), jotFolder);
                }
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(this::onSelectAllChecked);
        searchCheckBox.setOnCheckedChangeListener(this::onSearchChecked);
        // A right swipe on the root layout opens the menu unless it is already shown.
        gestureDetector = new GestureDetector(this, new SwipeGestureListener() {
            @Override public void onSwipeRight() {
                showMenuIfIdle();
            }
        });
        // onTouch passes each event on this view to gestureDetector.
        findViewById(R.id.consMainRoot).setOnTouchListener(this);
        setupLongClickTooltips();
    }

    private void onSelectAllChecked(CompoundButton buttonView, boolean isChecked) {
        setAllSelected(isChecked);
    }

    private void onSearchChecked(CompoundButton buttonView, boolean isChecked) {
        toggleSearch(isChecked);
    }

    private void showMenuIfIdle() {
        if (!isMenuShown) {
            showMenuMain(null);
        }
    }

    /**
     * Each of these views gets the tag long-press, which shows its String tag as a hint; the root
     * folder button gets a fixed hint instead, because its tag holds a folder id that
     * onBtnJtrFolderClick casts to Long.
     */
    private void setupLongClickTooltips() {
        searchCheckBox.setOnLongClickListener(this::onTagLongClick);
        selectAllCheckBox.setOnLongClickListener(this::onTagLongClick);
        addOrBackButton.setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnSortMain).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnAddFolder).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnFilterMain).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnMenuMain).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.chkBoxFolderMenu).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnPasteFile).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.radioButtonSearchName).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.radioButtonSearchText).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.radioButtonSearchEverywhere).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.radioButtonSearchFolder).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnSearchJtrCaseMatch).setOnLongClickListener(this::onTagLongClick);
        findViewById(R.id.btnJtrFolder0).setOnLongClickListener(this::onRootLongClick);
    }

    /**
     * Turning search on swaps the add icon for a cancel icon, shows the search bar and keyboard
     * and clears the text; turning it off hides them and drops the adapter's filtered items. In
     * both cases switchController(currentMode) runs last, and because createController reads
     * isSearching, the new controller is the search or plain variant of the same mode.
     */
    private void toggleSearch(boolean isOn) {
        if (isOn) {
            jotFolder = new JotFolder(NotesMainActivity.this);
            isSearching = true;
            addOrBackButton.setBackground(getResources().getDrawable(R.drawable.ic_cancel_round));
            findViewById(R.id.incSearchToolBar).setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            // The text watcher fires here with the new jotFolder already set but on the controller
            // that was active before this call, since switchController only runs at the end.
            searchEdit.setText("");
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            jotFolder = null;
            isSearching = false;
            // While selection is still on, the add button keeps its cancel icon so that pressing
            // it still leaves selection.
            if (!isSelectionMode) {
                addOrBackButton.setBackground(getResources().getDrawable(R.drawable.ic_action_add));
            }
            searchEdit.setVisibility(View.GONE);
            findViewById(R.id.incSearchToolBar).setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            // Clears the filter on the adapter of the current search controller before
            // switchController replaces that controller.
            notesController.getAdapter().setFilteredItems(null);
        }
        switchController(currentMode);
    }

    /**
     * Checking select-all while not yet selecting enters selection the same way a long press does,
     * with the action taken from selectionMode; unchecking only clears the checks and leaves
     * selection on until backPressed ends it. In both cases every item's check follows isSelect
     * and the list redraws.
     */
    private void setAllSelected(boolean isSelect) {
        if (!isSelectionMode && isSelect) {
            notesController.getEmptyView().setText("");
            ImageButton actionButton = findViewById(R.id.btnAction1Main);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackground(getResources().getDrawable(R.drawable.ic_delete));
            enterSelectionMode();
            currentMode = selectionMode();
        }
        notesController.getAdapter().setAllChecked(isSelect);
        notesController.getAdapter().notifyDataSetChanged();
    }

    /**
     * Selecting in a list that shows hidden Jotters only (hidden filter 1) unhides them; any other
     * selection deletes.
     */
    private byte selectionMode() {
        // Besides returning the mode, this sets the action button icon, replacing the delete icon
        // that callers set just before.
        boolean hiddenOnly = preferenceDao.findPreference("edtPsFltHidden").getByte((byte) 0) == 1;
        findViewById(R.id.btnAction1Main).setBackground(getResources().getDrawable(hiddenOnly ? R.drawable.ic_show : R.drawable.ic_delete));
        return hiddenOnly ? modeUnhide : modeDelete;
    }

    /**
     * Reached from select-all, from the first long press on a note and from the trash controllers
     * through their callback.
     */
    private void enterSelectionMode() {
        addOrBackButton.setBackground(getResources().getDrawable(R.drawable.ic_cancel_round));
        isSelectionMode = true;
        notesController.enableMultiSelect();
    }

    /**
     * Leaving selection while in the trash also rebuilds the plain list, so the trash view ends
     * here; every other mode just returns to the default. Unchecking select-all then runs
     * setAllSelected(false), which clears the checks on the new controller's adapter.
     */
    private void exitSelectionMode() {
        findViewById(R.id.btnAction1Main).setVisibility(View.GONE);
        isSelectionMode = false;
        notesController.disableMultiSelect();
        if (currentMode == modeRestore) switchController(modeDefault);
        currentMode = modeDefault;
        selectAllCheckBox.setChecked(false);
    }

    /**
     * The system back key goes through the same layered undo as the on-screen back button.
     */
    @Override public void onBackPressed() {
        backPressed(null);
    }

    private void updatePasteButton() {
        findViewById(R.id.btnPasteFile).setVisibility(pasteList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * createController picks the list from isSearching and the mode: search in trash, search
     * elsewhere, trash, or the main list. Only modeRestore leads to a trash list; delete and
     * unhide get the same list as the default. The trash lists receive enterSelectionMode as a
     * callback and the search lists a callback that unchecks the search box.
     */
    private void switchController(byte mode) {
        notesController = createController(mode);
    }

    private JotterListController createController(byte mode) {
        if (isSearching) {
            if (mode == modeRestore) {
                return SearchTrashJotterList.create(this::onNoteLongClick, this,
                        this::uncheckSearchBox, this::enterSelectionMode, noteHelper);
            } else {
                return SearchJotterList.create(this::onNoteLongClick, this,
                        this::clearSearchCheck, noteHelper);
            }
        } else if (mode == modeRestore) {
            return TrashJotterList.create(this::onNoteLongClick, this,
                    this::enterSelectionMode, noteHelper);
        } else {
            return MainJotterList.create(this::onNoteLongClick, this, noteHelper);
        }
    }

    /**
     * Unchecking the box turns search off through onSearchChecked and toggleSearch.
     */
    private void uncheckSearchBox() {
        searchCheckBox.setChecked(false);
    }

    private void clearSearchCheck() {
        searchCheckBox.setChecked(false);
    }

    /**
     * The first long press starts selection with the pressed row already chosen and its position
     * saved as the nav position; returning true consumes the press. Once selection is on, it
     * returns false and leaves the press to the list's own handling.
     */
    private boolean onNoteLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isSelectionMode) {
            notesController.getEmptyView().setText("");
            ImageButton actionButton = findViewById(R.id.btnAction1Main);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackground(getResources().getDrawable(R.drawable.ic_delete));
            enterSelectionMode();
            currentMode = selectionMode();
            notesController.setNavPosition(position);
            FolderRecord selectedNote = notesController.getAdapter().getItems().get(position);
            selectedNote.setSelected(true);
            return true;
        }
        return false;
    }

    /**
     * All four names go into a single request, but onRequestPermissionsResult later checks only
     * the two storage ones before going on.
     */
    private List<String> getStoragePermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.RECEIVE_BOOT_COMPLETED");
        permissions.add("android.permission.INTERNET");
        return permissions;
    }

    @TargetApi(VERSION_CODES.M)
    private void requestStoragePermissions(int requestCode) {
        PermissionRequester.request(this,
                getStoragePermissions().toArray(new String[0]),
                requestCode);
    }

    /**
     * Asks for the account password through passwordPrompt with no algorithm; the answer returns
     * to onActivityResult under requestCode, where for example requestTrash with RESULT_OK opens
     * the trash.
     */
    private void requestAccountLogin(int requestCode) {
        passwordPrompt.requestPassword(requestCode,
                accountManager.getUserSafe(),
                PasswordActivity.ALGO_NONE,
                "your account( login )");
    }

    /**
     * A note passes only if it meets every saved filter, where -1 switches a filter off. The
     * hidden filter defaults to 0, so with nothing saved only unhidden notes pass; the others
     * default to -1. Example: edtPsFltShowPriority 2 rejects a note with priority 3. The locked
     * filter keys on whether getSafe() is empty: 0 keeps unlocked notes, 1 keeps locked ones, any
     * other value keeps both.
     */
    private boolean matchesFilter(FolderRecord note) {
        byte hiddenFilter = preferenceDao.findPreference("edtPsFltHidden").getByte((byte) 0);
        if (hiddenFilter != -1 && hiddenFilter != note.getIsHidden()) return false;
        byte favFilter = preferenceDao.findPreference("edtPsFltShowFav").getByte((byte) -1);
        if (favFilter != -1 && favFilter != note.getTop()) return false;
        byte priorityFilter = preferenceDao.findPreference("edtPsFltShowPriority").getByte((byte) -1);
        if (priorityFilter != -1 && priorityFilter != note.getPriority()) return false;
        byte folderFilter = preferenceDao.findPreference("edtPsFltShowFld").getByte((byte) -1);
        if (folderFilter != -1 && folderFilter != note.getIsFolder()) return false;
        byte lockedFilter = preferenceDao.findPreference("edtPsFltShowLocked").getByte((byte) -1);
        if ((lockedFilter == 0 && !note.getSafe().isEmpty()) ||
                (lockedFilter == 1 && note.getSafe().isEmpty())) return false;
        // The trash view (mode 3) passes only deleted notes, and every other view only the others.
        return (currentMode == modeRestore) == (note.getIsDelete() == 1);
    }

    /**
     * Returns whether the detector consumed the event; when it returns false, the root view gets
     * to handle the touch as well.
     */
    @Override public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Results with codes from 500 to 2000 go to the controller first; the chain below then handles
     * this screen's own codes, most of them only on RESULT_OK with an intent.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode >= 500 && requestCode <= 2000) {
            notesController.onActivityResult(requestCode, resultCode, intent);
        }

        EventTracker tracker = new EventTracker();
        // The new note or folder id comes back as the long extra notesVO. An id of 0 or less, or a
        // note the current filters reject, ends the method without touching the list. Otherwise
        // the note joins the filtered list while searching, or the full list when not, and then
        // the full list is sorted by the saved sort and redrawn.
        if ((requestCode == requestNoteView || requestCode == requestCreateFolder) && resultCode == RESULT_OK && intent != null) {
            long newNoteId = intent.getLongExtra("notesVO", -1);
            if (newNoteId > 0) {
                FolderRecord newNote = notesController.getDataHelper().getNote(newNoteId);
                if (matchesFilter(newNote)) {
                    notesController.getAdapter().getItemsOrFiltered(isSearching).add(newNote);
                } else return;
            } else return;
            notesController.getAdapter().setItems(new BackupManager().sortNotes(preferenceDao,
                            notesController.getAdapter().getItems(),
                            getBaseContext()));

            notesController.getAdapter().notifyDataSetChanged();

        } else if (requestCode == requestNoteEdit && resultCode == RESULT_OK && intent != null) {
            // The edited row is found by the nav position saved when it was opened; if the note
            // still passes the filters it is updated in place, otherwise it is removed, on the
            // filtered list when the search box is checked.
            long editedNoteId = intent.getLongExtra("notesVO", -1);
            FolderRecord editedNote = notesController.getDataHelper().getNote(editedNoteId);
            editedNote.setNote("");
            if (matchesFilter(editedNote)) {
                notesController.getAdapter().updateItem(editedNote, notesController.getNavPosition(),
                        notesController.isRootLevel(), searchCheckBox.isChecked());
            } else {
                notesController.getAdapter().removeItem(notesController.getNavPosition(), searchCheckBox.isChecked());
            }

        } else if (requestCode == requestSort && resultCode == RESULT_OK && intent != null) {
            notesController.getAdapter().setItems(new BackupManager().sortNotes(preferenceDao, notesController.getAdapter().getItems(), getBaseContext()));
            notesController.getAdapter().notifyDataSetChanged();

        } else if (requestCode == requestFilter) {
            // Runs for every result code, including a cancel, so the list is refreshed whenever
            // the filter screen closes.
            notesController.refresh();

        } else if ((requestCode == requestRestoreActivity || requestCode == requestBackupActivity || requestCode == requestLogin ||
                requestCode == requestUserUpdate || requestCode == requestOther) && resultCode == RESULT_OK) {
            // After restore, backup, login or account changes the list refreshes, and the greeting
            // is redrawn if the menu that holds it is open.
            notesController.refresh();
            if (isMenuShown) {
                updateGreeting();
            }

        } else if (requestCode == requestPriority && resultCode == RESULT_OK && intent != null) {
            // Priority mode 0 sets each selected note to the value and mode 1 changes it by the
            // value, e.g. mode 1 with value 2 asks to "update priority by 2"; any other mode does
            // nothing. The byte passed to showConfirmDialog differs per action: 4 for set, 3 for
            // adjust, 5 for favourite.
            byte priorityMode = intent.getByteExtra("PRIORITY_SET_TYPE", (byte) 0);
            int priorityValue = intent.getIntExtra("PRIORITY_VALUE", 0);
            if (priorityMode == 0) {
                notesController.showConfirmDialog((byte) 4, "set priority as " + priorityValue + " for", priorityValue, notesController.getDataHelper()::setPriority);
            } else if (priorityMode == 1) {
                notesController.showConfirmDialog((byte) 3, "update priority by " + priorityValue + " for", priorityValue, notesController.getDataHelper()::adjustPriority);
            }

        } else if (requestCode == requestImportantStar && resultCode == RESULT_OK && intent != null) {
            byte favValue = intent.getByteExtra("IMP_STAR_VALUE", (byte) 0);
            notesController.showConfirmDialog((byte) 5, "update Favorite mark for", favValue, notesController.getDataHelper()::toggleTop);
        } else if (requestCode == requestTrash && resultCode == RESULT_OK) {
            // The password prompt started by showTrashNotes succeeded, so the trash opens.
            openTrash();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestBackup || requestCode == permissionRequestRestore
                || requestCode == permissionRequestExport || requestCode == permissionRequestBase) {
            // Only the two storage permissions decide the outcome. Once both are granted the
            // action resumes: backup or restore opens, export closes the menu and shares the
            // selection, or for the base code login opens when no user is signed in; in all four
            // cases a backup is then scheduled.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == permissionRequestBackup) {
                    Intent backupIntent = new Intent("app.dravavik.jotter.menus.BackupActivity");
                    startActivityForResult(backupIntent, requestBackupActivity);
                } else if (requestCode == permissionRequestRestore) {
                    Intent restoreIntent = new Intent("app.dravavik.jotter.menus.RestoreActivity");
                    startActivityForResult(restoreIntent, requestRestoreActivity);
                } else if (requestCode == permissionRequestExport) {
                    backPressed(null);
                    notesController.shareSelected();
                } else {
                    String TAG_NO_USER = "no-user";
                    if (AppSession.userId.equals(TAG_NO_USER)) {
                        openLogin();
                    }
                }
                new BackupManager().scheduleBackup(this);
            } else {
                // When access is refused, Okay asks again with the same request code, so the same
                // action resumes if access is granted later.
                new AlertDialog.Builder(this)
                        .setTitle("Information Box")
                        .setMessage("To backup, restore and export Jotters, please provide Permission to read and write internal storage.")
                        .setPositiveButton("Okay", (dialog, which) -> requestStoragePermissions(requestCode))
                        .setNegativeButton("I don't want", (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }
    }

    /**
     * Callback handed to prepareCopyOrMove: it stores whether the pending paste copies, keeps the
     * selected entries and shows the paste button.
     */
    private Void onPasteListReady(ArrayList<String> selectedFiles, boolean copyMode) {
        isCopyMode = copyMode;
        setPasteList(selectedFiles);
        updatePasteButton();
        return null;
    }

    public JotterListController getController() {
        return notesController;
    }

    /**
     * A null frame removes the fragment instead of placing it; closeMenu relies on this to remove
     * the fragment that showMenuMain placed, which works while currentMode stays the same in
     * between.
     */
    private void replaceFragment(Integer frameNo, Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (frameNo != null){
            fragmentTransaction.replace(frameNo, fragment);
        }else {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * The menu fragment follows the list mode. For example, delete mode (1) shows SelectionFragment.
     */
    private Fragment getCurrentFragment() {
        switch (currentMode) {
            case modeDelete:
                return selectionFragment;
            case modeUnhide:
                return hiddenFragment;
            case modeRestore:
                return trashFragment;
            case modeDefault:
            default:
                return homeFragment;
        }
    }

    private void openLogin() {
        Intent loginIntent = new Intent("app.dravavik.jotter.user.LoginActivity");
        startActivityForResult(loginIntent, requestLogin);
    }

    /**
     * Only String tags show a hint, but the press is consumed in every case, so no click follows
     * the long press.
     */
    public boolean onTagLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            showHint(tag.toString());
        }
        return true;
    }

    public boolean onRootLongClick(@SuppressWarnings("unused") View v) {
        this.showHint("Go to Root/Home folder ");
        return true;
    }


////////// ON CLICK METHODS //////////////////////////////////////////////////////////////////////////

    public void openFAQ_Page(View view) {
        // Opens the FAQ page in whichever app handles web links.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app-maker.example/jotter/faqs"));
        startActivity(intent);
    }

    public void openPrivacyPolicy(View view) {
        Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-maker.example/jotter/privacy"));
        startActivity(policyIntent);
    }

    /**
     * Starts restore at once when both storage permissions are held; otherwise it asks for them
     * and onRequestPermissionsResult starts restore once they are granted.
     */
    public void restoreDB(View view) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            Intent restoreIntent = new Intent("app.dravavik.jotter.menus.RestoreActivity");
            startActivityForResult(restoreIntent, requestRestoreActivity);
        } else {
            requestStoragePermissions(permissionRequestRestore);
        }
    }

    /**
     * Unlike restoreDB, this also closes the menu through backPressed, after either branch.
     */
    public void backupDB(View view) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            Intent backupIntent = new Intent("app.dravavik.jotter.menus.BackupActivity");
            startActivityForResult(backupIntent, requestBackupActivity);
        } else {
            requestStoragePermissions(permissionRequestBackup);
        }
        backPressed(view);
    }

    /**
     * backPressed closes the menu while currentMode is still the old value, so getCurrentFragment
     * finds the fragment that was placed; only then do the trash controller and the restore icon
     * replace the list and the action icon.
     */
    private void openTrash() {
        backPressed(null);
        switchController(modeRestore);
        ImageButton actionButton = findViewById(R.id.btnAction1Main);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setBackground(getResources().getDrawable(R.drawable.ic_restore));
        currentMode = modeRestore;
    }

    /**
     * With no signed-in user the trash opens directly; a signed-in user must first pass the
     * account password prompt, and onActivityResult opens the trash for requestTrash.
     */
    public void showTrashNotes(View view) {
        String TAG_NO_USER = "no-user";
        if (AppSession.userId.equals(TAG_NO_USER)) {
            openTrash();
        } else {
            requestAccountLogin(requestTrash);
        }
    }

    /**
     * Closes the menu and shares the selected notes; without storage access the export resumes
     * from onRequestPermissionsResult once permission is granted.
     */
    public void exportShareNotes(View view) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            backPressed(null);
            notesController.shareSelected();
        } else {
            requestStoragePermissions(permissionRequestExport);
        }
    }

    /**
     * Starts the favourite dialog and then closes the menu; the chosen value comes back to
     * onActivityResult as IMP_STAR_VALUE.
     */
    public void setImpStar(View view) {
        Intent impStarIntent = new Intent("app.dravavik.jotter.dialogActivity.ImportantStarDialogActivity");
        startActivityForResult(impStarIntent, requestImportantStar); backPressed(view);
    }

    /**
     * Starts the priority dialog and closes the menu; its mode and value come back as
     * PRIORITY_SET_TYPE and PRIORITY_VALUE.
     */
    public void setPriority(View v) {
        Intent priorityIntent = new Intent("app.dravavik.jotter.dialogActivity.PriorityDialogActivity");
        startActivityForResult(priorityIntent, requestPriority); backPressed(v);
    }

    /**
     * Each backPressed undoes one layer, so the two calls can, for example, close the menu and
     * then end selection; the default controller is built after both.
     */
    public void gotoHome(View view) {
        backPressed(view); backPressed(view); switchController(modeDefault);
    }

    public void showSortMenu(View view) {
        Intent sortIntent = new Intent("app.dravavik.jotter.settings.SortNotesActivity");
        startActivityForResult(sortIntent, requestSort);
    }

    /**
     * Hides the selection with value 1 after confirmation; unhiding in action1 passes 0 to the
     * same setter.
     */
    public void hideNotes(View view) {
        notesController.showConfirmDialog((byte) 2, "hide", 1, notesController.getDataHelper()::setHidden);
    }

    /**
     * The dialog receives the current folder id, and its result is handled like a new note,
     * through matchesFilter and a sort.
     */
    public void createFolder(View view) {
        Intent createFolderIntent = new Intent("app.dravavik.jotter.dialogActivity.FolderCreationDialogActivity");
        createFolderIntent.putExtra("extra_fld_id", notesController.getCurrentFolderId());
        startActivityForResult(createFolderIntent, requestCreateFolder);
    }

    /**
     * In the trash the selection is deleted for good with value 0; elsewhere trashNotes runs with
     * value 1, while restoring in action1 calls setDeleted with 0.
     */
    public void deleteNotes(View view) {
        if (currentMode == modeRestore) {
            notesController.showConfirmDialog((byte) 1, "permanently delete", 0, notesController.getDataHelper()::deleteNotes);
        } else {
            notesController.showConfirmDialog((byte) 0, "delete", 1, notesController.getDataHelper()::trashNotes);
        }
    }

    /**
     * Closes the menu, then asks the controller to collect the selection for copying; the result
     * arrives in onPasteListReady, and a JotterException shows its message as a toast.
     */
    public void btnCopy(View view) {
        backPressed(view);
        try { notesController.prepareCopyOrMove(true, this::onPasteListReady); }
        catch (JotterException e) { ToastUtil.make(this, e.getMessage()).show(); }
    }

    /**
     * Same path as btnCopy, but the collected list is marked for moving.
     */
    public void btnMove(View view) {
        backPressed(view);
        try { notesController.prepareCopyOrMove(false, this::onPasteListReady); }
        catch (JotterException e) { ToastUtil.make(this, e.getMessage()).show(); }
    }

    /**
     * After a move the list is emptied, so the button hides and the same items cannot be moved
     * twice; a copy keeps the list for repeated pastes. On a JotterException the list and the
     * button stay as they were.
     */
    public void btnPasteFile(View view) {
        try { notesController.pasteItems(pasteList, isCopyMode);
            if (!isCopyMode) pasteList = new ArrayList<>();
            updatePasteButton();
        } catch (JotterException e) { ToastUtil.make(this, e.getMessage()).show(); }
    }

    /**
     * Runs the action of the current selection mode; in the default mode nothing happens.
     */
    public void action1(View view) {
        switch (currentMode) {
            case modeDelete:
                deleteNotes(view); break;
            case modeUnhide:
                notesController.showConfirmDialog((byte) 2, "unhidden", 0, notesController.getDataHelper()::setHidden); break;
            case modeRestore:
                notesController.showConfirmDialog((byte) 0, "restore", 0, notesController.getDataHelper()::setDeleted); break;
        }
    }

    /**
     * The add button doubles as a back button: it opens a new note in the current folder only when
     * search, menu and selection are all off, and otherwise undoes one of them, matching its
     * cancel icon.
     */
    public void addNewNote(View view) {
        boolean show = !isSearching && !isMenuShown && !isSelectionMode;
        if (show) {
            notesController.getEmptyView().setVisibility(View.GONE);
            Intent noteIntent = new Intent("app.dravavik.jotter.NotesViewer");
            noteIntent.putExtra("extra_fld_id", notesController.getCurrentFolderId());
            startActivityForResult(noteIntent, requestNoteView);
        } else {
            backPressed(null);
        }
    }

    /**
     * Undoes one layer per call: menu, then search, then selection, then the parent folder when
     * preFolderCheckEnabled is set and the folder id is not 0, and finally the screen itself.
     * Example: with the menu open during a search, the first call only closes the menu and the
     * second ends the search. Afterwards the add icon returns unless selection or the menu
     * remains.
     */
    public void backPressed(View view) {
        if (isMenuShown) {
            closeMenu();
        } else if (isSearching) {
            // Unchecking the box runs toggleSearch(false) through its listener.
            searchCheckBox.setChecked(false);
        } else if (isSelectionMode) {
            exitSelectionMode();
        } else if (preFolderCheckEnabled && notesController.getCurrentFolderId() != 0) {
            notesController.navigateUp();
        } else {
            super.onBackPressed();
        }
        if (!isSelectionMode && !isMenuShown){
            addOrBackButton.setBackground(getResources().getDrawable(R.drawable.ic_action_add));
        }
    }


    /**
     * Places the fragment for currentMode in the menu frame, hides the app bar and disables the
     * list so it takes no input under the menu.
     */
    public void showMenuMain(View view) {
        addOrBackButton.setBackground(getResources().getDrawable(R.drawable.ic_cancel_round));
        ConstraintLayout consAppBarMain = findViewById(R.id.viewLiAppBarMain);
        replaceFragment(R.id.fragMenuMain, getCurrentFragment());
        consAppBarMain.setVisibility(View.INVISIBLE);
        notesController.getListView().setEnabled(false);
        isMenuShown = true;
    }

    public void showInfo(View view) {
        showHint("Long-Press any Icon to get its information here");
    }

    public void setPasteList(ArrayList<String> pasteList) {
        this.pasteList = pasteList;
    }

    /**
     * Must run with the same currentMode as showMenuMain so that the fragment removed is the one
     * that was placed.
     */
    public void closeMenu() {
        replaceFragment(null, getCurrentFragment());
        ConstraintLayout consAppBarMain = findViewById(R.id.viewLiAppBarMain);
        consAppBarMain.setVisibility(View.VISIBLE);
        notesController.getListView().setEnabled(true);
        isMenuShown = false;
    }

    /**
     * Shows "Login" with no signed-in user; otherwise the first space-separated word of the user
     * name, e.g. "Sam Lee" gives "Hi Sam!".
     */
    public void updateGreeting() {
        String TAG_NO_USER = "no-user";
        String greeting;
        if (AppSession.userId.equals(TAG_NO_USER)) {
            greeting = "Login";
        } else {
            String accountName = accountManager.getUserName().split(" ")[0];
            greeting = "Hi " + accountName +"!";
        }
        Button btnMenuUserGreet = findViewById(R.id.btnMenuUserGreet);
        btnMenuUserGreet.setText(greeting);
    }

    public void updateUser(View view) {
        // The account stored under flag 1 decides between the details screen and login.
        AccountInfo userVO = accountManager.getUserByFlag((byte) 1);
        // A missing user, a null email or an empty email all go to login instead of the details screen.
        if (userVO == null || userVO.getEmailId() == null || userVO.getEmailId().isEmpty()) {
            openLogin();
        } else {
            Intent userDetailsIntent = new Intent("app.dravavik.jotter.user.UserDetailsActivity");
            startActivityForResult(userDetailsIntent, requestUserUpdate);
        }

    }

    public void showFilterMenu(View view) {
        Intent filterIntent = new Intent("app.dravavik.jotter.settings.FilterActivity");
        startActivityForResult(filterIntent, requestFilter);
    }

    /**
     * The dialog offers the FAQ page, a prefilled chat link or closing; each choice also dismisses
     * the dialog.
     */
    public void showContactUsDetails(View view) {
        new AlertDialog.Builder(this)
                .setPositiveButton("Try F.A.Q.s", (dialog, which) -> {
                    openFAQ_Page(null);
                    dialog.dismiss();
                })
                .setNeutralButton("WhatsApp", (dialog, which) -> {
                    openWhatsApp();
                    dialog.dismiss();
                })
                .setNegativeButton("Done", (dialog, which) -> dialog.dismiss())
                .setTitle("Contact Us")
                .setMessage("We would love to hear from you. You can Whatsapp us on :\n +91 000 000 0000")
                .create()
                .show();
    }

    public void openSettings(View view) {
        startActivity(new Intent("app.dravavik.jotter.settings.SettingsMain"));
    }

    /**
     * Closes the menu first, then lists the three themes; the picked position goes to applyTheme.
     */
    public void showThemes(View view) {
        backPressed(view);
        String[] themes = {"Blue Sky (Light)", "DimDark (Dark)", "Blue-Green Algae (Dark)"};
        new AlertDialog.Builder(this)
                .setTitle("Select a Theme")
                .setItems(themes, this::applyTheme)
                .create()
                .show();
    }

    private void applyTheme(DialogInterface dialog, int which) {
        // The list position is 0-based, so the first theme is stored as 1; the restart dialog
        // follows the dismiss.
        ThemeManager.setTheme(this, (byte) (which + 1)); // Themes indexed from 1
        dialog.dismiss(); showRestartDialog();
    }

    private void showRestartDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Restarting App")
                .setMessage("Jotter will Restart. In case if it doesn't restart then please start the Jotter app manually.")
                .setPositiveButton("Okay", this::restartApp)
                .create()
                .show();
    }

    /**
     * Schedules this activity to start one millisecond from now through an RTC alarm, then ends
     * the process so that the relaunch starts a new one. FLAG_IMMUTABLE keeps the pending intent
     * from being changed by whoever fires it.
     */
    private void restartApp(DialogInterface dialog, int which) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent vIntent = new Intent(this, NotesMainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 123456, vIntent, PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1, pi);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * If no app can open the link, startActivity throws and a toast is shown instead.
     */
    private void openWhatsApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/910000000000/?text=Reg.:Jotter\nHi,\nI am ")));
        } catch (Exception e) {
            ToastUtil.make(this, "WhatsApp not installed!").show();
        }
    }

    /**
     * Each folder button carries its folder id as a Long tag, and the controller opens that
     * folder.
     */
    public void onBtnJtrFolderClick(View v) {
        notesController.openFolder((Long) v.getTag());
    }
}
