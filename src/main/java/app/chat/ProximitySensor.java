/*
 * Wraps the device proximity sensor and reports near or far readings to a ProximityListener,
 * alongside a screen-off wake lock. The constructor resolves both from the application context.
 * With no proximity sensor it returns early and leaves the wake lock null, so the lock methods do
 * nothing and startListening and stopListening skip registration. Listening and the wake lock are
 * separate pairs of calls: startListening with stopListening, and acquireWakeLock with
 * releaseWakeLock.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximitySensor implements SensorEventListener {

    private final SensorManager sensorManager;
    private final ProximityListener listener;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;

    public ProximitySensor(Context context, ProximityListener delegate) {

        if (context == null || delegate == null) {
            throw new IllegalArgumentException("You must pass a non-null context and delegate");
        }

        context = context.getApplicationContext();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        listener = delegate;

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {

            return;
        }

        @SuppressLint("InvalidWakeLockTag") PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // This lock type turns the screen off while an object is near; its tag is the class's
        // simple name.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getClass().getSimpleName());

    }

    public void acquireWakeLock() {
        // The isHeld guard keeps repeated calls from stacking reference-counted acquisitions, so a
        // single release undoes it.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Do nothing.
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }

        try {
            float distance = sensorEvent.values[0];
            // Near means under 5 and not equal to the sensor's maximum range. For example, with a
            // maximum of 5, a reading of 0 is near and 5 is far; with a maximum of 3, a reading of
            // 3 is far despite being under 5.
            if (distance < 5.0 && distance != proximitySensor.getMaximumRange()) {
                listener.onNear();
            } else {
                listener.onFar();
            }

        } catch (Exception e) {
            // Any exception from the reading or the listener callbacks is logged, not rethrown.
            Log.e(this.getClass().getSimpleName(), "onSensorChanged exception", e);
        }
    }

    public void startListening() {
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    public void releaseWakeLock() {
        // Release the wakelock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    public void stopListening() {
        if (sensorManager != null && proximitySensor != null) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Receives exactly one of the two calls for each proximity reading that onSensorChanged
     * processes without an exception.
     */
    public interface ProximityListener {

        public void onNear();
        public void onFar();

    }


}
