/*
 * Draws count dots in evenly spaced rows, each moving between the left and right edges, and
 * requests a new frame on every draw so they keep moving. Count and colour are read once from the
 * settings JSON in the constructor; null settings mean the defaults are used.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.ColorUtils;
import de.rendavia.mticket.model.ticket.SecurityDotsComponent;

/**
 * Dots in rows that move from side to side, each a bit behind the one above. The header's
 * security settings give their number ("count", 5 when not given) and colour ("color", black).
 */
public class SecurityDotsView extends View {

    private static final long PERIOD = 3000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int count;

    public SecurityDotsView(Context context, SecurityDotsComponent component, JsonObject securitySettings) {
        super(context);
        JsonObject settings = securitySettings != null ? securitySettings : new JsonObject();
        count = settings.has("count") ? settings.get("count").getAsInt() : 5;
        paint.setColor(ColorUtils.parseColor(settings.has("color") ? settings.get("color").getAsString() : "#FF000000"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius fits count rows plus a margin into the height and is at most a quarter of the
        // width; e.g. height 120 and count 5 give 120 / 12 = 10.
        float radius = Math.min(getHeight() / (2f * count + 2f), getWidth() / 4f);
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        for (int i = 0; i < count; i++) {
            // Each dot's phase is shifted by i / count and folded from 0..1 into 1..0..1; e.g. at
            // phase 0 dot 0 is at 1 (right) and, with count 5, dot 1 is at 0.6.
            float position = Math.abs(((phase + i / (float) count) % 1f) * 2f - 1f);
            canvas.drawCircle(radius + position * (getWidth() - 2f * radius),
                    getHeight() * (i + 1f) / (count + 1f), radius, paint);
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
