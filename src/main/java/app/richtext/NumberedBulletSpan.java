/*
 * Draws either a number followed by a period or, when number is -1, a bullet in the leading margin
 * of the span's first line, reserving 80 pixels on every line. setNumber lets a list renumber an
 * item in place.
 */
package app.richtext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;

public class NumberedBulletSpan implements MarginSpan
{
    private int number;
	
	public NumberedBulletSpan()
    {
        this.number = -1;
    }
    
    public NumberedBulletSpan(int number)
    {
        this.number = number;
    }
    
    public int getNumber()
    {
        return number;
    }
    
    public void setNumber(int number)
    {
        this.number = number;
    }

	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
	{
        // Only the line where the span begins is marked; wrapped lines just keep the margin.
        if (((Spanned) text).getSpanStart(this) == start)
        {
            Paint.Style style = paint.getStyle();    
            paint.setStyle(Paint.Style.FILL);
            // -1 is the no-number marker set by the no-argument constructor; any other value, 0
            // and negatives included, is printed, so 3 draws "3.".
            if(number != -1) {
                canvas.drawText(number +"." + "", x + dir + 30, baseline, paint);                
            } else {
                // The bullet is drawn at the margin edge, without the 30-pixel offset used for
                // numbers.
                canvas.drawText("\u2022" + "", x + dir , baseline, paint);
            }
            
            paint.setStyle(style);
        }

	}

	@Override
	public int getLeadingMargin(boolean first)
	{
		return 80;
	}
}
