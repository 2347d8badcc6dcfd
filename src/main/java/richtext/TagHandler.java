/*
 * Only an opening hr tag acts; its closing tag, if any, is ignored.
 */
package richtext;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.XMLReader;

import app.richtext.HorizontalRuleSpan;

/**
 * Reads the tags that Html leaves to the app: a horizontal rule, which HorizontalRuleSpan writes
 * back as "<hr />".
 */
public class TagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening && tag.equalsIgnoreCase("hr")) {
            int start = output.length();
            // A single object replacement character gives the span one character to cover.
            output.append('\uFFFC');
            // Text typed at either edge stays outside the span.
            output.setSpan(new HorizontalRuleSpan(), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
