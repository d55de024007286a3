/*
 * TextView that re-applies a glow on each draw through a TextEffect and can take an outline shadow
 * on demand. setRender stores the progress and invalidates. onDraw hands the progress and
 * glowEnabled to applyToPaint before the normal text draw. applyEffect pushes the tracked text and
 * outline colours onto the view, with the text colour cached by the setTextColor overrides.
 */
package com.smart.mobile.lin.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.smart.mobile.lin.core.TextEffect;

/**
 * TextView whose paint is set by TextEffect on every draw, from glowEnabled and the render
 * progress.
 */
public class EffectTextView extends TextView {
    private float render;
    private boolean textReady = false;
    private TextEffect effect = new TextEffect();
    private Paint paint = getPaint();
    private int textColor;
    /**
     * Stays white unless setOutlineColor is called before applyEffect.
     */
    private int outlineColor = Color.WHITE;
    private boolean glowEnabled;

    public EffectTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public float getRender() {
        return render;
    }

    /**
     * Invalidates so the next onDraw applies the effect at the new progress.
     */
    public void setRender(float progress) {
        this.render = progress;
        invalidate();
    }

    public final void setGlowEnabled(boolean glowEnabled) {
        // Takes effect at the next draw, since this does not invalidate.
        this.glowEnabled = glowEnabled;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Read after super so applyEffect gets the colour resolved for the current state.
        textColor = getCurrentTextColor();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        textColor = getCurrentTextColor();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until text has been seen once; the flag then stays set.
        if (!textReady && getText() != null)
            textReady = true;
        if (textReady) {
            // The glow colour is the paint's current colour, so it follows the text: red text
            // glows red.
            this.effect.applyToPaint(this.paint, glowEnabled, render);
            super.onDraw(canvas);
        }
    }

    public final void applyEffect() {
        if (paint == null)
            paint = getPaint();

        // A later setOutlineColor changes nothing until applyEffect runs again.
        this.effect.applyToView(this, this.textColor, this.outlineColor);
    }

    public final void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }
}
