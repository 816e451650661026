// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview): takes the image
// view's touches; a pinch zooms it (1x to 3x), one finger pans it while zoomed, and a tap on the
// photo reaches the OnPhotoTapListener.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zooms by scaling and shifting the whole view (1x to 3x), with no double-tap zoom or fling,
 * whereas PhotoView changes the image matrix inside a view that stays put.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    private final ImageView imageView;
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnPhotoTapListener onPhotoTapListener;
    private float lastX, lastY;
    private int lastPointerCount;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Drawable drawable = imageView.getDrawable();
                if (onPhotoTapListener == null || drawable == null) return false;
                RectF rect = new RectF(drawable.getBounds());
                imageView.getImageMatrix().mapRect(rect);
                rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
                if (!rect.contains(e.getX(), e.getY())) return false;
                onPhotoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(3f, imageView.getScaleX() * detector.getScaleFactor()));
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                pan(0, 0);
                return true;
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        onPhotoTapListener = listener;
    }

    // Moves the zoomed view, keeping its edges outside the view's own place.
    private void pan(float dx, float dy) {
        float maxX = (imageView.getScaleX() - 1) * imageView.getWidth() / 2, maxY = (imageView.getScaleY() - 1) * imageView.getHeight() / 2;
        imageView.setTranslationX(Math.max(-maxX, Math.min(maxX, imageView.getTranslationX() + dx)));
        imageView.setTranslationY(Math.max(-maxY, Math.min(maxY, imageView.getTranslationY() + dy)));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && lastPointerCount == 1 && !scaleDetector.isInProgress()) {
            pan(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        lastPointerCount = event.getPointerCount();
        // The parent may never intercept while zoomed; PhotoView instead lets the parent take the
        // drag once the image reaches an edge.
        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(imageView.getScaleX() > 1f);
        return true;
    }
}
