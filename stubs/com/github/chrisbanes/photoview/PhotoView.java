// Stand-in for PhotoView's PhotoView (com.github.chrisbanes.photoview): an ImageView that zooms
// with its own PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PhotoViewAttacher(this);
    }
}
