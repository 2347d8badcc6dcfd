// Stand-in for DrawMe's DrawMeEditText (an EditText drawn with a shape from XML attributes): a plain AppCompat EditText.
package com.rafakob.drawme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Ignores DrawMe's shape attributes, which the library draws.
 */
public class DrawMeEditText extends AppCompatEditText {

    public DrawMeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
