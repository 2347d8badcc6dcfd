package app.dravavik.are.styles.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import app.backup.AppSession;
import app.backup.StoragePaths;
import app.dravavik.are.AREditText;
import app.dravavik.editor.StyleToggle;
import app.dravavik.editor.ToggleBase;
import app.dravavik.jotter.R;
import app.storage.PreferenceDao;
import richtext.ImageGetter;
import toast.ToastUtil;

/**
 * The editor's style toggles and its image insert. The host activity hands back the results of
 * request codes up to 10 to onActivityResult.
 */
public class ARE_Toolbar extends LinearLayout {

    public static final int REQUEST_IMAGE = 1;

    private final StyleToggle superscript;
    private AREditText editText;

    public ARE_Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.are_toolbar, this);
        superscript = new StyleToggle(findViewById(R.id.btnAreSuperscript));
        findViewById(R.id.btnAreImage).setOnClickListener(v -> ((Activity) getContext()).startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE));
    }

    public void setEditText(AREditText editText) {
        this.editText = editText;
        superscript.setEditor(editText);
    }

    public List<ToggleBase<?>> getToggles() {
        return Collections.singletonList(superscript);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            insertImage(data.getData());
        }
    }

    /**
     * Copies the picked image into the note images' folder, under a name that starts with the
     * images' suffix, and puts it in place of the selection.
     */
    private void insertImage(Uri picked) {
        StoragePaths paths = StoragePaths.getInstance();
        File file = new File(paths.tigDir, paths.suffix + System.currentTimeMillis());
        try (InputStream in = getContext().getContentResolver().openInputStream(picked)) {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
            // With online backup allowed and a user signed in, an empty file of its name in bkDir
            // marks it for upload with the next backup.
            if (new PreferenceDao(getContext()).findPreference("chkIsOnlineBkpAllow").getBoolean(true)
                    && !AppSession.userId.equals("no-user")) {
                new File(paths.bkDir).mkdirs();
                new File(paths.bkDir, file.getName()).createNewFile();
            }
        } catch (Exception e) {
            ToastUtil.error(getContext(), "Image can't be added.").show();
            return;
        }
        String source = "file://" + file.getAbsolutePath();
        SpannableString image = new SpannableString("\uFFFC");
        image.setSpan(new ImageSpan(new ImageGetter(getContext(), editText).getDrawable(source), source),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = Math.max(editText.getSelectionStart(), 0);
        editText.getEditableText().replace(start, Math.max(editText.getSelectionEnd(), start), image);
    }
}
