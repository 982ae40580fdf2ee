/*
 * Stand-in for a piece of React Native's JNI half: the native that makes a WritableNativeArray's
 * C++ half. A promise's rejection builds one for its (here empty) native stack.
 */
package reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {

  @Implementation
  protected static HybridData initHybrid() {
    return null;
  }
}
