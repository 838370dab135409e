package com.daldavel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps panning and zooming over its drawable, one {@link Transition} after
 * another, each made by its {@link TransitionGenerator}.
 */
public class ImageViewBag extends ImageView {
    private final Matrix matrix = new Matrix();
    private final RectF viewport = new RectF();
    private final RectF drawableRect = new RectF();
    private final TransitionGenerator generator = new RandomTransitionGenerator();
    private Transition transition;
    private long start;

    public ImageViewBag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        transition = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        transition = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            if (transition == null || now - start > transition.getDuration()) {
                drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                viewport.set(0, 0, getWidth(), getHeight());
                transition = generator.generateNextTransition(drawableRect, viewport);
                start = now;
            }
            RectF rect = transition.getInterpolatedRect(now - start);
            float scale = getWidth() / rect.width();
            matrix.setTranslate(-rect.left, -rect.top);
            matrix.postScale(scale, scale);
            setImageMatrix(matrix);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        super.onDraw(canvas);
    }
}
