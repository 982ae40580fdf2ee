/*
 * Abstract base that declares the four timer methods JS may call and two emitters that push firing
 * events back to JS. Subclasses implement the scheduling and call emitOnTimeout or emitOnInterval
 * when a timer fires.
 */
package io.talverex.bgtimer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBgTimerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BgTimer";

  public NativeBgTimerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * JS receives the ID of the timer that fired.
   */
  protected final void emitOnInterval(double timerID) {
    // Sends through the emitter callback held by the base class, with the event name first and the
    // ID as the payload.
    mEventEmitterCallback.invoke("onInterval", timerID);
  }

  protected final void emitOnTimeout(double timerID) {
    mEventEmitterCallback.invoke("onTimeout", timerID);
  }

  @ReactMethod
  public abstract void clearInterval(double timerID);

  @ReactMethod
  public abstract void clearTimeout(double timerID);

  @ReactMethod
  public abstract void setInterval(double timerID, double timeout);

  @ReactMethod
  public abstract void setTimeout(double timerID, double timeout);
}
