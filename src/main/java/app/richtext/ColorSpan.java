/*
 * A foreground color span that reports its color as an int through ValueProvider.
 */
package app.richtext;

import android.text.style.ForegroundColorSpan;

public class ColorSpan extends ForegroundColorSpan implements ValueProvider
{
	public ColorSpan(int color)
	{
		super(color);
	}
	
	@Override
	public int getValue() 
	{
		return getForegroundColor();
	}
}
