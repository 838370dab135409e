package com.daldavel;

import android.graphics.RectF;

public final class MathUtils {

    /**
     * Helper method.
     * @param value Value whose decimal digits are to be truncated.
     * @param decimalPlace Number of decimal places of precision.
     * @return Truncated value.
     */
    protected static float truncate(float value, int decimalPlace){
        float shift = (float)Math.pow(10,decimalPlace);
        // Math.round gives the nearest value: with decimalPlace 2 the shift is 100, so 1.777f
        // becomes 178 / 100 = 1.78.
        return (Math.round(value*shift))/shift;
    }

    /**
     * Helper method.
     * @param a Rect a.
     * @param b Rect b.
     * @return true if the two rects have the same ratio (within a tolerance of error).
     */
    protected static boolean haveSameAspectRatio(RectF a, RectF b){
        // Both ratios are rounded to two places first, so ratios such as 1.331 and 1.334 compare
        // equal.
        return Math.abs( truncate(getRectRatio(a),2) - truncate(getRectRatio(b),2) ) <=0.01f;
    }

    /**
     * Helper method.
     * @param r Rect.
     * @return the rect's ratio.
     */
    protected static float getRectRatio(RectF r){
        return r.width()/r.height();
    }

}
