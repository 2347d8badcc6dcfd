/*
 * Replaces its text with a one-pixel horizontal line as wide as ScreenMetrics.width, read when the
 * span is created, and exports as an hr tag.
 */
package app.richtext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import app.util.ScreenMetrics;

public class HorizontalRuleSpan extends ReplacementSpan implements HtmlSpan
{
	private int width = ScreenMetrics.width;
	
	@Override
	public String getHtml()
	{		
		return "<hr />";
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{		
		paint.setStrokeWidth(1);
		
		// The line sits halfway between the line's top and bottom; for example, top 100 and bottom
		// 140 give 120.
		int lineY = top + (int)(((bottom - top) / 2f));
		
		canvas.drawLine
		(
			x + (int)(width * 0f/2f),
			lineY,
			x + (int)(width * 1f),
			lineY,
			paint
		);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		// The width reported here matches the drawn line, so layout reserves room for all of it.
		return (int)(width * 1f);
	}
}
