/*
 * Exports the notes passed in the intent as PDF, HTML or plain-text files under
 * StoragePaths.rootDir, and optionally shares them. The screen has two states: a locked state,
 * where the user either confirms all notes with the account password or drops the locked ones, and
 * a format state with one checkbox per format. btnExport runs the checked exporters in the order
 * PDF, HTML, text. Each exporter adds FileProvider URIs to shareUris and failed names to
 * exportErrors, and the screen then shows those errors and opens a share chooser when the call
 * came from btnShare. resetExportState clears both lists and exportStarted whenever the format
 * state is shown or a checkbox changes.
 */
package app.dravavik.jotter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.dravavik.jotter.dialogActivity.PasswordActivity;

import pdf.PdfBuilder;

import toast.ToastUtil;

import model.FolderRecord;

import app.storage.NotesDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.backup.AppSession;
import app.backup.StoragePaths;

import app.dravavik.support.BackupManager;
import app.dravavik.support.EventTracker;

public class ExportActivity extends BaseActivity {

    /**
     * Request code for the password prompt, matched in onActivityResult.
     */
    private final int requestCode = 100;
    /**
     * exportStarted turns true once a press has run any exporter; later presses skip exporting and
     * only show the result and share again, until resetExportState clears it.
     */
    private boolean shareRequested, exportStarted, showFormatStep = true;
    List<FolderRecord> notes;
    List<String> exportErrors;
    ArrayList<Uri> shareUris;

    private ConstraintLayout lockedLayout, formatLayout;
    private Button exportButton, shareButton;
    private TextView titleText, errorText, infoText, lockMessageText, progressText;
    private ProgressBar progressBar;
    CheckBox pdfCheckBox, htmlCheckBox, textCheckBox;
    RadioButton allNotesRadio, selectedNotesRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initActivity(ExportActivity.this, false, R.layout.notes_activity_export);

        bindViews();

        // The greedy pattern cuts everything up to the last "/Android", for example
        // "/storage/emulated/0/Android/data/x/files" is shown as "/Android/data/x/files".
        infoText.setText("Info : Exported files will be available in:\n" +
                StoragePaths.rootDir.replaceAll(".+/Android", "/Android") + "/[format]/"
                + "\n\nExport of Folders is not supported as of now");

        new EventTracker();

        notes = (List<FolderRecord>) getIntent().getSerializableExtra("notesVO");

        if (notes == null) {
            finish();
        }

        // Extra "1" defaults to true, which opens the format state; false opens the locked state.
        showFormatStep = getIntent().getBooleanExtra("1", true);

