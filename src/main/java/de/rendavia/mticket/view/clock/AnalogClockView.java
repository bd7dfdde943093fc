/*
 * Draws a round face and three hands from the server clock on every draw, then schedules the next
 * draw for the next full second. The Paint objects and the Calendar are created once and reused on
 * every draw.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.rendavia.mticket.common.ServerClock;

import java.util.Calendar;

/**
 * A live analog clock at server time on a round face of the given colour.
 */
public class AnalogClockView extends View {

    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hand = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar calendar = Calendar.getInstance();

    public AnalogClockView(Context context, int bgColor) {
        super(context);
        face.setColor(bgColor);
        hand.setColor(Color.BLACK);
        hand.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Fits the face into the smaller half-dimension with a 10% margin; e.g. a 200 x 100 view
        // gives radius 50 * 0.9 = 45.
        float radius = Math.min(cx, cy) * 0.9f;
        canvas.drawCircle(cx, cy, radius, face);
        calendar.setTimeInMillis(ServerClock.getCurrentTimeMillis(getContext()));
        float seconds = calendar.get(Calendar.SECOND);
        float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
        // HOUR runs 0 to 11 and the fractional minutes carry into it, so the hour hand moves
        // smoothly; e.g. 3:30:00 gives 3.5 and a turn of 3.5 / 12.
        float hours = calendar.get(Calendar.HOUR) + minutes / 60f;
        drawHand(canvas, cx, cy, hours / 12f, radius * 0.5f, radius * 0.08f);
        drawHand(canvas, cx, cy, minutes / 60f, radius * 0.75f, radius * 0.05f);
        drawHand(canvas, cx, cy, seconds / 60f, radius * 0.85f, radius * 0.02f);
        // Waits only until the next whole second, e.g. 250 ms into a second gives 750 ms, so the
        // second hand moves on the second.
        postInvalidateDelayed(1000L - calendar.get(Calendar.MILLISECOND));
    }

    private void drawHand(Canvas canvas, float cx, float cy, float turn, float length, float width) {
        // turn is the fraction of a full revolution clockwise from 12 o'clock; sin gives x, and y
        // is subtracted because screen y grows downwards, so turn 0.25 points right, to 3 o'clock.
        double angle = 2 * Math.PI * turn;
        hand.setStrokeWidth(width);
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * length), cy - (float) (Math.cos(angle) * length), hand);
    }
}
