package io.talverex.mediacontrol;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while enabled and tells the listener the device's orientation, as a
 * Configuration.ORIENTATION_* value, each time it changes: portrait (1) when gravity runs mostly
 * along the long side, as when the phone is held upright at the ear, landscape when along the
 * short side, undefined when the phone lies flat.
 */
public class PlaybackMonitor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final PlaybackStateListener listener;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public PlaybackMonitor(Context context, PlaybackStateListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(this);
            // Reported again from the first reading once enabled anew.
            orientation = Configuration.ORIENTATION_UNDEFINED;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = Math.abs(event.values[0]);
        float y = Math.abs(event.values[1]);
        float z = Math.abs(event.values[2]);
        int current = y > x && y > z ? Configuration.ORIENTATION_PORTRAIT
                : x > y && x > z ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_UNDEFINED;
        if (current != orientation) {
            orientation = current;
            listener.onPlaybackStateChanged(current);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface PlaybackStateListener {
        void onPlaybackStateChanged(int playbackState);
    }
}
