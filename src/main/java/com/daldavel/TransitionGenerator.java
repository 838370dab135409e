package com.daldavel;

import android.graphics.RectF;

/**
 * Generates {@link com.daldavel.Transition}s between two rects.
 */
public interface TransitionGenerator {

	/**
	 * Generates the next transition.
	 * @param r1 The {@link RectF} whence the transition starts.
	 * @param r2 The {@link RectF} whereto the transition goes.
	 * @return The generated {@link Transition}.
	 */
	public Transition generateNextTransition(RectF r1, RectF r2);

}
