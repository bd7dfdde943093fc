/*
 * Moves the image horizontally from edge to edge and back once per MovingImageView period while an
 * animation is set; vertically it stays centred.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;

import de.rendavia.mticket.model.ticket.LinearAnimation;

/**
 * An image moving from side to side and back, in a loop.
 */
public class LinearAnimatedImageView extends MovingImageView {

    private LinearAnimation animation;

    public LinearAnimatedImageView(Context context) {
        super(context);
    }

    public void setAnimation(LinearAnimation animation) {
        this.animation = animation;
        invalidate();
    }

    @Override
    final boolean getOffset(float[] offset) {
        // A triangle wave: phase 0 gives 1 (right edge), 0.5 gives -1 (left edge), and 0.25 and
        // 0.75 give 0 (centre).
        offset[0] = animation == null ? 0f : Math.abs(phase() * 4f - 2f) - 1f;
        offset[1] = 0f;
        return animation != null;
    }
}
