/*
 * An absolute text size span in dip, since the true flag is passed, whose size is reported through
 * ValueProvider.
 */
package app.richtext;

import android.text.style.AbsoluteSizeSpan;

public class PixelSizeSpan extends AbsoluteSizeSpan implements ValueProvider
{
	public PixelSizeSpan(int size)
	{
		super(size, true);
	}
	
	@Override
	public int getValue() 
	{
		return getSize();
	}
}
