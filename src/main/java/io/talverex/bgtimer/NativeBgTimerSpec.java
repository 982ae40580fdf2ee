package io.talverex.bgtimer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base class that declares the JS-callable timer methods and the two event emitters.
 */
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
   * Despite the parameter name, BgTimerModule passes the timer ID, so JS receives the ID of the
   * timer that fired.
   */
  protected final void emitOnInterval(double duration) {
    // The event name must match the name the JS side listens for.
    mEventEmitterCallback.invoke("onInterval", duration);
  }

  protected final void emitOnTimeout(double duration) {
    mEventEmitterCallback.invoke("onTimeout", duration);
  }

  @ReactMethod
  public abstract void clearInterval(double duration);

  @ReactMethod
  public abstract void clearTimeout(double duration);

  @ReactMethod
  public abstract void setInterval(double duration, double timeout);

  @ReactMethod
  public abstract void setTimeout(double duration, double timeout);
}
