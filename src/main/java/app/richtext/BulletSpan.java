/*
 * Draws a bullet character in the leading margin where the span starts, and reserves a fixed
 * 80-pixel indent on every line the span covers.
 */
package app.richtext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;

public class BulletSpan implements MarginSpan
{
	private final static char BULLET = '\u2022';
	
	public BulletSpan()
	{
	}

	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
	{
		// Only the line where this span begins gets a bullet; later wrapped lines keep the margin
		// but stay blank.
		if (((Spanned) text).getSpanStart(this) == start)
        {
            // The paint is shared with text drawing, so its style is saved here and restored after
            // the filled bullet.
            Paint.Style style = paint.getStyle();    
            paint.setStyle(Paint.Style.FILL);            
            canvas.drawText(BULLET + "", x + dir + 30, baseline, paint);
            paint.setStyle(style);
        }

	}

	@Override
	public int getLeadingMargin(boolean first)
	{
		return 80;
	}
}
