/*
 * Shows its drawable through an explicit matrix and, when panning is on, lets the user drag it. A
 * touch-down records the finger position and the current translation. Each move adds the finger's
 * offset to that starting translation, centres or bounds the result on each axis, and rebuilds the
 * image matrix from the scale and the translation. The translate fields carry the position from
 * one gesture to the next.
 */
package com.synenex.reader;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomImageView extends ImageView {
    public boolean panEnabled = true;
    public float scale = 1;
    public float translateX;
    public float translateY;
    public float contentWidth;
    public float contentHeight;
    public float touchStartX;
    public float touchStartY;
    public float startTranslateX;
    public float startTranslateY;

    public ZoomImageView(Context context) {
        super(context, null);
    }

    /**
     * Switches to MATRIX scaling so that the matrix set in onTouchEvent is honoured, then posts
     * work to run on the UI thread after this call returns.
     */
    public final void setImage(Drawable imageDrawable, boolean enablePan) {
        panEnabled = enablePan;
        setImageDrawable(imageDrawable);
        setScaleType(ScaleType.MATRIX);
        post(this::fitImage);
    }

    /**
     * Scales the drawable so it covers the view (the longer overhang is what panning moves over),
     * centres it, and stores scale, content size and translation for onTouchEvent.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        scale = Math.max(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight());
        contentWidth = drawable.getIntrinsicWidth() * scale;
        contentHeight = drawable.getIntrinsicHeight() * scale;
        translateX = (viewWidth - contentWidth) / 2;
        translateY = (viewHeight - contentHeight) / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (panEnabled) {
            if (getDrawable() != null) {
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                int action = event.getAction();
                // Any action other than ACTION_DOWN and ACTION_MOVE, such as
                // ACTION_UP, goes to the superclass.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        return super.onTouchEvent(event);
                    }
                    float targetX = event.getX() - touchStartX + startTranslateX;
                    float targetY = event.getY() - touchStartY + startTranslateY;
                    // These are the view size minus the content size on each axis. For example, a
                    // view 1000 wide with content 600 wide gives 400, which is halved to a
                    // centring offset of 200. Content 1500 wide gives -500, the left shift that
                    // lines up the content's right edge with the view's right edge.
                    float minTranslateX = viewWidth - contentWidth;
                    float minTranslateY = viewHeight - contentHeight;

                    // Content that fits is centred; larger content is kept within the view's edges.
                    float constrainedX = contentWidth <= viewWidth ? minTranslateX / 2 : kotlin.ranges.RangesKt.coerceIn(targetX, minTranslateX, 0.0f);
                    translateX = constrainedX;
                    float constrainedY = contentHeight <= viewHeight ? minTranslateY / 2 : kotlin.ranges.RangesKt.coerceIn(targetY, minTranslateY, 0.0f);
                    translateY = constrainedY;

                    // A fresh matrix is built on every move: scale first, then postTranslate, so
                    // the translation is in view pixels and is not multiplied by the scale.
                    Matrix matrix = new Matrix();
                    float scale = this.scale;
                    matrix.setScale(scale, scale);
                    matrix.postTranslate(constrainedX, constrainedY);
                    setImageMatrix(matrix);
                    return true;
                }
                touchStartX = event.getX();
                touchStartY = event.getY();
                startTranslateX = translateX;
                startTranslateY = translateY;
                // Consuming the down event is what makes the view receive the move events that
                // follow.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
