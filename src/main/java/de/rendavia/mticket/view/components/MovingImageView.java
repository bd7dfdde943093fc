/*
 * Scales the image to half the view's height at its aspect ratio and places it from the offset a
 * subclass supplies, then asks for the next animation frame when the subclass reports motion.
 * phase gives every subclass the same time-based position in a loop of PERIOD milliseconds.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * An image of half the view's height that moves within the view: {@link #getOffset} places it,
 * from -1 (left or top edge) through 0 (centre) to 1 (right or bottom edge).
 */
abstract class MovingImageView extends View {

    private static final long PERIOD = 4000L;

    private final float[] offset = new float[2];
    private Drawable image;

    MovingImageView(Context context) {
        super(context);
    }

    public void setBackgroundImage(Drawable image) {
        this.image = image;
        invalidate();
    }

    /**
     * @return whether the image moves with time, so that the view is drawn again at once
     */
    abstract boolean getOffset(float[] offset);

    /**
     * The part of the animation's loop that has passed, from 0 to 1.
     */
    static float phase() {
        // Based on uptime, so all instances share one loop; e.g. uptime 5000 gives 1000 / 4000 =
        // 0.25.
        return (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        int height = getHeight() / 2;
        // Without an intrinsic size the image is drawn square; e.g. height 100 and a 300 x 150
        // image give width 200.
        int width = image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0
                ? height * image.getIntrinsicWidth() / image.getIntrinsicHeight() : height;
        boolean moving = getOffset(offset);
        // Offset -1 puts the image at 0, 0 centres it, and 1 puts it flush with the far edge; e.g.
        // view width 400, image width 200 and offset 0.5 give left 150.
        int left = Math.round((getWidth() - width) / 2f * (1 + offset[0]));
        int top = Math.round((getHeight() - height) / 2f * (1 + offset[1]));
        image.setBounds(left, top, left + width, top + height);
        image.draw(canvas);
        if (moving) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
