/*
 * Shows a video's thumbnail bitmap as an image span and exports it as a video tag with controls.
 */
package app.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.style.ImageSpan;

public class VideoSpan extends ImageSpan implements HtmlSpan, Exportable
{
    private Context context;
    private String uri;
    private String altUri;

    
    public VideoSpan(Context c, Bitmap bitmap, String uri, String external) 
    {
        super(c, bitmap);
        this.context = c;
        this.uri = uri;
        this.altUri = external;
    }
    
    @Override
	public String getHtml()
	{		
    	// src gets the external address when one is set, else uri, while the uri attribute always
    	// gets uri; with altUri empty, both attributes carry uri.
    	return 
		(new StringBuffer())
    	.append("<video src=\"").append(TextUtils.isEmpty(altUri) ? uri : altUri)
    	.append("\" uri=\"").append(uri)
    	.append("\" controls=\"controls\">").append("</video>")
    	.toString();
	}
}
