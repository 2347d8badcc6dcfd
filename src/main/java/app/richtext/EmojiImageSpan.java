/*
 * Image span for emoji and pictures, built from a resource id, a bitmap, a drawable, or a URI
 * loaded through Utils.loadBitmap at a given width. getSource reports where the image came from:
 * the URI if one was set, else the source string, else a reference built from emojiId.
 */
package app.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

import java.io.IOException;

import app.util.Utils;

public class EmojiImageSpan extends ImageSpan implements Exportable
{
	private Context context;
    Bitmap bitmap;
	private String source;
	private int width;

	public enum SourceType {
		URI,
		URL,
		RES
	}
	
	private Uri uri;
	private int emojiId;

	public EmojiImageSpan(Context context, int emojiId) {
		super(context, emojiId);
		this.context = context;
		this.emojiId = emojiId;
	}


	public EmojiImageSpan(Context context, Bitmap bitmap, Uri uri) {
		super(context, bitmap);
        this.bitmap = bitmap;
		this.context = context;
		this.uri = uri;
        // width is recorded only by this constructor; the others leave it at 0.
        this.width = bitmap.getWidth();
	}

	public EmojiImageSpan(Context context, Bitmap bitmap, String source) {
		super(context, bitmap);
		this.context = context;
		this.source = source;
	}

	public EmojiImageSpan(Context context, Drawable drawable, String source) {
		super(drawable, source);
		this.context = context;
		this.source = source;
	}

	public int getType() {
		return -1;
	}

	/**
	 * The bitmap is loaded in the super call, before any field is set, and the constructor
	 * declares IOException for that load.
	 */
	public EmojiImageSpan(Context context, Uri uri, int width) throws IOException {
		super(context, Utils.loadBitmap(context, uri, width));
		try {
			this.context = context;
			this.uri = uri;
		} catch (Exception ex) {
		}
	}

	@Override
	public String getSource() {
		// Example: emojiId 7 with no uri or source gives "emoji|7". The bitmap or drawable
		// constructors given a null source leave emojiId at 0 and give "emoji|0".
		if (uri != null) {
			return uri.toString();
		}
		else if (source != null) {
			return source;
		}
		else {
			return "emoji|" + emojiId;
		}
	}
}
