/*
 * UnderlineSpan under a package-local name, adding no behavior.
 */
package app.richtext;

import android.text.style.UnderlineSpan;

public class UnderlineStyleSpan extends UnderlineSpan
{
}
