/*
 * A LeadingMarginSpan subtype shared by the bullet and numbered bullet spans.
 */
package app.richtext;

import android.text.style.LeadingMarginSpan;

public interface MarginSpan extends LeadingMarginSpan
{
}
