/*
 * Bridges a native streaming player library to React Native: JavaScript calls for playback,
 * timeout, loudspeaker, stats and offer/answer/ICE negotiation are forwarded to native methods,
 * with map arguments first copied into native maps. initialize must run before any other call; it
 * sets the music volume, creates the Wi-Fi and wake locks, and passes the output sample rate and
 * buffer latency to initNative. Starting playback registers receivers, takes the locks and
 * requests audio focus, while stop releases them. Focus events are acted on only while
 * reactToFocus is set, and invalidate stops playback before abandoning focus and tearing down the
 * native side.
 */
package com.reactlibrary.streamplayer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNStreamPlayerModule
    extends ReactContextBaseJavaModule
    implements AudioManager.OnAudioFocusChangeListener, AccelerometerListener.OrientationCallback {

  private static final String TAG = "StreamPlayerModule";
  private static final String TAG_LOCK = "talverex:StreamPlayerModule";
  /**
   * This constant decides the default volume, whether a proximity wake lock is created, and the
   * initial loudspeaker state.
   */
  private static final int AUDIO_TYPE = AudioManager.STREAM_MUSIC;

  /**
   * Keeps the last non-empty URL passed to play; cleared when audio focus is refused.
   */
  private String streamUrl;

  private ReactApplicationContext reactAppContext;
  private AudioInterruptionsReceiver interruptionsReceiver;
  private HeadsetAvailabilityReceiver headsetReceiver;
  private AccelerometerListener accelerometerListener;
  private WifiManager.WifiLock wifiLock;
  private PowerManager.WakeLock proximityWakeLock;
  private PowerManager.WakeLock wakeLock;
  private AudioManager audioManager;

  /**
   * Remembered so that unplugging a headset can restore the proximity lock only in portrait.
   */
  private int lastOrientation;
  /**
   * While true, addProximitySensor will not acquire the proximity lock.
   */
  private boolean isHeadsetPresent;
  /**
   * Set by play just before requesting focus and cleared by stop, so focus callbacks after a stop
   * are ignored.
   */
  private boolean reactToFocus;
  private boolean resumeOnFocusGain;

  private native void playNative(String url);

  private native void stopNative();

  private native void setTimeoutNative(int timeout);

  private native void terminateNative();
  
  private native void addIceCandidateNative(WritableNativeMap map);

  /**
   * The promise is handed to native code unchanged; nothing here resolves or rejects it.
   */
  private native void createAnswerNative(Promise promise);

  private native void createOfferNative(Promise promise);

  private native void getStatsNative(Promise promise);

  private native void setLocalDescriptionNative(ReadableMap map);

  private native void setRemoteDescriptionNative(ReadableMap map);

  private native void setLoudspeakerEnabledNative(boolean enable);

  private native void initNative(WritableNativeMap map);

  static {
    // Runs before System.loadLibrary so the variable is already set when the native library
    // starts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // Make GLib use plain malloc instead of its slice allocator
        Os.setenv("G_SLICE", "always-malloc", true);
      } catch (Exception e) {
        Log.e(TAG, "Setting environmental variable failed", e);
      }
    }
    // Loaded in the static initializer so native methods are bound before any instance is used.
    System.loadLibrary("ntr-player");
  }

  RNStreamPlayerModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "RNStreamPlayer";
  }

  @Override
  public void initialize() {
    reactAppContext = getReactApplicationContext();
    audioManager = (AudioManager) reactAppContext.getSystemService(Context.AUDIO_SERVICE);
    if (AUDIO_TYPE == AudioManager.STREAM_MUSIC) {
      // Integer division: a maximum of 15 steps gives a starting volume of 3.
      int defaultVolume = audioManager.getStreamMaxVolume(AUDIO_TYPE) / 5;
      audioManager.setStreamVolume(AUDIO_TYPE, defaultVolume, 0);
    }
    this.wifiLock = ((WifiManager) reactAppContext.getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
    // Without reference counting, one release frees the lock however many times it was acquired.
    this.wifiLock.setReferenceCounted(false);
    PowerManager powerManager = (PowerManager) reactAppContext.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_LOCK);
    // Null when the API is 21 or later and the level is unsupported, or when the stream is music;
    // otherwise a proximity lock is created.
    this.proximityWakeLock = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
        || AUDIO_TYPE == AudioManager.STREAM_MUSIC ? null
            : powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG_LOCK);
    if (this.proximityWakeLock != null) {
      // The listener exists only alongside the proximity lock; play and releasePlayerResources
      // test it before touching the headset receiver and proximity lock.
      this.accelerometerListener = new AccelerometerListener(reactAppContext, this);
    }
    String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    int audioSampleRate = Integer.parseInt(sampleRateString);
    // A reported value of 0 is replaced with a fixed default, here and for the buffer size below.
    if (audioSampleRate == 0) {
      audioSampleRate = 44100;
    }
    String framesSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    int framesPerBuffer = Integer.parseInt(framesSizeString);
    if (framesPerBuffer == 0) {
      framesPerBuffer = 256;
    }
    // Duration of one output buffer in microseconds
    int audioLatencyTime = (int) (framesPerBuffer / (float) audioSampleRate * 1000000);
    // With both defaults, 256 frames at 44100 Hz give about 5804 microseconds.
    WritableNativeMap params = new WritableNativeMap();
    params.putInt("audioSampleRate", audioSampleRate);
    params.putInt("audioLatencyTime", audioLatencyTime);
    initNative(params);
    // Loudspeaker starts enabled exactly when the stream type is music.
    setLoudspeakerEnabledNative(AUDIO_TYPE == AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void finalize() {
    terminate();
  }

  @Override
  public void onAudioFocusChange(int focus) {
    if (this.reactToFocus) {
      switch (focus) {
        case AudioManager.AUDIOFOCUS_GAIN:
          // Resumes only when a network is connected and the flag is set; the flag is cleared so
          // one gain resumes at most once.
          if (hasConnectivity() && resumeOnFocusGain) {
            play();
            resumeOnFocusGain = false;
          }
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          // Cleared so that a later focus gain does not restart the stream.
          resumeOnFocusGain = false;
          stop();
          break;
      }
    }
  }

  @Override
  public void invalidate() {
    // Stopping first releases receivers and locks before audio focus is abandoned and the native
    // side is torn down.
    stop();
    terminate();
  }

  @Override
  public void orientationChanged(int orientation) {
    // Portrait acquires the proximity lock and any other orientation releases it.
    this.lastOrientation = orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      addProximitySensor();
    } else {
      removeProximitySensor();
    }
  }

  @ReactMethod
  public void play(String url) {
    // An empty or identical URL keeps the stored one, but play still runs, so repeating the same
    // URL re-requests focus and restarts the native player.
    if (!TextUtils.isEmpty(url) && !url.equals(this.streamUrl)) {
      this.streamUrl = url;
    }
    play();
  }

  @ReactMethod
  public void prepare() {

  }

  @ReactMethod
  public void stop() {
    // Cleared before releasing resources so focus callbacks during teardown are ignored.
    this.reactToFocus = false;
    releasePlayerResources();
    stopNative();
  }

  @ReactMethod
  public void setTimeout(Integer seconds) {
    setTimeoutNative(seconds);
  }

  @ReactMethod
  public void addIceCandidate(ReadableMap candidate) {
    // merge copies the JavaScript map into a native map that the native method accepts.
    WritableNativeMap map = new WritableNativeMap();
    map.merge(candidate);
    addIceCandidateNative(map);
  }

  @ReactMethod
  public void createAnswer(Promise promise) {
    createAnswerNative(promise);
  }

  @ReactMethod
  public void createOffer(Promise promise) {
    createOfferNative(promise);
  }

  @ReactMethod
  public void getStats(Promise promise) {
      getStatsNative(promise);
  }

  @ReactMethod
  public void setLocalDescription(ReadableMap description) {
    WritableNativeMap map = new WritableNativeMap();
    map.merge(description);
    setLocalDescriptionNative(map);
  }

  @ReactMethod
  public void setRemoteDescription(ReadableMap description) {
    WritableNativeMap map = new WritableNativeMap();
    map.merge(description);
    setRemoteDescriptionNative(description);
  }

  @ReactMethod
  public void setLoudspeaker(Boolean enable) {
    setLoudspeakerEnabledNative(enable);
  }

  private void emitJsEvent(String eventName, Object body) {
    // Relies on reactAppContext, which is only set in initialize.
    this.reactAppContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, body);
  }

  private boolean hasConnectivity() {
    ConnectivityManager connMgr = (ConnectivityManager) reactAppContext
        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }

  @SuppressLint("WakelockTimeout")
  private void play() {
    // Without a stored URL nothing is registered or acquired.
    if (TextUtils.isEmpty(this.streamUrl)) {
      return;
    }
    // Each receiver is registered at most once; releasePlayerResources nulls the field so the next
    // play registers it again.
    if (interruptionsReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      interruptionsReceiver = new AudioInterruptionsReceiver();
      reactAppContext.registerReceiver(interruptionsReceiver, broadcastFilter);
    }
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }
    if (!wifiLock.isHeld()) {
      wifiLock.acquire();
    }
    if (this.accelerometerListener != null) {
      this.accelerometerListener.setEnabled(true);
      if (this.headsetReceiver == null) {
        IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.headsetReceiver = new HeadsetAvailabilityReceiver();
        reactAppContext.registerReceiver(headsetReceiver, broadcastFilter);
      }
    }
    // Set before the focus request so a callback arriving during the request is acted on.
    this.reactToFocus = true;
    if (audioManager.requestAudioFocus(this, AUDIO_TYPE, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      playNative(this.streamUrl);
    } else {
      // A refused request clears the URL, so a later play without a URL does nothing until a new
      // one is supplied.
      this.streamUrl = null;
      stop();
    }
  }

  private void releasePlayerResources() {
    // An IllegalArgumentException from unregistering is logged, and the lock releases below still
    // run.
    try {
      if (interruptionsReceiver != null) {
        reactAppContext.unregisterReceiver(interruptionsReceiver);
        interruptionsReceiver = null;
      }
      if (headsetReceiver != null) {
        reactAppContext.unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
      }
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Failed to release broadcast receivers", e);
    }
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
    if (this.accelerometerListener != null) {
      this.accelerometerListener.setEnabled(false);
      removeProximitySensor();
    }
  }

  private void terminate() {
    // Used by invalidate and finalize; focus is abandoned before the native player is terminated.
    audioManager.abandonAudioFocus(this);
    terminateNative();
  }

  @SuppressLint("WakelockTimeout")
  private void addProximitySensor() {
    // The screen-off proximity lock is skipped while a headset is plugged in.
    if (!proximityWakeLock.isHeld() && !isHeadsetPresent) {
      proximityWakeLock.acquire();
    }
  }

  private void removeProximitySensor() {
    if (proximityWakeLock.isHeld()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and later the release waits until nothing is near the sensor before the screen
        // comes back on.
        proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY
            );
      } else {
        proximityWakeLock.release();
      }
    }
  }

  private class HeadsetAvailabilityReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
          if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
              // A state of 1 means plugged in; a missing extra defaults to 0 and counts as
              // unplugged.
              isHeadsetPresent = intent.getIntExtra("state", 0) == 1;
              if (isHeadsetPresent) {
                  removeProximitySensor();
              } else if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                  addProximitySensor();
              }
          }
      }

  }

  private class AudioInterruptionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        // When output is about to become noisy, playback is not stopped; the volume drops to step
        // 1 instead.
        audioManager.setStreamVolume(AUDIO_TYPE, 1, 0);
      }
    }

  }

}
