package app.dravavik.are;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.dravavik.are.styles.toolbar.ARE_Toolbar;
import app.dravavik.editor.ToggleBase;
import app.dravavik.editor.ToggleStyleHelper;
import html.HtmlParser;
import richtext.ImageGetter;
import richtext.TagHandler;

/**
 * The note's rich text: loads HTML, gives its content back as HTML, and shows on its toolbar the
 * styles of the selection.
 */
public class AREditText extends AppCompatEditText {

    private ARE_Toolbar toolbar;

    public AREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fromHtml(String html) {
        setText(HtmlParser.parse(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH,
                new ImageGetter(getContext(), this), new TagHandler()));
    }

    public String getHtml() {
        return HtmlParser.toHtml(getEditableText());
    }

    public void setToolbar(ARE_Toolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setEditText(this);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called from TextView's own constructor too, before there is a toolbar.
        if (toolbar == null) {
            return;
        }
        for (ToggleBase<?> toggle : toolbar.getToggles()) {
            boolean styled = toggle.isStyled(getEditableText(), selStart, selEnd);
            toggle.setChecked(styled);
            ToggleStyleHelper.applyChecked(toggle, styled);
        }
    }
}
