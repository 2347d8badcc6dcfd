/*
 * SuperscriptSpan under a package-local name, adding no behavior.
 */
package app.richtext;

import android.text.style.SuperscriptSpan;

public class SuperscriptStyleSpan extends SuperscriptSpan
{
}
