/*
 * Turns accelerometer readings into shake notifications. register() subscribes the shared instance
 * to the default accelerometer, and onSensorChanged computes each reading's magnitude in g. A
 * reading above 2.7 g notifies the Observable's observers, at most once per 500 ms. unRegister()
 * stops the readings, but observers stay attached.
 */
package com.renvolia.framework.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Observable;

/**
 * Listens to the accelerometer while registered and tells its observers when the device is shaken
 */
public class AimShakeDetector extends Observable implements SensorEventListener {
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;

    private static AimShakeDetector instance;
    private final SensorManager sensorManager;
    private long shakeTimestamp;

    private AimShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized AimShakeDetector getInstance(Context context) {
        if (instance == null) {
            instance = new AimShakeDetector(context.getApplicationContext());
        }
        return instance;
    }

    public void register() {
        // On a device without an accelerometer, register does nothing and no shake is ever
        // reported.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unRegister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives g units. For example, (20, 15, 9.81) m/s² becomes
        // about 2.04, 1.53 and 1.0, a magnitude near 2.74, which counts as a shake.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Near 1 at rest; a shake goes well past it
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            // Readings within 500 ms of the last reported shake are dropped; shakeTimestamp starts
            // at 0, so the first shake always passes.
            if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            shakeTimestamp = now;
            // Observable only notifies observers after setChanged has been called.
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