        if (showFormatStep) {
            showFormatState();
        } else {
            showLockedState();
        }

    }

    private void bindViews() {

        lockedLayout = findViewById(R.id.consExport1);
        formatLayout = findViewById(R.id.consExport2);
        titleText = findViewById(R.id.txtExportTitleMsg);
        lockMessageText = findViewById(R.id.txtExportLockMsg);
        infoText = findViewById(R.id.txtExportMsg);
        errorText = findViewById(R.id.txtExportErrMsg);
        progressText = findViewById(R.id.txtExportProgress);
        exportButton = findViewById(R.id.btnExportRun);
        shareButton = findViewById(R.id.btnShareRun);
        pdfCheckBox = findViewById(R.id.chkBoxExportPdf);
        htmlCheckBox = findViewById(R.id.chkBoxExportHtml);
        textCheckBox = findViewById(R.id.chkBoxExportText);
        selectedNotesRadio = findViewById(R.id.radioExportFew);
        allNotesRadio = findViewById(R.id.radioExportAll);
        progressBar = findViewById(R.id.progressBar2);

        htmlCheckBox.setOnCheckedChangeListener(this::onHtmlCheckedChanged);
        textCheckBox.setOnCheckedChangeListener(this::onTextCheckedChanged);
        pdfCheckBox.setOnCheckedChangeListener(this::onPdfCheckedChanged);

    }

    public void btnExport(View view) {

        // RESULT_OK goes back to the caller along with the login prompt.
        if (AppSession.userId.equals("no-user")) {
            ToastUtil.make(getApplicationContext(), "Please Login to use this feature").show();
            startActivity(new Intent("app.dravavik.jotter.user.LoginActivity"));
            this.setResult(RESULT_OK);
            return;
        }

        if (showFormatStep) {

            // While exportStarted is true, nothing is exported again and the results of the last
            // run are reused.
            if (!exportStarted) {

                progressBar.setVisibility(View.VISIBLE);
                exportButton.setVisibility(View.GONE);

                if (pdfCheckBox.isChecked()) {
                    exportStarted = true;
                    exportPdf();
                }
                if (htmlCheckBox.isChecked()) {
                    exportStarted = true;
                    exportHtml();
                }
                if (textCheckBox.isChecked()) {
                    exportStarted = true;
                    exportText();

                }

                exportButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setText("");

            }

            if (exportStarted) {
                errorText.setText("Export completed");
                // exportErrors is non-null here because this branch is reached only in the format
                // state, and showFormatState has already run resetExportState.
                if (exportErrors.size() != 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("Application unable to process below items")
                            .setItems(exportErrors.toArray(new String[0]), ( dialog, item ) -> onItemSelected(dialog, item) )
                            .setCancelable(false)
                            .setPositiveButton("Okay" , (dialog,which) -> dismissDialog(dialog,which) )
                            .create()
                            .show();
                }

                // shareRequested is true only for the duration of a btnShare call.
                if (shareRequested) {
                    shareFiles();
                }

            } else {
                errorText.setText("Please select at least one format.");
            }
        } else {

            if (allNotesRadio.isChecked()) {

                if (notes.size() == 0) {
                    errorText.setText("There are no Jotters to export/share");
                    return;
                }

                // The password result returns through onActivityResult with requestCode, which
                // switches to the format state with every note kept.
                passwordPrompt.requestPassword(requestCode, accountManager.getUserSafe(),
                        PasswordActivity.ALGO_NONE, "your account( login )");

            } else if (selectedNotesRadio.isChecked()) {

                int notesSize = notes.size();

                // Removing an element shifts the next one to index i, so i steps back and the size
                // is refreshed. For [locked A, locked B, C], A and then B are removed at index 0,
                // and C is kept.
                for (int i = 0; i < notesSize; i++) {
                    if (!notes.get(i).getSafe().isEmpty()) {
                        notes.remove(i);
                        notesSize = notes.size();
                        i--;
                    }
                }

                if (notes.size() == 0) {
                    errorText.setText("There are no Jotters to export/share");
                } else {
                    showFormatStep = true;
                    showFormatState();
                }
            }
        }
    }

    /**
     * List items are only shown; a tap on one does nothing.
     */
    private static void onItemSelected(DialogInterface dialog, int item) {}

    private static void dismissDialog(DialogInterface dialog, int item) {
        dialog.dismiss();
    }

    private void exportHtml() {

        StoragePaths storagePaths = StoragePaths.getInstance();

        String exportBasePath = StoragePaths.rootDir + "/html";

        File base = new File(exportBasePath);

        if (!base.exists())
            base.mkdirs();

        int i = 0;
        int len = notes.size();

        for (FolderRecord note : notes) {

            // Each of / : * ? " < > | \ becomes a space, and the creation time is appended so
            // equal titles give distinct names, for example "Plan: A/B" with time 123 becomes
            // "Plan  A B_123".
            String safeTitle = note.getFileName().replaceAll("[/:*?\"<>|\\\\]", " ");
            String fileName = safeTitle + "_" + note.getCreatedTime();
            i++;

            progressText.setText("Converting Jotter to Web Page: " + i + " of " + len);
            // Integer percentage, for example note 2 of 3 gives 66; len is above zero whenever the
            // loop body runs.
            progressBar.setProgress((i * 100) / len);

            try {
                String content = getNoteContent(note.getId());
                File foldersPath = new File(exportBasePath + "/" + fileName + "/assets");
                foldersPath.mkdirs();
                copyImagesToAssets(content, foldersPath.getPath());
                File htmFile = backupManager.writeFile(exportBasePath + "/" + fileName + "/" + fileName + ".html",
                        content.replaceAll( "file://"  + ".+?"+ storagePaths.suffix, "assets/"+ storagePaths.suffix)
                                .getBytes());
                // The authority must match the FileProvider declared for the app; the URI is what
                // shareFiles hands to other apps.
                shareUris.add(FileProvider.getUriForFile(getApplicationContext(), "app.dravavik.jotter.provider", htmFile));
            } catch (Exception e) {
                exportErrors.add("Web | " + fileName);
            }

        }

    }

    private void exportPdf() {

        String exportBasePath = StoragePaths.rootDir + "/pdf";
        int i = 0;
        int len = notes.size();

        for (FolderRecord note : notes) {

            String safeTitle = note.getFileName().replaceAll("[/:*?\"<>|\\\\]", " ");
            String fileName = safeTitle + "_" + note.getCreatedTime();

            try {

                // The counter is advanced inside the try, so a note that fails still counts toward
                // progress.
                progressText.setText("Converting Jotter to PDF: " + ++i + " of " + len);
                progressBar.setProgress((i * 100) / len);

                new PdfBuilder(getApplicationContext())
                        .setTitle(fileName).setShowHeader(false)
                        .setFooter(null).setPageSize(PrintAttributes.MediaSize.ISO_A4)
                        .setHtml(getNoteContent(note.getId()))
                        .setOutputDir(exportBasePath).build();


                // The share URI is built from the expected output path,
                // exportBasePath/fileName.pdf.
                File pdfFile = new File(exportBasePath + "/" + fileName + ".pdf");
                shareUris.add(FileProvider.getUriForFile(getApplicationContext(), "app.dravavik.jotter.provider", pdfFile));

            } catch (Exception ignored) {
                exportErrors.add("PDF | " + fileName);
            }

        }
    }

    private void exportText() {

        String exportBasePath = StoragePaths.rootDir + "/txt";

        File folderPath = new File(exportBasePath);

        if (!folderPath.exists())
            folderPath.mkdirs();

        int i = 0;
        int len = notes.size();

        for (FolderRecord note : notes) {

            String safeTitle = note.getFileName().replaceAll("[/:*?\"<>|\\\\]", " ");
            String fileName = safeTitle + "_" + note.getCreatedTime() + ".txt";
            i++;

            progressText.setText("Converting Jotter to Plain Text: " + i + " of " + len);
            progressBar.setProgress((i * 100) / len);

            try {
                // Html.fromHtml drops the markup, leaving only the note's text, which is written
                // in the platform default charset.
                String textData = Html.fromHtml(getNoteContent(note.getId())).toString();
                byte[] textContent = textData.getBytes();
                File textFile = backupManager.writeFile(exportBasePath + "/" + fileName, textContent);
                shareUris.add(FileProvider.getUriForFile(getApplicationContext(), "app.dravavik.jotter.provider", textFile));
            } catch (Exception e) {
                exportErrors.add("Text | " + fileName);
            }
        }

    }

    public void btnShare(View view) {

        // The flag is set only around this call, so the export that btnExport runs also opens the
        // share chooser, and later plain exports do not.
        shareRequested = true;

        btnExport(view);

        shareRequested = false;

    }

    public void cancel(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful answer to this screen's own password request moves on to format
        // selection.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            showFormatStep = true;
            showFormatState();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void showLockedState() {
        lockedLayout.setVisibility(View.VISIBLE);
        formatLayout.setVisibility(View.GONE);

        lockMessageText.setText("Only Jotters without lock will get Exported/Shared");
        titleText.setText("Your Selection Contains Locked Jotters!");
        shareButton.setVisibility(View.GONE);

        exportButton.setText("Next");
    }

    private void showFormatState() {

        resetExportState();

        lockedLayout.setVisibility(View.GONE);
        formatLayout.setVisibility(View.VISIBLE);
        exportButton.setText("Export");
        shareButton.setVisibility(View.VISIBLE);
        titleText.setText("Choose Format");

    }

    /**
     * Reads the note freshly from the database by id, since the passed records are used for names
     * and times only.
     */
    private String getNoteContent(Long noteId) {
        return new NotesDao(this).getNote(noteId).getNote();
    }

    private void copyImagesToAssets(String noteContent, String assetsPath) {
        int startPos, endPos = 0;
        do {
            startPos = noteContent.indexOf("file://", endPos);
            if (startPos > -1) {
                endPos = noteContent.indexOf("\" width =\"", startPos);
                // an address with no width attribute after it is text, not an image
                if (endPos < 0) break;
                String imageName = noteContent.substring(startPos += 7, endPos).intern();

                try {

                    File imageFile = new File(imageName);
                    File imageFileInAsset = new File(assetsPath + "/" + imageFile.getName());

                    new BackupManager().copyFile(imageFile,imageFileInAsset);


                } catch (Exception ignored) {
                }
            }

        } while (startPos != -1);
    }

    private void shareFiles() {

        // Sends every collected URI in one multi-file share, with read permission granted to the
        // receiving app.
        Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share To..."));

    }

    private void onHtmlCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        resetExportState();
    }

    private void onTextCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        resetExportState();
    }

    private void onPdfCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        resetExportState();
    }

    /**
     * Starting with fresh lists means a later export neither repeats old errors nor shares files
     * from an earlier run.
     */
    private void resetExportState() {
        exportErrors = new ArrayList<>(); // To display exported errored notes
        shareUris = new ArrayList<>();
        exportStarted = false;
        errorText.setText("");
    }
}
