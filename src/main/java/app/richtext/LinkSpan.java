/*
 * A URLSpan for the given url that is also typed as Exportable.
 */
package app.richtext;

import android.text.style.URLSpan;

public class LinkSpan extends URLSpan implements Exportable
{
	public LinkSpan(String url)
	{
       super(url);
    }
}
