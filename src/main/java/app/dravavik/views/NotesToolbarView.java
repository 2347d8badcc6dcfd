/*
 * A toolbar view inflated into a notes screen that acts on one note record, given through
 * setNotesVO, and on the rich-text editor, given through setEditor. Both must be set before its
 * controls are used. Its buttons and checkboxes change the note's priority, top flag, hidden flag,
 * password and delete state, and raise the shared AppSession.unsaved flag that saveNote checks
 * before writing through NotesDao. It also runs a case-insensitive search in the editor using
 * static match bounds and starts export and share intents. It follows password dialogs through
 * onActivityResult, which the host activity has to call because a view gets no activity results
 * itself. updateToolbar syncs the icons and controls to the note and clears the unsaved flag.
 */
package app.dravavik.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dravavik.are.AREditText;
import app.dravavik.jotter.NotesViewer;
import app.dravavik.jotter.R;
import app.dravavik.jotter.dialogActivity.PasswordActivity;

import app.backup.AppSession;

import app.storage.NotesDao;

import support.Constants;
import app.dravavik.support.Messages;

import toast.ToastUtil;

import model.FolderRecord;

import java.util.ArrayList;

import base.BaseActivity;

public class NotesToolbarView extends LinearLayout implements View.OnClickListener {
    /**
     * Static and shared by every instance. Set true when a password or account prompt is canceled
     * or fails, and false once the note's password is accepted.
     */
    public static boolean passwordPending;
    /**
     * resumePasswordPrompt asks for the note's password only while this is true.
     */
    public static boolean passwordPromptEnabled;
    private ImageButton deleteButton, restoreButton, priorityButton, lockButton, hideButton, exportButton, shareButton, searchUpButton, searchDownButton;
    public CheckBox searchCheckBox;
    private CheckBox topCheckBox;
    private LinearLayout priorityLayout, searchLayout;
    private TextView searchErrorView, lockScreenText;
    private EditText searchEditText;
    private AREditText editor;
    private RatingBar priorityBar;
    private FolderRecord note;
    private BaseActivity activity;
    private String searchText = "";
    /**
     * Static bounds shared by all instances. When both are -1, findNext starts from 0 and
     * findPrevious from the end of the text; toggleSearchBar seeds the end from the cursor.
     */
    private static int searchMatchStart, searchMatchEnd;
    private final AppSession prefs = AppSession.getInstance();

    public NotesToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void setPriority(int priority) {
        note.setPriority(priority);
        // Each edit marks the session unsaved so saveNote does not return early.
        AppSession.unsaved = true;
    }

    private void runSearch() {
        if (editor.getText() == null) return;
        searchText = searchEditText.getText().toString();
        // Only a query found somewhere is lowercased. A query that is not found keeps its case,
        // and the error text is shown.
        if (editor.getText().toString().toLowerCase().contains(searchText.toLowerCase())) {
            // findNext and findPrevious look for the query in the lowercased note.
            searchText = searchText.toLowerCase();
            searchErrorView.setText("");
        } else {
            new Messages();
            searchErrorView.setText("Searched text not found!");
        }
    }

    private void confirmRestore(){
        new Messages();
        Context context = getContext();
        // "Sure" goes to confirmRestoreNote, which saves the note and closes the screen.
        new AlertDialog.Builder(context).setNegativeButton("Nope", NotesToolbarView::dismissRestoreDialog).setPositiveButton("Sure", this::confirmRestoreNote).setTitle("Confirmation Box").setMessage("Would you like to Restore it ?").create().show();
    }

    private void findNext() {
        if (editor.getText() == null) return;
        // Example with text "abcab" and query "ab": from end 0 the match is 0..2. The next call
        // searches from 2 and finds 3..5, and the one after finds nothing from 5 and wraps to 0.
        if (searchMatchStart == -1 && searchMatchEnd == -1) {
            searchMatchEnd = 0;
        }
        String searchField = editor.getText().toString().toLowerCase();
        searchMatchStart = searchField.indexOf(searchText, searchMatchEnd);
        if (searchMatchStart < 0) {
            searchMatchStart = searchField.indexOf(searchText);
            // With no match anywhere, searchMatchStart stays -1, the end is unchanged and nothing
            // is selected.
            if (searchMatchStart < 0) return;
        }
        searchMatchEnd = searchMatchStart + searchText.length();
        editor.requestFocus();
        editor.setSelection(searchMatchStart, searchMatchEnd);
    }

