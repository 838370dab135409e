package com.daldavel;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

/**
 * Makes each transition go from where the last one ended to a random rect of the drawable that
 * has the view's aspect ratio.
 */
public class RandomTransitionGenerator implements TransitionGenerator {
    private static final long DURATION = 10000;
    private static final float MIN_ZOOM = 0.6f;

    private final Random random = new Random();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private Transition last;

    /**
     * @param drawable The bounds of the drawable the rects are taken from.
     * @param viewport The view's rect, whose aspect ratio the rects keep.
     */
    @Override
    public Transition generateNextTransition(RectF drawable, RectF viewport) {
        RectF src = last != null && MathUtils.haveSameAspectRatio(last.getDestinyRect(), viewport)
                ? last.getDestinyRect() : randomRect(drawable, viewport);
        last = new Transition(src, randomRect(drawable, viewport), DURATION, interpolator);
        return last;
    }

    private RectF randomRect(RectF drawable, RectF viewport) {
        float ratio = MathUtils.getRectRatio(viewport);
        float width = Math.min(drawable.width(), drawable.height() * ratio);
        float zoom = MIN_ZOOM + random.nextFloat() * (1 - MIN_ZOOM);
        width *= zoom;
        float height = width / ratio;
        float left = drawable.left + random.nextFloat() * (drawable.width() - width);
        float top = drawable.top + random.nextFloat() * (drawable.height() - height);
        return new RectF(left, top, left + width, top + height);
    }
}
