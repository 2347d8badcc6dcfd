/*
 * Indents text by a whole number of levels, each 30 dp converted to pixels once in the
 * constructor. Every count method recomputes margin as indentPx times count, and the layout reads
 * that margin through getLeadingMargin.
 */
package app.richtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import app.util.Utils;

public class CounterIndentSpan implements LeadingMarginSpan
{
	private int indentPx = 30;
	private int count = 0;
	private int margin = 0;
	
	public CounterIndentSpan(Context context)
	{		
		indentPx = Utils.dpToPx(context, indentPx);
	}
	
	public int decrementCount()
	{
		// The count never drops below zero: decrementing from 0 leaves it at 0, so the margin
		// becomes 0.
		if(--count < 0)
		{
			count = 0;
		}
		
		margin = indentPx * count;
		
		return count;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public int incrementCount()
	{
		// Example: if indentPx is 60 and count is 2, this makes count 3 and margin 180.
		margin = indentPx * ++count;
		
		return count;		
	}
	
	public void setCount(int count)
	{
		// No clamp is applied here, unlike decrementCount, so the margin simply follows whatever
		// count is given.
		this.count = count;
		
		margin = indentPx * count;
	}

	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
	{		
		// zero-width space
		canvas.drawText("\u200b", x + dir + margin, baseline, paint);
	}

	@Override
	public int getLeadingMargin(boolean first)
	{
		// Returns the same margin for first and later lines, so every wrapped line gets the same
		// indent.
		return margin;
	}
}