    private void toggleSearchBar(final boolean visible) {
        if (visible) {
            // Starting from the cursor's end makes the first findNext land on a match after the
            // cursor.
            searchMatchEnd = editor.getSelectionEnd();
            searchLayout.setVisibility(VISIBLE);
            setToolsVisible(false);
            searchEditText.requestFocus();
            // The activity's other tool row is hidden while the search bar is open and shown again
            // when it closes.
            activity.findViewById(R.id.liViewSpecificTools).setVisibility(GONE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchLayout.setVisibility(GONE);
            activity.findViewById(R.id.liViewSpecificTools).setVisibility(VISIBLE);
        }
    }

    private void findPrevious() {
        if (editor.getText() == null) return;
        if (searchMatchStart == -1 && searchMatchEnd == -1) {
            searchMatchEnd = editor.length();
        }
        // Example: after findNext selected 3..5 in "abcab", end drops to 4, and
        // "abca".lastIndexOf("ab") selects 0..2. The stored end becomes 1; the next call drops it
        // to 0, finds nothing in "", and wraps to the last match at 3.
        if (searchMatchStart < searchMatchEnd && searchMatchEnd > 0) {
            --searchMatchEnd;
        }
        String searchField = editor.getText().toString().toLowerCase();
        // The note may have been cut short since the last match.
        searchMatchStart = searchField.substring(0, Math.min(searchMatchEnd, searchField.length())).lastIndexOf(searchText);
        if (searchMatchStart < 0) {
            // Wraps to the last match in the whole text.
            searchMatchStart = searchField.lastIndexOf(searchText.toLowerCase());
            if (searchMatchStart < 0) return;
        }
        searchMatchEnd = searchMatchStart + searchText.length();
        editor.requestFocus();
        // Selects up to searchMatchEnd and then lowers it by one, so the stored end is one less
        // than the selection's end.
        editor.setSelection(searchMatchStart, searchMatchEnd--);
    }

    private void toggleHidden() {
        // Only 0 counts as shown; any other value is treated as hidden and toggles to 0.
        if (note.getIsHidden() == 0) {
            note.setIsHidden(1);
            setButtonIcon(hideButton, R.drawable.ic_hide);
            ToastUtil.info(activity.getApplicationContext(), "This Jotter will available with Hidden Jotters", Toast.LENGTH_LONG).show();
        } else {
            note.setIsHidden(0);
            ToastUtil.info(activity.getApplicationContext(), "This Jotter will available with All Jotters", Toast.LENGTH_LONG).show();
            setButtonIcon(hideButton, R.drawable.ic_show);
        }
        AppSession.unsaved = true;
    }

    private void exportNote() {
        // Accounts with the id "no-user" cannot export.
        if (AppSession.userId.equals("no-user")) {
            ToastUtil.info(activity, "Please do Login to use this feature").show();
        } else {
            // Both storage permissions are only checked here; a missing one produces a warning and
            // nothing more.
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.warning(activity, "You haven't provided permission to access Internal Storage").show();
            } else {
                ArrayList<FolderRecord> notes = new ArrayList<>();
                // The export gets a clone that carries the editor's current HTML; the note's own
                // note field is not set here.
                FolderRecord notesVO = note.clone();
                notesVO.setNote(editor.getHtml());
                notes.add(notesVO);
                new Constants();
                Intent intent = new Intent("app.dravavik.jotter.ExportActivity");
                intent.putExtra("notesVO", notes).putExtra("1", true);
                activity.startActivity(intent);
            }
        }
    }

