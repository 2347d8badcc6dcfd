/*
 * A toolbar toggle for a superscript style. Tapping its icon flips a local checked flag and passes
 * it to ToggleStyleHelper. Once setEditor has supplied an editor, the tap also marks the session
 * unsaved and applies the style inherited from ToggleBase over the editor's selection.
 */
package app.dravavik.editor;

import android.view.View;
import android.widget.ImageView;

import app.dravavik.are.AREditText;

import app.backup.AppSession;
import app.richtext.SuperscriptStyleSpan;

public class StyleToggle extends ToggleBase<SuperscriptStyleSpan> {

    private ImageView icon;
    private boolean checked;
    private AREditText editor;

    public StyleToggle(ImageView icon) {
        super(icon.getContext());
        this.icon = icon;
        setupClickListener(icon);
    }

    @Override
    public ImageView getIcon() {
        return icon;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public SuperscriptStyleSpan createStyle() {
        return new SuperscriptStyleSpan();
    }

    public void setEditor(AREditText editor) {
        this.editor = editor;
    }

    public void setupClickListener(ImageView view) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checked = !checked;
                ToggleStyleHelper.applyChecked(StyleToggle.this, checked);

                // style is applied to selected text
                if (editor != null) {
                    // Without an editor set, a tap only flips the flag. The unsaved mark is raised
                    // before the style is applied, over the span from selection start to selection
                    // end.
                    AppSession.unsaved = true;
                    applyStyle(editor.getEditableText(),
                            editor.getSelectionStart(), editor.getSelectionEnd());
                }
            }
        });
    }

    @Override
    public void setChecked(boolean check) {
        // Changes only the flag: nothing is applied to text and the session is not marked unsaved.
        checked = check;
    }
}
