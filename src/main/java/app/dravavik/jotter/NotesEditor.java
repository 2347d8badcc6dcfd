/*
 * Edits a note's rich-text HTML body and its title. onCreate reads the serialized note and a caret
 * offset from the intent. A note with id 0 opens with the title editor showing. Any other note has
 * its HTML loaded into the editor, and the image paths in that HTML are recorded on a background
 * thread. Every edit to the body or title sets AppSession.unsaved. Leaving through Back or the
 * save dialog saves through the toolbar view, deletes images the note no longer references, and
 * returns the note and caret position to the caller.
 */
package app.dravavik.jotter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dravavik.are.AREditText;
import app.dravavik.are.styles.toolbar.ARE_Toolbar;
import app.dravavik.views.NotesToolbarView;

import app.backup.AppSession;
import app.backup.StoragePaths;
import base.BaseActivity;
import model.FolderRecord;
import app.entity.PreferenceEntry;
import app.dravavik.support.EventTracker;
import app.undo.UndoRedoWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotesEditor extends BaseActivity implements TextWatcher {

    /**
     * Static, so it is shared by every editor instance; it mirrors the "chkShowToolsKey"
     * preference and is rewritten by restoreToolBar and minimiseToolBar.
     */
    public static boolean toolbarVisible;
    /**
     * Image paths found in the HTML as it was loaded, before any edits; removeOrphanImages
     * compares them against the note text at exit.
     */
    List<String> imagePaths = new ArrayList<>();
    private FolderRecord noteVo;
    private AREditText editText;
    private ARE_Toolbar toolbar;
    private NotesToolbarView toolbarView;
    private UndoRedoWatcher undoWatcher;
    private TextView txtBtnTitle;
    private EditText edtNoteTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initActivity(this, true, R.layout.notes_activity_editor);
        // Read before setupContent, which uses this flag to decide whether the formatting toolbar
        // starts shown.
        toolbarVisible = preferenceDao.findPreference("chkShowToolsKey").getBoolean(false);
        new EventTracker();
        // setupContent dereferences this note straight away, so the intent must carry it.
        noteVo = (FolderRecord) getIntent().getSerializableExtra("notesVO");
        setupContent(getIntent().getIntExtra("SELECTION_POINT", 0));
        bindListeners();
    }

    private void bindViews() {

        toolbar = findViewById(R.id.areToolbar);
        editText = findViewById(R.id.edtTxtNotes);
        toolbarView = findViewById(R.id.notesToolbarView2);
        txtBtnTitle = findViewById(R.id.txtBtnTitleNote);
        edtNoteTitle = findViewById(R.id.edtNoteTitle);

        // Needs editText already bound, which is why it is built at the end of bindViews.
        undoWatcher = new UndoRedoWatcher(editText);
    }

    private void setupContent(int currentPosition) {

        bindViews();
        NotesToolbarView.passwordPromptEnabled = false;

        if (noteVo.getId() == 0) {
            showTitleEditor(null);
            minimiseToolBar(null);
        } else {

            String html = noteVo.getNote();
            editText.requestFocus();
            editText.fromHtml(html);

            // An offset equal to the HTML string's length is stepped back by one, for example 120
            // becomes 119; an offset of 0 is left as is.
            if ((html.length() == currentPosition) && (currentPosition > 0))
                currentPosition--;

            editText.setSelection(currentPosition);
            hideTitleEditor(null);
            // Scans the unedited HTML off the UI thread, so the recorded paths describe the note
            // as it was opened.
            new Thread(() -> collectImagePaths(html)).start();
        }

        // Hands the same editor and note to both toolbars before the visibility choice below runs.
        editText.setToolbar(toolbar);
        toolbarView.setNotesVO(noteVo);
        toolbarView.setEditor(editText);
        toolbarView.setTxtViewForLockScreen(findViewById(R.id.txtViewForLockScreen));

        if (toolbarVisible)
            restoreToolBar(null);
        else
            minimiseToolBar(null);
    }

    private void bindListeners() {

        // Both fields report to this activity, so typing in either one sets the unsaved flag.
        editText.addTextChangedListener(this);
        edtNoteTitle.addTextChangedListener(this);

        edtNoteTitle.setOnFocusChangeListener(this::onTitleFocusChange);
    }

    /**
     * Saving comes first so the cleanup thread reads the saved note text; the result is set before
     * finish.
     */
    private void saveAndExit() {

        toolbarView.saveNote();
        new Thread(this::removeOrphanImages).start();
        returnResult();
        finish();

    }

    private void returnResult() {

        new EventTracker();
        // NotesViewer reads these two extras back to redraw the note and place its caret.
        setResult(RESULT_OK, new Intent()
                .putExtra("notesVO", noteVo)
                .putExtra("SELECTION_POINT", editText.getSelectionEnd())
        );
    }

    @Override
    public void onBackPressed() {

        // With the title editor open and changes pending, Back only closes the title editor; a
        // second Back saves and exits.
        if (edtNoteTitle.getVisibility() == View.VISIBLE && AppSession.unsaved)
            hideTitleEditor(null);
        else
            saveAndExit();
    }

    public void exitWithoutSave(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("Yes", this::onSaveConfirmed)
                .setNegativeButton("No", this::onDiscardConfirmed)
                .setNeutralButton("Cancel", NotesEditor::onCancelConfirmed)
                .setTitle("Would you like to save your Jotter?");

        builder.create().show();
    }


    private void onSaveConfirmed(DialogInterface dialog, int which) {

        // Closing the title editor takes its text, as Back does.
        hideTitleEditor(null);
        saveAndExit();

    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {

        // No result is set here, so the caller sees RESULT_CANCELED, which NotesViewer answers by
        // finishing too.
        AppSession.unsaved = false;
        finish();

    }

    private static void onCancelConfirmed(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    private void onTitleFocusChange(View v, boolean hasFocus) {

        handleTitleFocus(hasFocus);
    }

    private void handleTitleFocus(boolean hasFocus) {

        // Losing focus commits the typed title to the note, saves it, and swaps back to the title
        // label; gaining focus hides the formatting toolbar.
        if (!hasFocus) {
            noteVo.setFileName(edtNoteTitle.getText().toString());
            toolbarView.saveNewNote();
            hideTitleEditor(null);
        } else
            minimiseToolBar(null);
    }

    public void showTitleEditor(View v) {

        edtNoteTitle.setVisibility(View.VISIBLE);
        txtBtnTitle.setVisibility(View.GONE);
        edtNoteTitle.setText(noteVo.getFileName());
        edtNoteTitle.requestFocus();
    }

    public void hideTitleEditor(View v) {

        edtNoteTitle.setVisibility(View.GONE);
        txtBtnTitle.setVisibility(View.VISIBLE);
        txtBtnTitle.setText(noteVo.getFileName());
    }

    private void collectImagePaths(String html) {

        int pathStart = 0;
        int pathEnd;

        for (; (pathStart = html.indexOf("file://", pathStart)) > -1; pathStart = pathEnd) {

            pathEnd = html.indexOf("\" width =\"", pathStart);// the image path ends where the width attribute begins
            // an address with no width attribute after it is text, not an image
            if (pathEnd < 0) break;
            pathStart = pathStart + "file://".length();
            String imgPath = html.substring(pathStart, pathEnd).intern();
            imagePaths.add(imgPath);
        }
    }

    /**
     * A recorded path that no longer appears in the note has its file deleted. If online backup is
     * allowed and a user is signed in, the backup copy named by the path's last segment is deleted
     * as well. When that delete fails, an empty file of the same name is created in delDir.
     */
    private void removeOrphanImages() {

        String html = noteVo.getNote();
        StoragePaths sp = StoragePaths.getInstance();
        File delDirFl = new File(sp.delDir);
        String delFlStr = "";

        // The directory is created up front so the empty files made below have a place to go.
        if (!delDirFl.exists()) {
            delDirFl.mkdirs();
        }

        for (String imgPath : imagePaths) {
            if (!html.contains(imgPath)) {

                File imageFile = new File(imgPath);

                if (imageFile.exists()) {

                    imageFile.delete();
                    // lastIndexOf keeps the leading slash, so "/x/p.png" gives "/p.png", which can
                    // be appended directly to a directory path.
                    delFlStr = imgPath.substring(imgPath.lastIndexOf('/'));

                    if (preferenceDao.findPreference("chkIsOnlineBkpAllow").getBoolean(true)) {

                        if (!AppSession.userId.equals("no-user")) {

                            File bkDelFl = new File(sp.bkDir + delFlStr);
                            if (!bkDelFl.delete()) {
                                delFlStr = sp.delDir + delFlStr;
                                try {
                                    new File(delFlStr).createNewFile();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Writes to the shared session flag, which both onBackPressed and onPause check.
        AppSession.unsaved = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes up to 10 belong to the formatting toolbar and 11 to 20 to the notes
        // toolbar view; larger codes are not routed here.
        if (requestCode <= 10)
            ((ARE_Toolbar) findViewById(R.id.areToolbar)).onActivityResult(requestCode, resultCode, data);

        else if (requestCode <= 20)
            toolbarView.onActivityResult(requestCode, resultCode, data);

        // Returning from another activity clears the flag that onPause set, so that trip does not
        // count toward the password prompt.
        NotesToolbarView.passwordPromptEnabled = false;
    }

    @Override
    protected void onPause() {

        // Saves on every pause, first committing an open title that has unsaved changes.
        NotesToolbarView.passwordPromptEnabled = true;
        if (edtNoteTitle.getVisibility() == View.VISIBLE && AppSession.unsaved)
            hideTitleEditor(null);

        toolbarView.saveNote();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // When the shared pending flag is set, the editor closes without setting a result.
        if (NotesToolbarView.passwordPending)
            finish();

        toolbarView.resumePasswordPrompt();
    }

    public void redoText(View v) {

        undoWatcher.redo();
    }

    public void undoText(View v) {

        undoWatcher.undo();
    }

    public void toggleTopToolBar(View v) {

        if (toolbarVisible)
            minimiseToolBar(v);

        else
            restoreToolBar(v);
    }

    public void restoreToolBar(View v) {

        findViewById(R.id.areToolbar).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btnShowEditorToolBar)).setImageResource(R.drawable.ic_fullscreen);
        // Re-sends the current selection range to the editor now that the toolbar it was given is
        // visible again.
        editText.onSelectionChanged(editText.getSelectionStart(), editText.getSelectionEnd());

        toolbarVisible = true;
        // Stored so the next onCreate restores the same toolbar state.
        preferenceDao.savePreference(new PreferenceEntry("chkShowToolsKey", true));

    }

    public void minimiseToolBar(View v) {

        findViewById(R.id.areToolbar).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.btnShowEditorToolBar)).setImageResource(R.drawable.ic_more_v);

        toolbarVisible = false;
        preferenceDao.savePreference(new PreferenceEntry("chkShowToolsKey", false));
    }

}
