package com.daldavel;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * A pan and zoom over a drawable: from a source rect to a destination rect over a duration.
 */
public class Transition {
    private final RectF src;
    private final RectF dst;
    private final long duration;
    private final Interpolator interpolator;
    private final RectF current = new RectF();

    public Transition(RectF src, RectF dst, long duration, Interpolator interpolator) {
        this.src = src;
        this.dst = dst;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    /**
     * @param elapsed Milliseconds since the transition started.
     * @return The rect of the drawable to show at that time.
     */
    public RectF getInterpolatedRect(long elapsed) {
        float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
        current.set(src.left + t * (dst.left - src.left), src.top + t * (dst.top - src.top),
                src.right + t * (dst.right - src.right), src.bottom + t * (dst.bottom - src.bottom));
        return current;
    }

    public RectF getDestinyRect() {
        return dst;
    }

    public long getDuration() {
        return duration;
    }
}
