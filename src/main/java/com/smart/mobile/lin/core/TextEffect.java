/*
 * Stateless helper called by EffectTextView. applyToPaint sets the glow on every draw, and
 * applyToView sets the text colour and a tight outline shadow.
 */
package com.smart.mobile.lin.core;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * Paint effects of EffectTextView: a glow in the text's colour, and an outline colour.
 */
public class TextEffect {
    private static final float GLOW_RADIUS = 12f;
    private static final float OUTLINE_RADIUS = 2f;

    /**
     * With glow enabled, the paint gets a glow in its own colour that grows with render (0 to 1).
     */
    public void applyToPaint(Paint paint, boolean glowEnabled, float render) {
        // render 0 gives a radius of 1 and render 1 gives 13. With glow off, the paint keeps
        // whatever shadow it already had.
        if (glowEnabled)
            paint.setShadowLayer(1f + GLOW_RADIUS * render, 0f, 0f, paint.getColor());
    }

    public void applyToView(TextView view, int textColor, int outlineColor) {
        view.setTextColor(textColor);
        view.setShadowLayer(OUTLINE_RADIUS, 0f, 0f, outlineColor);
    }
}
