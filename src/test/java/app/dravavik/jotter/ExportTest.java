/*
 * Drives ExportActivity the way users reach it and checks the files it writes under the storage
 * root: a pdf and a txt per note, plus an html folder per note with an assets folder for its
 * images. Notes are saved straight through the base class and screens are built by Robolectric;
 * each test signs in and grants storage only as it needs. Results are read back from disk, from
 * the screen's message text and toasts, and from the intents the screen starts.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.backup.StoragePaths;
import app.dravavik.jotter.dialogActivity.PasswordActivity;
import model.FolderRecord;

/** The export screen, reached from the main list's selection and from a note's toolbar. */
public class ExportTest extends MainScreen {

    /** As on a device, the root directory lies in external storage, which the FileProvider shares. */
    @Before
    public void externalStorage() {
        // Cuts "/Android/" and everything after it from the root, so a root of
        // ".../sdcard/Android/data/x/files" makes ".../sdcard" the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.rootDir.replaceAll("/Android/.+", "")));
    }

    private long note(String name, String html, String safe) {
        // No tags, root folder id 0, not a folder; a non-empty safe marks the locked note in the
        // last test.
        return save(name, html, "", safe, 0, false);
    }


    /** The name the screen gives a note's files: title and created time. */
    private String named(long id) {
        FolderRecord record = row(id);
        // For example, title "Plan" gives "Plan_" followed by the record's created time, the base
        // name of its .pdf, its .txt and its html folder.
        return record.getFileName() + "_" + record.getCreatedTime();
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset; the checks look only for plain ASCII words.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String errorText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtExportErrMsg)).getText().toString();
    }

    /** Ticks the formats and presses Export. */
    private static void export(ExportActivity screen, int... boxes) {
        // performClick toggles, so a box already ticked by an earlier call becomes unticked, which
        // one test relies on.
        for (int box : boxes) {
            screen.findViewById(box).performClick();
        }
        screen.findViewById(R.id.btnExportRun).performClick();
        idle();
    }

    /** Started as the list starts it, on the format step or on the locked-notes step. */
    private ExportActivity exportScreen(boolean formatStep, long... ids) {
        ArrayList<FolderRecord> notes = new ArrayList<>();
        for (long id : ids) {
            notes.add(row(id));
        }
        // Extra "notesVO" carries the records and "1" carries the step flag; setup() runs the
        // activity through create, start and resume.
        return Robolectric.buildActivity(ExportActivity.class, new Intent("app.dravavik.jotter.ExportActivity")
                .putExtra("notesVO", notes).putExtra("1", formatStep)).setup().get();
    }

    @Test
    public void selectionExportsAsPdfWebPageWithItsImagesAndText() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two one-byte image files; their content does not matter, only that they exist to be
        // copied.
        String images = StoragePaths.getInstance().tigDir;
        new File(images).mkdirs();
        Files.write(new File(images, "_Ig1").toPath(), new byte[]{1});
        Files.write(new File(images, "_Ig2").toPath(), new byte[]{2});
        // The spaced "width =" attribute is matched verbatim below, so the rewrite must keep it.
        long pics = note("Pics", "<p>Cat <img src=\"file://" + images + "/_Ig1\" width =\"90\" /> and dog "
                + "<img src=\"file://" + images + "/_Ig2\" width =\"90\" /> end</p>", "");
        // an address in the text, with no image's width attribute after it
        long plan = note("Plan", "<p>Buy <b>milk</b>, listed at file://shop</p>", "");
        start();
        longPress("Pics");
        tick("Plan");
        // The long press starts selection with Pics, the tick adds Plan, and the menu item starts
        // the export screen.
        menu("Export / Share");
        ExportActivity screen = open(ExportActivity.class, started("app.dravavik.jotter.ExportActivity"));
        export(screen, R.id.chkBoxExportPdf, R.id.chkBoxExportHtml, R.id.chkBoxExportText);
        assertEquals("Export completed", errorText(screen));

        String root = StoragePaths.rootDir;
        // Each note gets all three files; Pics must contain "Cat" and Plan "milk", with the pdf
        // checked on its first page only.
        for (long id : new long[]{pics, plan}) {
            String text = id == pics ? "Cat" : "milk";
            PdfReader pdf = new PdfReader(root + "/pdf/" + named(id) + ".pdf");
            assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains(text));
            pdf.close();
            assertTrue(read(new File(root + "/txt/" + named(id) + ".txt")).contains(text));
            assertTrue(read(new File(root + "/html/" + named(id) + "/" + named(id) + ".html")).contains(text));
        }
        String page = read(new File(root + "/html/" + named(pics) + "/" + named(pics) + ".html"));
        assertTrue(page, page.contains("src=\"assets/_Ig1\" width =\"90\" /> and dog <img src=\"assets/_Ig2\""));
        assertFalse(page.contains("file://"));
        File assets = new File(root + "/html/" + named(pics) + "/assets");
        String[] copied = assets.list();
        // File.list returns names in no set order, so they are sorted before comparing.
        Arrays.sort(copied);
        assertEquals(Arrays.asList("_Ig1", "_Ig2"), Arrays.asList(copied));
    }

    @Test
    public void noteToolbarExportThenShareSendsEveryFile() {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FolderRecord recipe = row(note("Recipe", "<p>Mix well</p>", ""));
        NotesViewer viewer = Robolectric.buildActivity(NotesViewer.class,
                new Intent("app.dravavik.jotter.NotesViewer").putExtra("notesVO", recipe)).setup().get();
        // The toolbar button starts the export screen; its intent is taken from the viewer and
        // built directly.
        viewer.findViewById(R.id.btnExportNote).performClick();
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        export(screen, R.id.chkBoxExportPdf, R.id.chkBoxExportHtml, R.id.chkBoxExportText);
        assertEquals("Export completed", errorText(screen));
        // Exporting alone starts nothing; sharing is a separate button.
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.btnShareRun).performClick();
        // The started intent is a chooser; the send intent itself sits in its EXTRA_INTENT extra.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The name is encoded as it appears in content URI paths, so names with spaces or other
        // reserved characters still match.
        String name = Uri.encode(named(recipe.getId()));
        String[] files = {"/pdf/" + name + ".pdf", "/html/" + name + "/" + name + ".html", "/txt/" + name + ".txt"};
        // Exactly one URI per file, in the order pdf, html page, txt.
        assertEquals(files.length, uris.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals("app.dravavik.jotter.provider", uris.get(i).getAuthority());
            assertTrue(uris.get(i).toString(), uris.get(i).toString().endsWith(files[i]));
        }
        // Share starts one activity only.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signedOutGoesToLoginAndNoFormatIsRefused() {
        long plan = note("Plan", "<p>Buy milk</p>", "");
        // Not signed in, the screen opens straight on the format step.
        ExportActivity screen = exportScreen(true, plan);
        export(screen, R.id.chkBoxExportText);
        assertEquals("Please Login to use this feature", ShadowToast.getTextOfLatestToast());
        assertEquals("app.dravavik.jotter.user.LoginActivity", shadowOf(screen).getNextStartedActivity().getAction());
        // Refused before writing: no txt folder exists.
        assertFalse(new File(StoragePaths.rootDir + "/txt").exists());

        signIn();
        export(screen, R.id.chkBoxExportText); // unticks the only format
        // With no format left ticked, Export shows this message instead of writing.
        assertEquals("Please select at least one format.", errorText(screen));
        assertFalse(new File(StoragePaths.rootDir + "/txt").exists());
    }

    @Test
    public void lockedStepDropsLockedNotesOrAsksTheAccountPasswordForAll() throws Exception {
        signIn();
        long open = note("Open", "<p>Seen</p>", "");
        // A non-empty safe value locks this note, so its text should appear only after the
        // password prompt.
        long shut = note("Shut", "<p>Hidden</p>", "scrambled");
        ExportActivity screen = exportScreen(false, shut, open);
        assertEquals("Your Selection Contains Locked Jotters!", ((TextView) screen.findViewById(R.id.txtExportTitleMsg)).getText().toString());
        export(screen); // "Next" with "Only Jotters without lock"
        export(screen, R.id.chkBoxExportText);
        File txt = new File(StoragePaths.rootDir + "/txt");
        // Only Open's file was written; Shut was dropped.
        assertEquals(Arrays.asList(named(open) + ".txt"), Arrays.asList(txt.list()));

        // The order is reversed from the first screen, so the locked note comes second.
        screen = exportScreen(false, open, shut);
        screen.findViewById(R.id.radioExportAll).performClick();
        export(screen);
        IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        // The key is cast to byte because a boxed Integer 2 would not equal a Byte key in a
        // HashMap lookup.
        HashMap<?, ?> safe = (HashMap<?, ?>) ((ArrayList<?>) ask.intent.getSerializableExtra("SAFE")).get(0);
        assertEquals(PasswordActivity.ALGO_NONE, safe.get((byte) 2));
        PasswordActivity prompt = open(PasswordActivity.class, ask);
        type(prompt, R.id.edtPass, "login1");
        prompt.clickDone(null);
        answer(screen, ask, prompt);
        assertEquals("Choose Format", ((TextView) screen.findViewById(R.id.txtExportTitleMsg)).getText().toString());
        export(screen, R.id.chkBoxExportText);
        // The txt folder from the first half still holds Open's file; this checks that Shut's text
        // now appears.
        assertTrue(read(new File(txt, named(shut) + ".txt")).contains("Hidden"));
    }
}
