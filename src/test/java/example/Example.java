package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.jni.HybridData;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import io.talverex.bgtimer.BgTimerPackage;
import io.talverex.bgtimer.NativeBgTimerSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;

import reactnative.ShadowCxxCallbackImpl;

/**
 * The start: does the React Native host's part for each module under Robolectric, calls the
 * modules as JS would and prints what reaches JS. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  /** A React context over the application, as the host makes one. */
  public static ReactApplicationContext host() {
    return new BridgeReactContext(RuntimeEnvironment.getApplication());
  }

  /**
   * Gets a module from its package as the host does, hands a TurboModule its event emitter
   * callback, and initializes it.
   */
  @SuppressWarnings("unchecked")
  public static <T extends NativeModule> T load(ReactPackage reactPackage, String name, ReactApplicationContext context) throws Exception {
    NativeModule module = reactPackage instanceof BaseReactPackage
        ? reactPackage.getModule(name, context)
        : reactPackage.createNativeModules(context).get(0);
    if (module instanceof TurboModule) {
      Constructor<CxxCallbackImpl> callback = CxxCallbackImpl.class.getDeclaredConstructor(HybridData.class);
      callback.setAccessible(true);
      Method setter = BaseJavaModule.class.getDeclaredMethod("setEventEmitterCallback", CxxCallbackImpl.class);
      setter.setAccessible(true);
      setter.invoke(module, callback.newInstance((HybridData) null));
    }
    module.initialize();
    return (T) module;
  }

  /** Runs the main looper for ms and returns the events that reached JS meanwhile. */
  public static String advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    String events = ShadowCxxCallbackImpl.received.toString();
    ShadowCxxCallbackImpl.received.clear();
    return events;
  }

  @Test
  public void bgTimer() throws Exception {
    NativeBgTimerSpec timer = load(new BgTimerPackage(), "BgTimer", host());
    timer.setTimeout(1, 500);
    timer.setTimeout(2, 1500);
    timer.setInterval(3, 400);
    System.out.println("BgTimer, first 1000 ms: " + advance(1000));
    timer.clearInterval(3);
    timer.clearTimeout(2);
    System.out.println("BgTimer, after clearInterval(3) and clearTimeout(2): " + advance(2000));
    timer.setTimeout(4, 100);
    timer.invalidate();
    timer.setTimeout(5, 100);
    System.out.println("BgTimer, after invalidate: " + advance(1000));
  }
}
