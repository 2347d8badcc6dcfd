/*
 * SubscriptSpan under a package-local name, adding no behavior.
 */
package app.richtext;

import android.text.style.SubscriptSpan;

public class SubscriptStyleSpan extends SubscriptSpan
{
}
