package com.reactlibrary.streamplayer;

import android.content.Context;

import io.talverex.mediacontrol.PlaybackMonitor;

/**
 * The accelerometer watch of PlaybackMonitor under the name this module uses: the callback hears
 * each change of orientation as a Configuration.ORIENTATION_* value.
 */
public class AccelerometerListener extends PlaybackMonitor {

  public AccelerometerListener(Context context, OrientationCallback callback) {
    super(context, callback::orientationChanged);
  }

  public interface OrientationCallback {
    void orientationChanged(int orientation);
  }
}
