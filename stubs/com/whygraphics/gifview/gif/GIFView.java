// Stand-in for com.whygraphics.gifview's GIFView (served by no repository we know): an image view
// that shows the GIF the app's assets hold under the name setGifResource("asset:NAME") gives.
package com.whygraphics.gifview.gif;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GIFView extends ImageView {

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(String resource) {
        try (InputStream in = getContext().getAssets().open(resource.substring(resource.indexOf(':') + 1))) {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("no GIF " + resource, e);
        }
    }
}
