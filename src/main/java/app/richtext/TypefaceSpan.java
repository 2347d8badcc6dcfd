/*
 * Applies one Typeface both when text is measured and when it is drawn, so widths are computed
 * with the font the text is drawn in. A null typeface leaves the paint's font unchanged.
 */
package app.richtext;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan
{
	private final Typeface typeface;
	
	public TypefaceSpan(Typeface typeface)
	{
		this.typeface =  typeface;
	}
	
	private void applyTypeface(Paint p) {
		if(typeface != null) {
			p.setTypeface(typeface);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		applyTypeface(p);
	}
}