    private void shareNote() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, note.getFileName());
        // Html.fromHtml turns the editor's HTML into plain text for the share.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(editor.getHtml()).toString());
        activity.startActivity(Intent.createChooser(sharingIntent, "Chooser Title"));
    }

    private void confirmDelete() {
        new Messages();
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getContext()).setNegativeButton("Nope", NotesToolbarView::dismissDeleteDialog);
        confirmDialogBuilder.setPositiveButton("Sure", this::confirmDeleteNote);
        confirmDialogBuilder.setTitle("Confirmation Box").setMessage("Info: Deleted Jotters will available in Trash for 90 days.\n\nWould you like to Delete it?");
        confirmDialogBuilder.show();
    }

    @Override
    public void onClick(View view) {
        // Listeners are matched by view identity. The priority button opens the panel when it is
        // closed and closes it otherwise.
        if (view.equals(deleteButton)) confirmDelete();
        else if (view.equals(restoreButton)) confirmRestore();
        else if (view.equals(priorityButton)) setToolsVisible(priorityLayout.getVisibility()==GONE);
        else if (view.equals(hideButton)) toggleHidden();
        else if (view.equals(lockButton)) togglePassword();
        else if (view.equals(searchDownButton)) findNext();
        else if (view.equals(searchUpButton)) findPrevious();
        else if (view.equals(exportButton)) exportNote();
        else if (view.equals(shareButton)) shareNote();
    }


    private void finishWithResult() {
        Context context = getContext();
        if (context instanceof NotesViewer) {
            Intent intent = new Intent();
            new Constants();
            // Only a NotesViewer host gets a result, carrying the note's id under "notesVO"; other
            // hosts just finish.
            intent.putExtra("notesVO", note.getId());
            ((NotesViewer) context).setResult(Activity.RESULT_OK, intent);
        }
        activity.finish();
    }

    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.notes_toolbar_jtr_sub_bar, this);

        bindViews();
    }

    private void bindViews() {
        // The hosting context must be a BaseActivity, or this cast throws.
        activity = (BaseActivity) getContext();
        deleteButton = findViewById(R.id.btnDeleteNote);
        restoreButton = findViewById(R.id.btnRestoreNote);
        priorityButton = findViewById(R.id.btnPriorityNote);
        searchCheckBox = findViewById(R.id.chkSearchNote);
        hideButton = findViewById(R.id.btnShowHideNote);
        lockButton = findViewById(R.id.btnLockNote);
        exportButton = findViewById(R.id.btnExportNote);
        shareButton = findViewById(R.id.btnShareNote);
        searchDownButton = findViewById(R.id.btnSearchDownNotes);
        searchUpButton = findViewById(R.id.btnSearchUpNotes);
        priorityBar = findViewById(R.id.ratingBar);
        priorityLayout = findViewById(R.id.viewLiPriorityNote);
        searchLayout = findViewById(R.id.viewLiSearchNotes);
        searchErrorView = findViewById(R.id.txtSearchError);
        searchEditText = findViewById(R.id.edtTxtSearchNotes);
        topCheckBox = findViewById(R.id.chkTop);
        topCheckBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> setTopNote(b));
        priorityBar.setOnRatingBarChangeListener((RatingBar ratingBar, float r, boolean b) -> setPriority((int) r));
        searchEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                runSearch();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        priorityButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        searchDownButton.setOnClickListener(this);
        searchUpButton.setOnClickListener(this);
        searchCheckBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> toggleSearchBar(b));
    }

    private void togglePassword() {
        new Messages();
        String passwd = note.getSafe();
        // A note with a password gets a removal dialog. Otherwise PasswordActivity opens under
        // request code 11, and its result is handled in onActivityResult.
        if (!passwd.isEmpty()) {
            Context context = getContext();
            AlertDialog passwordDialog = new AlertDialog.Builder(context).create();
            passwordDialog.setTitle("Would you like remove your Password?");
            passwordDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", this::removePassword);
            passwordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Nope", NotesToolbarView::dismissPasswordDialog);
            passwordDialog.show();
        } else {
            activity.startActivityForResult(new Intent("app.dravavik.jotter.dialogActivity.PasswordActivity").putExtra("ALGO", PasswordActivity.ALGO_AES), 11);
        }
    }

    private void removePassword(android.content.DialogInterface dialog, int which) {
        // An empty safe string means no password everywhere in this class.
        note.setSafe("");
        AppSession.unsaved = true;
        setButtonIcon(lockButton, R.drawable.ic_unlock);
        dialog.dismiss();
    }

    private static void dismissPasswordDialog(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void setTopNote(boolean value) {
        if (value) note.setTop(1);
        else note.setTop(0);
        AppSession.unsaved = true;
    }

   private static void dismissDeleteDialog(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void confirmDeleteNote(android.content.DialogInterface dialog, int which) {
        AppSession.unsaved = true;
        // The delete flag is set before saveNote so the stored record carries it. The screen then
        // closes with a result.
        note.setIsDelete(1);
        saveNote();
        finishWithResult();
    }

    private  static void dismissRestoreDialog(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void confirmRestoreNote(android.content.DialogInterface dialog, int which) {
            AppSession.unsaved = true;
            note.setIsDelete(0);
            saveNote();
            finishWithResult();
    }

    private void updateToolbar() {
        // Closing the priority panel also picks the star icon for the loaded note.
        setToolsVisible(false);
        setButtonIcon(lockButton, (note.getSafe().isEmpty()) ? R.drawable.ic_unlock : R.drawable.ic_lock);
        setButtonIcon(hideButton, (note.getIsHidden() == 1) ? R.drawable.ic_hide : R.drawable.ic_show);
        if (note.getIsDelete() == 1) {
            restoreButton.setVisibility(VISIBLE);
            deleteButton.setVisibility(GONE);
        } else {
            restoreButton.setVisibility(GONE);
            deleteButton.setVisibility(VISIBLE);
        }
        priorityBar.setRating(note.getPriority());
        topCheckBox.setChecked(note.getTop()>0);
        // This is cleared last because setRating and setChecked can fire listeners that set it. A
        // freshly loaded note therefore starts unmodified.
        AppSession.unsaved = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 stores a new password. Request 14 does the same, then asks for it again as
        // 12. An OK on 12 unlocks, while RESULT_FIRST_USER on 12 asks for the account password as
        // 13. An OK on 13 opens password setup as 14, and other outcomes set passwordPending.
        if (requestCode == 11 || requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // The new password comes back as the result Intent's data and is stored in its
                    // string form.
                    note.setSafe(data.getData().toString());
                    AppSession.unsaved = true;
                    ToastUtil.success(getContext(), "Now Your Note is Safe.", Toast.LENGTH_SHORT).show();
                    setButtonIcon(lockButton, R.drawable.ic_lock);
                    if (requestCode == 14) {
                        activity.passwordPrompt.requestPassword(12, note.getSafe(), PasswordActivity.ALGO_AES, note.getFileName());
                    }
                } else {
                    new Messages();
                    ToastUtil.error(getContext(), "Error occurred!", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 14) passwordPending = true;
        }
        else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                activity.startActivityForResult(new Intent("app.dravavik.jotter.dialogActivity.PasswordActivity").putExtra("ALGO", PasswordActivity.ALGO_AES), 14);
            }
            else passwordPending = true;
        }
        else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                passwordPending = false;
                AppSession.unsaved = false;
                lockScreenText.setVisibility(GONE);
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                activity.passwordPrompt.requestPassword(13, activity.accountManager.getUserSafe(), PasswordActivity.ALGO_NONE, "your account( login )");
            } else passwordPending = true;
        }
    }

    public void saveNote() {
        // Without a pending edit nothing is written and no toast is shown.
        if (!AppSession.unsaved) return;
        // An id of 0 means the record is not stored yet. Its title is filled first, and a note
        // with no text and no title is not saved.
        if (note.getId() == 0) {
            if (note.getIsFolder() != 0) saveNewFolder();
            else {
                if (!saveNewNote()) {
                    new Messages();
                    ToastUtil.info(getContext(), "Nothing to save", Toast.LENGTH_SHORT).show();
                    AppSession.unsaved = false;
                    return;
                }
            }
            // A new record already marked deleted is not written; only a toast is shown.
            if (note.getIsDelete() == 1) {
                ToastUtil.info(getContext(), "Jotter Deleted", Toast.LENGTH_SHORT).show();
                AppSession.unsaved = false;
                return;
            }
        }
        try {
            // The IME's composing state is dropped before the HTML is read.
            editor.clearComposingText();
            note.setNote(editor.getHtml());
            note.setUserId(AppSession.userId);
            Long savedId = new NotesDao(activity).saveNote(note);
            note.setId(savedId);
            // A null or 0 id counts as a failed save, even though it was already copied into the
            // note.
            if (savedId != null && !savedId.equals(0L)) {
                if (note.getIsDelete() == 1)
                    ToastUtil.info(getContext(),"Deleted : " + note.getFileName(), Toast.LENGTH_SHORT).show();
                else ToastUtil.success(getContext(),"Saved! : " + note.getFileName(), Toast.LENGTH_SHORT).show();
            }
            else {
                new Messages();
                ToastUtil.error(getContext(), "Note can't be save.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ToastUtil.error(getContext(), "Note can't be save.", Toast.LENGTH_SHORT).show();
        } finally {
            // The flag is cleared even after a failure, so a later saveNote call writes nothing
            // until another edit.
            AppSession.unsaved = false;
        }
    }

    public void saveNewFolder() {
        // The result is discarded, so a new folder is saved even with an empty editor, titled "New
        // Folder".
        ensureNoteTitle("New Folder");
    }

    public boolean saveNewNote() {
        return ensureNoteTitle("New Note");
    }

    public boolean ensureNoteTitle(final String type) {
        boolean canSave = true;
        // A title is filled only when empty: the first 20 characters of the editor text, with $ ^
        // | newline ? + \ * " / replaced by spaces. Example: "a/b?c" becomes "a b c". With an
        // empty editor the type name is used and false is returned.
        // The type name given earlier counts as empty, so an empty note still is not saved.
        if (note.getFileName().isEmpty() || note.getFileName().equals(type)) {
            String title = type;
            if (editor.getText() != null && !editor.getText().toString().isEmpty()) {
                title = editor.getText().toString();
                title = title.length() > 20 ? title.substring(0, 20) : title;
            } else canSave = false;
            // The regex replaces each listed character one at a time; "a$$b" becomes "a  b".
            title = title.replaceAll("([$^|\n?+\\\\*\"/])", " ");
            note.setFileName(title);
        }
        return canSave;
    }

    /**
     * Opening the priority panel also unchecks search, which closes the search bar through its
     * listener.
     */
    public void setToolsVisible(final boolean visible) {
        if (visible) {
            priorityLayout.setVisibility(VISIBLE);
            try {
                searchCheckBox.setChecked(false);
                activity.findViewById(R.id.liViewSpecificTools).setVisibility(GONE);
            } catch (Exception ignored) {

            }
            setButtonIcon(priorityButton, R.drawable.ic_close);
        } else {
            priorityLayout.setVisibility(GONE);
            try {
                activity.findViewById(R.id.liViewSpecificTools).setVisibility(VISIBLE);
            } catch (Exception ignored) {

            }
            boolean priority = note.getPriority()>0;
            boolean topNote = note.getTop()>0;
            // Priority above 0 plus the top flag gives a filled star. Priority alone gives a
            // left-filled star, top alone a right-filled star, and neither an unfilled star.
            setButtonIcon(priorityButton, priority && topNote ? R.drawable.ic_star_filled : (priority)? R.drawable.ic_star_left_filled : (topNote) ? R.drawable.ic_star_right_filled:R.drawable.ic_star_unfilled);
        }
    }

    public void setButtonIcon(ImageButton button, int icon) {
        Drawable res = getContext().getDrawable(icon);
        // The icon is set as the button's background, not its image.
        button.setBackground(res);
    }

    public void resumePasswordPrompt() {
        // Shows the lock screen and asks for the note's password
        if (note != null && !note.getSafe().isEmpty() && passwordPromptEnabled) {
            // The unsaved flag is cleared before the prompt, and the request 12 result is handled
            // in onActivityResult.
            AppSession.unsaved = false;
            lockScreenText.setVisibility(VISIBLE);
            activity.passwordPrompt.requestPassword(12, note.getSafe(), PasswordActivity.ALGO_AES, note.getFileName());

        }

    }

    public FolderRecord getNotesVO() {
        // The note's title is filled from the editor when empty, and the save check's result is
        // ignored.
        note.setNote(editor.getHtml());
        saveNewNote();
        return note;
    }

    public void setEditor(AREditText editor) {
        this.editor = editor;
    }

    public void setNotesVO(FolderRecord val) {
        note = val;
        // A null note skips updateToolbar; the other methods dereference note without checking.
        if (note != null) updateToolbar();
    }

    public void setTxtViewForLockScreen(TextView val) {
        lockScreenText = val;
    }
}
