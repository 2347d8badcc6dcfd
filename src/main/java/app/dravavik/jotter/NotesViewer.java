/*
 * Shows a note's HTML read-only and hands editing over to NotesEditor. If the intent carries no
 * note, an empty note with a creation timestamp and folder id is built and the editor opens at
 * once. A double tap opens the editor at the character offset under the finger. The editor's
 * result (request code 21) replaces the note and restores the caret; codes up to 20 go to the
 * toolbar view instead. For signed-in users, images the HTML references but that are missing on
 * disk are downloaded on background threads, and the note is redrawn after each one. A row of
 * colour buttons picks the editor theme and highlights the current choice.
 */
package app.dravavik.jotter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dravavik.are.AREditText;
import app.dravavik.views.NotesToolbarView;

import app.backup.AppSession;
import app.backup.BackupApi;
import base.BaseActivity;
import html.HtmlParser;
import model.FolderRecord;
import richtext.ImageGetter;
import richtext.TagHandler;
import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;
import app.dravavik.support.ThemeManager;

import java.io.File;
import java.sql.Timestamp;

public class NotesViewer extends BaseActivity implements TextWatcher {

    /**
     * 21 lies above the range up to 20 that onActivityResult passes to the toolbar view, so the
     * editor's result reaches its own branch.
     */
    private final int requestCode = 21;
    private AREditText contentView;
    private TextView titleView;
    private EditText titleEditor;
    private FolderRecord noteVo;
    private NotesToolbarView toolbarView;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initActivity(this, true, R.layout.notes_activity_viewer);
        initNote();
        bindListeners();

        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent me) {

                // getOffsetForPosition turns the touch point into a character offset in the
                // rendered text; the editor receives it as SELECTION_POINT.
                startEditor(contentView.getOffsetForPosition(me.getX(), me.getY()));
                return super.onDoubleTap(me);
            }
        });

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch hides the tools and clears search before the gesture detector sees
                // the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toolbarView.setToolsVisible(false);
                    toolbarView.searchCheckBox.setChecked(false);
                }

                // Per Android's rules, the view's own touch handling runs only when this listener
                // returns false.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void bindViews() {

        contentView = findViewById(R.id.txtViewNotes);
        titleView = findViewById(R.id.txtBtnTitleNote);
        titleEditor = findViewById(R.id.edtNoteTitle);
        toolbarView = findViewById(R.id.notesToolbarView2);
        // TYPE_NULL keeps the soft keyboard from editing the text, while setTextIsSelectable still
        // lets the user select and copy it.
        contentView.setInputType(InputType.TYPE_NULL);
        contentView.setSingleLine(false);
        contentView.setTextIsSelectable(true);
        // Runs after the views are bound, because it looks up the colour buttons to highlight the
        // current theme.
        applyColorTheme();
    }

    private void bindListeners() {

        titleEditor.addTextChangedListener(this);

        titleEditor.setOnFocusChangeListener(this::onTitleFocusChange);
    }

    private void initNote() {

        bindViews();
        new EventTracker();

        if (getIntent().hasExtra("notesVO"))
            showNote((FolderRecord) getIntent().getSerializableExtra("notesVO"));

        else {
            // A new note is built here and passed straight to the editor with the caret at offset
            // 0; onActivityResult then decides whether the viewer stays open.
            noteVo = new FolderRecord();
            noteVo.setCreatedDate(new Timestamp(System.currentTimeMillis()).toString());
            noteVo.setFolderId(getIntent().getLongExtra("extra_fld_id", 0));
            startEditor(0);
        }

        // Resets the static flags shared with NotesEditor and the toolbar view, so each viewer
        // starts with the prompt on and no close pending.
        NotesToolbarView.passwordPromptEnabled = true;
        NotesToolbarView.passwordPending = false;
    }

    private void finishWithResult() {

        toolbarView.saveNote();
        Intent i = new Intent();

        new EventTracker();
        // The extra under "notesVO" holds only the note's id, not the note object that NotesEditor
        // returns under the same key.
        setResult(RESULT_OK, i.putExtra("notesVO", noteVo.getId()));
        finish();
    }

    private void showNote(FolderRecord noteVo) {

        this.noteVo = noteVo;
        // locked notes may not be captured in screenshots
        if (! noteVo.getSafe().isEmpty())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Called both at start and after each edit, so the lock flag, the text, the title label
        // and the toolbar wiring are all redone for the new note.
        String html = noteVo.getNote();
        renderHtml(html);
        hideTitleEditor(null);
        // Image downloads are started off the UI thread; each found image starts its own thread
        // further down.
        new Thread(() -> downloadImages(html)).start();
        toolbarView.setNotesVO(noteVo);
        toolbarView.setEditor(contentView);
        toolbarView.setTxtViewForLockScreen(findViewById(R.id.txtViewForLockScreen));
    }

    private void renderHtml(String html) {

        // The parser takes its context from a static field, so it must be set before parse is
        // called.
        HtmlParser.context = this;
        ImageGetter imgGetter = new ImageGetter(this, contentView);
        TagHandler tagHandler = new TagHandler();

        try {

            // Parse errors are swallowed, so the view keeps whatever text it showed before.
            Spanned htmlSpan = HtmlParser.parse(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH, imgGetter, tagHandler);
            contentView.setText(htmlSpan);

        } catch (Exception e) {
        }
    }

    private void downloadImages(String html) {

        String usrStr = AppSession.userId;
        // "no-user" marks that no one is signed in; downloads are skipped in that case.
        boolean isUsr = ! usrStr.equals("no-user");

        // Locking on the activity stops two scans of the HTML from overlapping; the downloads they
        // start run outside the lock.
        synchronized (this) {

            int pathStart = 0;
            int pathEnd;

            for (; (pathStart = html.indexOf("file://", pathStart)) > -1; pathStart = pathEnd) {

                pathEnd = html.indexOf("\" width =\"", pathStart);// the image path ends where the width attribute begins
                // an address with no width attribute after it is text, not an image
                if (pathEnd < 0) break;
                pathStart = pathStart + "file://".length();
                String imgPath = html.substring(pathStart, pathEnd).intern();

                // Only paths with no file on disk are fetched, each on a thread of its own.
                if (isUsr && ! new File(imgPath).exists()) {
                    new Thread(() -> fetchImage(imgPath)).start();
                }
            }
        }
    }

    private void fetchImage(String imgPath) {

        BackupManager helper = new BackupManager();
        BackupApi backupApi = new BackupApi(helper, "7");

        backupApi.downloadBackup(
                json -> {
                    // The reply is ignored; redrawing lets the image getter load the file that has
                    // just been downloaded.
                    renderOnUiThread();
                }, this, imgPath.substring(imgPath.lastIndexOf('/') + 1), accountManager);

    }

    private void renderOnUiThread() {

        try {
            // Redrawing must touch the view, so it is posted to the UI thread; errors are
            // swallowed in both places.
            runOnUiThread(() -> renderNoteSafely());
        } catch (Exception ignored) {
        }
    }

    private void renderNoteSafely() {

        try {
            renderHtml(noteVo.getNote());
        } catch (Exception ignored) {
        }

    }

    public void showTitleEditor(View v) {

        titleEditor.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        titleEditor.setText(noteVo.getFileName());
        titleEditor.requestFocus();
    }

    public void hideTitleEditor(View v) {

        titleEditor.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(noteVo.getFileName());
    }

    @Override
    public void onBackPressed() {

        // Back always closes an open title editor first, whether or not the title changed.
        if (titleEditor.getVisibility() == View.VISIBLE)
            hideTitleEditor(null);
        else
            finishWithResult();
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    protected void onPause() {

        NotesToolbarView.passwordPromptEnabled = true;
        if (titleEditor.getVisibility() == View.VISIBLE && AppSession.unsaved)
            hideTitleEditor(null);

        toolbarView.saveNote();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (NotesToolbarView.passwordPending)
            finishWithResult();

        toolbarView.resumePasswordPrompt();
    }

    private void onTitleFocusChange(View v, boolean hasFocus) {

        handleTitleFocus(hasFocus);
    }

    private void handleTitleFocus(boolean hasFocus) {

        // Unlike NotesEditor, gaining focus leaves the toolbar as it is; only losing focus commits
        // and saves the title.
        if (!hasFocus) {
            noteVo.setFileName(titleEditor.getText().toString());
            toolbarView.saveNewNote();
            hideTitleEditor(null);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        AppSession.unsaved = true;
    }

    private void startEditor(int position) {

        new EventTracker();
        Intent i = new Intent("app.dravavik.jotter.NotesEditor");
        i.putExtra("SELECTION_POINT", position);
        i.putExtra("notesVO", noteVo);

        startActivityForResult(i, requestCode);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        new EventTracker();

        // Codes up to 20 are checked first, so the editor's code 21 falls through to the branches
        // below.
        if (requestCode <= 20)
            toolbarView.onActivityResult(requestCode, resultCode, data);

        else if (requestCode == this.requestCode && resultCode == RESULT_OK)

            if (data != null && data.hasExtra("notesVO")) {

                noteVo = (FolderRecord) data.getSerializableExtra("notesVO");
                int selectionPoint = data.getIntExtra("SELECTION_POINT", 0);

                // An edited note whose id is not positive ends the viewer with a result.
                if (noteVo.getId() <= 0)
                    finishWithResult();

                showNote(noteVo);

                // Clamps the returned caret to the rendered length, for example 150 against 120
                // characters becomes 120.
                int length = contentView.getText().toString().length();

                if (selectionPoint > length) {
                    selectionPoint = length;
                }

                contentView.setSelection(selectionPoint);

            } else
                finishWithResult();

        else if (requestCode == this.requestCode && resultCode == RESULT_CANCELED)
            finishWithResult();

        // Returning from another activity clears the flag that onPause set, so that trip does not
        // count toward the password prompt.
        NotesToolbarView.passwordPromptEnabled = false;
    }

    /**
     * Buttons 0 to 5 map to theme ids -1, 1, 2, 3, 4 and 5; applyColorTheme uses the same mapping
     * in reverse.
     */
    public void setBtnViewColorInv0(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) -1);
    }

    public void setBtnViewColorInv1(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) 1);
    }

    public void setBtnViewColorInv2(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) 2);
    }

    public void setBtnViewColorInv3(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) 3);
    }

    public void setBtnViewColorInv4(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) 4);
    }

    public void setBtnViewColorInv5(View view) {
        highlightColorButton(view);
        ThemeManager.setEditorTheme(this, (byte) 5);
    }

    private void applyColorTheme() {

        View colorv;

        // A theme id outside the six handled cases returns without highlighting any button.
        switch (ThemeManager.editorThemeId) {

            case -1:
                colorv = findViewById(R.id.btnViewColorInv0);
                break;
            case 1:
                colorv = findViewById(R.id.btnViewColorInv1);
                break;
            case 2:
                colorv = findViewById(R.id.btnViewColorInv2);
                break;
            case 3:
                colorv = findViewById(R.id.btnViewColorInv3);
                break;
            case 4:
                colorv = findViewById(R.id.btnViewColorInv4);
                break;
            case 5:
                colorv = findViewById(R.id.btnViewColorInv5);
                break;
            default:
                return;

        }

        highlightColorButton(colorv);

    }

    private void highlightColorButton(View view) {

        // All six buttons are cleared to 0x00ffffff, whose zero alpha makes them transparent,
        // before the chosen one gets the theme's clrSecondary1 colour.
        findViewById(R.id.btnViewColorInv0).setBackgroundColor(0x00ffffff);
        findViewById(R.id.btnViewColorInv1).setBackgroundColor(0x00ffffff);
        findViewById(R.id.btnViewColorInv2).setBackgroundColor(0x00ffffff);
        findViewById(R.id.btnViewColorInv3).setBackgroundColor(0x00ffffff);
        findViewById(R.id.btnViewColorInv4).setBackgroundColor(0x00ffffff);
        findViewById(R.id.btnViewColorInv5).setBackgroundColor(0x00ffffff);
        TypedValue outColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.clrSecondary1, outColor, true);
        view.setBackgroundColor(outColor.data);

    }

    public void readColor(View v) {

        LinearLayout liViewColor = findViewById(R.id.viewLiViewColor);
        // Each tap toggles the colour row between shown and hidden.
        liViewColor.setVisibility(liViewColor.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

    }

}
