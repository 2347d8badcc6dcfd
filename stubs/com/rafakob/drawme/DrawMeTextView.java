// Stand-in for DrawMe's DrawMeTextView (a TextView drawn with a shape from XML attributes): a plain AppCompat TextView.
package com.rafakob.drawme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Ignores DrawMe's shape attributes, which the library draws as its background.
 */
public class DrawMeTextView extends AppCompatTextView {

    public DrawMeTextView(Context context) {
        super(context);
    }

    public DrawMeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
