/*
 * Drives NotesEditor directly to check rich-text editing: the superscript button on a selection,
 * an image picked through a content request and copied into the tig directory, and undo and redo.
 * Each case saves with the back key and reloads the stored HTML to show what persists.
 */
package app.dravavik.jotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.text.style.SuperscriptSpan;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.backup.StoragePaths;
import app.dravavik.are.AREditText;
import model.FolderRecord;

public class NotesEditorTest extends NoteScreens {

    @Test
    public void superscriptGoesOnTheSelectionAndSurvivesSaveAndReload() {
        FolderRecord note = stored("Physics", "<p>E = mc2</p>");
        NotesEditor editor = edit(note, 0);
        AREditText body = body(editor);
        // Offsets 6 to 7 cover just the "2" in "E = mc2".
        body.setSelection(6, 7);
        editor.findViewById(R.id.btnAreSuperscript).performClick();
        Editable text = body.getText();
        SuperscriptSpan[] sup = text.getSpans(0, text.length(), SuperscriptSpan.class);
        assertEquals(6, text.getSpanStart(sup[0]));
        assertEquals(7, text.getSpanEnd(sup[0]));
        editor.onBackPressed();
        // The saved HTML wraps the paragraph with the editor's own direction and margin
        // attributes.
        assertEquals("<p dir=\"ltr\" style=\"margin-top:0; margin-bottom:0;\">E = mc<sup>2</sup></p>\n",
                row(note.getId()).getNote());

        // Reloaded, the selection shows the style on its icon, and a click takes it off.
        editor = edit(row(note.getId()), 0);
        body = body(editor);
        body.setSelection(2, 3);
        // A selection outside the superscript leaves the icon's background at this value; a
        // selection inside the span gives the value asserted next.
        assertEquals(0x00ffffff, iconColour(editor));
        body.setSelection(6, 7);
        assertEquals(0xFF90CAF9, iconColour(editor));
        // With the selection inside the span, the same button removes the style, so nothing of it
        // is saved.
        editor.findViewById(R.id.btnAreSuperscript).performClick();
        editor.onBackPressed();
        assertFalse(row(note.getId()).getNote().contains("sup"));
    }

    private static int iconColour(NotesEditor editor) {
        // Assumes the button's background is a ColorDrawable; any other drawable type would fail
        // the cast.
        return ((ColorDrawable) editor.findViewById(R.id.btnAreSuperscript).getBackground()).getColor();
    }

    @Test
    public void insertedImageShowsIsSavedAndDeletedOnceRemoved() throws Exception {
        File picked = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40 by 20 bitmap, so the width attribute and the drawable bounds can be checked
            // against 40.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FolderRecord note = stored("Trip", "<p>view</p>");
        // Cursor at 4, just after "view", where the image is inserted.
        NotesEditor editor = edit(note, 4);
        editor.findViewById(R.id.btnAreImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The pick returns a file Uri for the PNG written above, as a picker's result would.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Editable text = body(editor).getText();
        ImageSpan image = text.getSpans(0, text.length(), ImageSpan.class)[0];
        assertEquals(4, text.getSpanStart(image));
        assertEquals(40, image.getDrawable().getBounds().width());
        // Exactly one copy appears in tig, named with the _Ig prefix and the same size in bytes as
        // the source.
        File[] copies = new File(StoragePaths.getInstance().tigDir).listFiles();
        assertEquals(1, copies.length);
        File copy = copies[0];
        assertTrue(copy.getName().startsWith("_Ig"));
        assertEquals(picked.length(), copy.length());
        editor.onBackPressed();
        String html = row(note.getId()).getNote();
        assertTrue(html, html.contains("view<img src=\"file://" + copy.getAbsolutePath() + "\" width =\"40\" />"));

        editor = edit(row(note.getId()), 0);
        text = body(editor).getText();
        assertEquals(40, text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable().getBounds().width());
        // The image occupies the single character at offset 4, so deleting 4 to 5 removes it.
        text.delete(4, 5);
        editor.onBackPressed();
        // The copy's deletion is polled for up to about two seconds, 100 checks 20 ms apart,
        // rather than assumed finished when onBackPressed returns.
        for (int i = 0; i < 100 && copy.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(copy.exists());
        assertFalse(row(note.getId()).getNote().contains("img"));
    }

    @Test
    public void undoAndRedoTheLastEdit() {
        NotesEditor editor = edit(stored("Letters", "<p>abc</p>"), 0);
        AREditText body = body(editor);
        body.getText().insert(3, "d");
        // The first child of the tools bar holds the buttons: child 0 undoes and child 1 redoes.
        ViewGroup tools = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.liViewSpecificTools)).getChildAt(0);
        tools.getChildAt(0).performClick();
        // The trailing newline comes from the paragraph the body was loaded from.
        assertEquals("abc\n", body.getText().toString());
        tools.getChildAt(1).performClick();
        assertEquals("abcd\n", body.getText().toString());
    }
}
