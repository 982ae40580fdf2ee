/*
 * Declares the MediaControl module's JS-facing contract: subclasses implement setNowPlaying and
 * setPlaybackState, and call the two emit helpers to send play and pause commands to JS.
 */
package io.talverex.mediacontrol;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base class that declares the JS-callable media methods and the two command events.
 */
public abstract class NativeMediaControlSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MediaControl";

  public NativeMediaControlSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Sends only the event name, with no payload, through the emitter callback the host sets before
   * use; Example.load sets it by reflection.
   */
  protected final void emitOnPlayCommand() {
    mEventEmitterCallback.invoke("onPlayCommand");
  }

  protected final void emitOnPauseCommand() {
    mEventEmitterCallback.invoke("onPauseCommand");
  }

  @ReactMethod
  public abstract void setNowPlaying(ReadableMap data);

  @ReactMethod
  public abstract void setPlaybackState(String playbackState);
}
