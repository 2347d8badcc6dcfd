/*
 * Lets color and size spans report their single int value the same way.
 */
package app.richtext;

public interface ValueProvider 
{
	public int getValue();
}
