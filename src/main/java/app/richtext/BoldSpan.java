/*
 * A StyleSpan fixed to bold, so callers pass no Typeface.
 */
package app.richtext;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class BoldSpan extends StyleSpan
{    
	public BoldSpan()
	{
        super(Typeface.BOLD);
    }
}
