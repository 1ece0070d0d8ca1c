package de.galdebex.app.android.apptitan.app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake after several strong accelerometer spikes in quick succession. init must run
 * before start or stop.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * Minimum movement force to consider for shaking
     */
    private static final int MIN_FORCE = 6;
    /**
     * Minimum times in a shake gesture
     */
    private static final int MIN_DIRECTION_CHANGE = 3;
    /**
     * Two shakes must be within this time to be counted
     */
    private static final int MAX_PAUSE_BETWEEN_SHAKES = 750;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Filtered values for gravity, rather than analyzing directly
     */
    private float[] gravity = new float[3];
    /**
     * We count the number of shakes to make sure the shake was intended
     */
    private int shakeCount;
    /**
     * We track the last shake time to reset the counter if too much time has passed since the last one
     */
    private long lastShakeTime;
    private ShakeListener listener;

    /**
     * @param newData result from sensor
     * @param axis one of 0 (x), 1 (y) or 2 (z)
     * @return an updated gravity value for the passed in axis
     */
    private float lowPass(float newData, int axis) {
        float oldData = this.gravity[axis];
        // Example: filtered 9.8 and new reading 14.8 give 9.8·0.8 + 14.8·0.2 = 10.8.
        float alpha = 0.8f;
        return oldData * alpha + newData * (1f - alpha);
    }

    /**
     * @param event event to derive force from
     * @return the max difference of all axes
     */
    private float computeShakeForce(SensorEvent event) {
        // Low pass out the gravity factor
        this.gravity[0] = this.lowPass(event.values[0], 0);
        this.gravity[1] = this.lowPass(event.values[1], 1);
        this.gravity[2] = this.lowPass(event.values[2], 2);

        // gravity is updated before the subtraction, so each delta is 0.8·(new − previous
        // filtered). The 10.8 example leaves 4.0, so a jump of at least 7.5 is needed to reach
        // MIN_FORCE.
        float dX = event.values[0] - this.gravity[0];
        float dY = event.values[1] - this.gravity[1];
        float dZ = event.values[2] - this.gravity[2];

        // This is the signed maximum, so only a positive delta on some axis can reach MIN_FORCE.
        return Math.max(Math.max(dX, dY), dZ);
    }

    /**
     * Clear our previous shake count
     */
    private void resetShake() {
        this.shakeCount = 0;
        this.lastShakeTime = System.currentTimeMillis();
    }

    public void start() {
        // sensorManager is only set by init, so init must come first.
        this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void init(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void stop() {
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {/* do nothing */}

    @Override
    public void onSensorChanged(SensorEvent event) {
        float force = this.computeShakeForce(event);

        if (force >= MIN_FORCE) {
            // The first qualifying spike opens the time window.
            if (this.shakeCount == 0) {
                this.shakeCount++;
                this.lastShakeTime = System.currentTimeMillis();
            } else {
                // Only count shakes that follow the first one closely enough
                long time = System.currentTimeMillis();
                // The window is measured from the spike that opened it, not from the previous
                // spike. Example: spikes at 0, 300 and 600 ms fire onShake on the third, a spike
                // at 700 ms fires again, and a spike at 800 ms starts a new count.
                if (time - this.lastShakeTime < MAX_PAUSE_BETWEEN_SHAKES) {
                    this.shakeCount++;
                    if (this.shakeCount >= MIN_DIRECTION_CHANGE) {
                        if (this.listener != null) {
                            this.listener.onShake();
                        }
                    }
                } else {
                    // Too long since last shake, reset counter
                    this.resetShake();
                    // The spike that caused the reset counts as the first of the new window.
                    this.shakeCount++;
                }
            }
        }
    }

    public interface ShakeListener {
        void onShake();
    }
}
