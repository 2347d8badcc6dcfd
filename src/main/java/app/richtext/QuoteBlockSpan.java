/*
 * Draws a light gray vertical stripe in the leading margin of quoted lines, shifted 30 pixels
 * right, and reserves 45 pixels of margin.
 */
package app.richtext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.QuoteSpan;

public class QuoteBlockSpan extends QuoteSpan
{
	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
	{
		final int pad = 30;
		final int stripe = 5;

		// The shift is undone at the end, so later margin spans draw from the original position.
		canvas.translate(pad, 0);

		Paint.Style style = paint.getStyle();
		int color = paint.getColor();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		// The stripe width depends on dir: with dir 1 it spans x to x + 7, with dir -1 it spans x
		// to x + 3.
		canvas.drawRect(x, top, x + dir * 2 + stripe, bottom, paint);
		// The paint is shared with text drawing, so its style and color go back to what they were.
		paint.setStyle(style);
		paint.setColor(color);

		canvas.translate(-pad, 0);
	}

	@Override
	public int getLeadingMargin(boolean first)
	{
        return 45;
	}
}
