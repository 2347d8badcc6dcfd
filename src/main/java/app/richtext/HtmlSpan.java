/*
 * Lets a span give its own markup, which HtmlParser.toHtml writes where the span's text was.
 */
package app.richtext;

/**
 * A span that writes its own HTML when the note is saved.
 */
public interface HtmlSpan
{
	public String getHtml();
}
