/*
 * Shows a drawable resource inline as a square emoji of size pixels and writes it out as an emoji
 * tag holding the numeric resource id. The drawable is loaded on the first getDrawable call and
 * cached. getSize reports the square's width and copies the paint's top and bottom into the line
 * metrics, so the emoji leaves the line height as the text sets it. draw centers the image
 * vertically on the line.
 */
package app.richtext;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class EmojiDrawableSpan extends DynamicDrawableSpan implements HtmlSpan
{
	private Context context;
	private int resId;
	private Drawable drawable;
    private int size = 50;
    
    public EmojiDrawableSpan(Context c, int drawable, int size) {
        super();
        this.context = c;
        this.resId = drawable;
        this.size= size;
    }
	
	@Override
	public String getHtml()
	{
    	return "<emoji src=\"" + resId + "\" />";
	}

    @Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{	
		Drawable drawable = getDrawable();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // center the drawable vertically on the text line
        float transY = y + fm.descent - ((fm.descent - fm.ascent) / 2) - size / 2f;
        // Example: with descent 10, ascent -40 and size 50, the image top is y + 10 - 25 - 25 = y
        // - 40, so its middle sits 15 above the baseline, at the text's vertical center.
        canvas.save();
        canvas.translate(x, transY);        
        drawable.draw(canvas);
        canvas.restore();
	}
	 
	@Override
	public Drawable getDrawable() {
        if (drawable == null) {
            Resources res = context.getResources();
            drawable = res.getDrawable(resId);
            // Bounds sit at the origin; draw moves the canvas, not the bounds, to place the image.
            drawable.setBounds(0,0, size,size);
        }
        return drawable;
	}

    @Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
        // Line metrics are filled in only when the caller passes an object for them; the width is
        // returned either way.
        if(fm != null) {
            Paint.FontMetrics mainFm = paint.getFontMetrics(); 
            fm.top = (int)mainFm.top;
            fm.bottom = (int)mainFm.bottom;
        }
        return size;
	}

}
