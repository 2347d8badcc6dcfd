package app.dravavik.editor;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.widget.ImageView;

/**
 * A toolbar icon that puts one style on the selected text or takes it off.
 *
 * @param <T> the span of the style
 */
public abstract class ToggleBase<T> {

    protected final Context context;

    protected ToggleBase(Context context) {
        this.context = context;
    }

    public abstract ImageView getIcon();

    public abstract boolean isChecked();

    public abstract void setChecked(boolean checked);

    public abstract T createStyle();

    /**
     * The class the style's spans are found by. A style span extends the platform span that Html
     * reads back (SuperscriptStyleSpan extends SuperscriptSpan), so a reloaded note's spans are
     * found too.
     */
    private Class<?> styleClass() {
        return createStyle().getClass().getSuperclass();
    }

    /** Whether the style covers the range, or the caret when start and end are the same. */
    public boolean isStyled(Spanned text, int start, int end) {
        for (Object span : text.getSpans(start, end, styleClass())) {
            if (text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked, styles the range, and text typed at its end takes the style too. Unchecked, takes
     * the style off the range and keeps it on the parts of its spans outside the range.
     */
    public void applyStyle(Editable text, int start, int end) {
        if (isChecked()) {
            text.setSpan(createStyle(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return;
        }
        for (Object span : text.getSpans(start, end, styleClass())) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(createStyle(), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(createStyle(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }
}
