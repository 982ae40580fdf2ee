/*
 * Stand-in for a piece of React Native's JNI half: CxxCallbackImpl hands a module's events to C++
 * and on to JS, which can't load on the JVM. This Robolectric shadow takes the native call's place
 * and keeps each event (its name, then its arguments) in the order that JS would receive them.
 */
package reactnative;

import com.facebook.react.bridge.CxxCallbackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(CxxCallbackImpl.class)
public class ShadowCxxCallbackImpl {
  public static final List<List<Object>> received = new ArrayList<>();

  @Implementation
  protected void invoke(Object... args) {
    received.add(Arrays.asList(args));
  }

  @Resetter
  public static void reset() {
    received.clear();
  }
}
