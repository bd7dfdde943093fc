/*
 * Moves the image around a circle once per MovingImageView period while an animation is set;
 * without one it sits centred and asks for no further frames.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;

import de.rendavia.mticket.model.ticket.CircularAnimation;

/**
 * An image moving on a circle, in a loop.
 */
public class CircularAnimatedImageView extends MovingImageView {

    private CircularAnimation animation;

    public CircularAnimatedImageView(Context context) {
        super(context);
    }

    public void setAnimation(CircularAnimation animation) {
        this.animation = animation;
        invalidate();
    }

    @Override
    final boolean getOffset(float[] offset) {
        // phase 0.25 gives angle pi / 2 and offset (0, 1), the bottom edge, since screen y grows
        // downwards.
        double angle = animation == null ? 0d : 2d * Math.PI * phase();
        offset[0] = animation == null ? 0f : (float) Math.cos(angle);
        offset[1] = animation == null ? 0f : (float) Math.sin(angle);
        return animation != null;
    }
}
