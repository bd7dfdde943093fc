/*
 * Integrates the gyroscope's angular speed into two tilt angles, clamps each to MAX_ANGLE, and
 * turns them into the image offset used by MovingImageView. The listener is registered on attach
 * and removed by recycle, which detach also calls. The angles persist across registrations while
 * the time base restarts.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.rendavia.mticket.view.Recyclable;

/**
 * An image that shifts as the device turns (gyroscope), while attached and not recycled.
 */
public class GyroscopeImageView extends MovingImageView implements Recyclable, SensorEventListener {

    /** The turn in radians that moves the image to an edge. */
    private static final float MAX_ANGLE = 0.5f;

    private final SensorManager sensorManager;
    private final float[] angles = new float[2];
    /**
     * Timestamp in nanoseconds of the previous event; 0 means there is none yet, so the first
     * event after registering only sets the time base.
     */
    private long lastEvent;

    public GyroscopeImageView(Context context, Drawable image) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        setBackgroundImage(image);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            // Without a gyroscope nothing is registered and the image keeps its current position.
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public void recycle() {
        sensorManager.unregisterListener(this);
        // Resetting the time base keeps the pause between registrations from counting as one long
        // rotation step.
        lastEvent = 0L;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (lastEvent != 0L) {
            // SensorEvent timestamps are in nanoseconds; e.g. 20,000,000 ns between events gives
            // 0.02 s.
            float seconds = (event.timestamp - lastEvent) / 1e9f;
            // Turning about the device's y axis moves the image sideways, about its x axis up and down.
            for (int i = 0; i < 2; i++) {
                // Rate in rad/s times seconds is the turn added; e.g. angles[0] at 0.45 plus 1.0 *
                // 0.1 is clamped to 0.5.
                angles[i] = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angles[i] + event.values[1 - i] * seconds));
            }
            invalidate();
        }
        lastEvent = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    final boolean getOffset(float[] offset) {
        // An angle at MAX_ANGLE maps to offset 1, the edge; 0.25 maps to 0.5, halfway.
        offset[0] = angles[0] / MAX_ANGLE;
        offset[1] = angles[1] / MAX_ANGLE;
        // Returns false because redraws come from invalidate in onSensorChanged, not from
        // animation frames.
        return false;
    }
}
