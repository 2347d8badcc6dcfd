/*
 * Collects a title and a note for a new folder record in a dialog, stores it through NotesDao and
 * hands it back to the caller. onCreate sets up the dialog layout and then calls initFolder, which
 * creates the record through bindViews, marks it as a folder and takes its parent id from the
 * launching intent's "extra_fld_id" extra (0 if absent). Done fills in and saves the record before
 * closing. Cancel closes without saving. Both paths return RESULT_OK with the record's toNotesVO()
 * form under "notesVO".
 */
package app.dravavik.jotter.dialogActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.dravavik.jotter.R;
import app.dravavik.views.NotesToolbarView;

import app.storage.NotesDao;

import dialog.FolderDialogHelper;

import model.FolderRecord;

import app.dravavik.support.EventTracker;

public class FolderCreationDialogActivity extends base.BaseDialogActivity {

    private FolderRecord folder;
    private FolderDialogHelper dialogHelper;
    private EditText titleField;
    private EditText noteField;


    /**
     * The result has to be set before finish(), because Android delivers an activity's result when
     * it finishes.
     */
    private void closeWithResult() {
        sendResult();
        finish();
    }

    /**
     * When the title field loses focus, the typed text goes into the record and is then read back
     * through getFileName(), so the field shows whatever name the setter kept.
     */
    private void applyTitleFocus(boolean hasFocus) {
        if (!hasFocus) {
            folder.setFileName(titleField.getText().toString());
            titleField.setText(folder.getFileName());
        }
    }

    private void onTitleFocusChanged(View v, boolean hasFocus) {
        applyTitleFocus(hasFocus);
    }


    private void sendResult() {
        new EventTracker();
        Intent it = new Intent();
        it.putExtra("notesVO", folder.toNotesVO());
        setResult(RESULT_OK, it);
    }

    private void initFolder() {
        bindViews();

        // This is a static field, so the change is seen by every user of NotesToolbarView, not
        // only this dialog.
        NotesToolbarView.passwordPromptEnabled = false;
        titleField.requestFocus();
        // A byte value of 1 marks the record as a folder rather than a note.
        folder.setIsFolder((byte) 1);
        folder.setFolderId(getIntent().getLongExtra("extra_fld_id", 0));
    }

    private void bindViews() {
        // The record is created here so that the setters in initFolder and the focus listener all
        // act on this one instance.
        folder = new FolderRecord();
        noteField = findViewById(R.id.edtTxtNotes);
        titleField = findViewById(R.id.edtNoteTitle);
        titleField.setOnFocusChangeListener((v, hasFocus) -> onTitleFocusChanged(v, hasFocus));
    }

    public void clickCancel(View v) {
        closeWithResult();
    }

    public void clickDone(View v) {

        String title = titleField.getText().toString();

        // A blank or whitespace-only title becomes "New Folder". A non-blank title is stored as
        // typed, without trimming, so "  Work " keeps its spaces.
        folder.setFileName(title.trim().isEmpty()
                ? "New Folder"
                : title);

        folder.setNote(noteField.getText().toString());

        // saveNote's return value is stored as the record's id, so the NotesVO sent back carries
        // it.
        folder.setId(
                new NotesDao(this).saveNote(folder)
        );

        closeWithResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDialogLayout(this, R.layout.notes_activity_folder_creation);

        initFolder();

        // The helper shares the same folder instance that Done later saves.
        dialogHelper = new FolderDialogHelper(this, folder, null);

    }
}
