/*
 * parse hands HTML straight to Html.fromHtml with the caller's image getter and tag handler.
 * toHtml works on a copy: it swaps every HtmlSpan and ImageSpan for one private-use mark, lets
 * Html.toHtml write the rest, then puts the saved tags back at the marks in text order. The text
 * passed in is never changed.
 */
package html;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import app.richtext.HtmlSpan;

/**
 * A note's HTML to styled text and back, through Android's Html. Each image is written as
 * {@code <img src="file://<path>" width ="<px>" />}: the screens find image paths between
 * "file://" and "\" width =\"".
 */
public final class HtmlParser {

    /** The screen the text is parsed for; set before every parse. */
    public static Context context;

    /** Holds the place of a span that writes its own tag while Html writes the rest. */
    private static final char MARK = '\uE000';

    private HtmlParser() {
    }

    public static Spanned parse(String html, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        return Html.fromHtml(html, flags, imageGetter, tagHandler);
    }

    /** One paragraph a line, as parse with FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH reads it. */
    public static String toHtml(Spanned text) {
        SpannableStringBuilder copy = new SpannableStringBuilder(text);
        Object[] spans = copy.getSpans(0, copy.length(), Object.class);
        // From the last span back, so replacing one leaves the places of those before it alone.
        Arrays.sort(spans, Comparator.comparingInt(copy::getSpanStart).reversed());
        List<String> tags = new ArrayList<>();
        for (Object span : spans) {
            String tag;
            if (span instanceof HtmlSpan) {
                tag = ((HtmlSpan) span).getHtml();
            } else if (span instanceof ImageSpan) {
                ImageSpan image = (ImageSpan) span;
                // The width written is the drawable's current bounds width in pixels.
                tag = "<img src=\"" + image.getSource() + "\" width =\""
                        + image.getDrawable().getBounds().width() + "\" />";
            } else {
                continue;
            }
            int start = copy.getSpanStart(span);
            int end = copy.getSpanEnd(span);
            // Removed first so that Html.toHtml does not also write this span around the mark.
            copy.removeSpan(span);
            copy.replace(start, end, String.valueOf(MARK));
            // Added at the front: spans arrive last to first, so spans starting at 9 then 2 leave
            // the list as [tag at 2, tag at 9].
            tags.add(0, tag);
        }
        // parse ends the last paragraph with a line break that is not the note's: it is not written
        // back, or every save would add one.
        int length = copy.length();
        if (length > 0 && copy.charAt(length - 1) == '\n') {
            copy.delete(length - 1, length);
        }
        // Html writes each mark as a character entity, which the tags replace in order.
        String html = Html.toHtml(copy, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
        for (String tag : tags) {
            // Each mark comes out as &#57344;, so replaceFirst fills the earliest one with the
            // earliest tag; quoteReplacement keeps any $ or \ in a tag literal.
            html = html.replaceFirst("&#" + (int) MARK + ";", Matcher.quoteReplacement(tag));
        }
        return html;
    }
}
