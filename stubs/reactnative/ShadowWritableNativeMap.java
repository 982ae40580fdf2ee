/*
 * Stand-in for a piece of React Native's JNI half: the natives that write a WritableNativeMap's
 * values into C++. This shadow keeps them in Java, as JS would see them (numbers as doubles),
 * where ShadowReadableNativeMap reads them back.
 */
package reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

  @Implementation
  protected static HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Implementation
  protected void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Implementation
  protected void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Implementation
  protected void putLong(String key, long value) {
    values.put(key, (double) value);
  }

  @Implementation
  protected void putNull(String key) {
    values.put(key, null);
  }

  @Implementation
  protected void putString(String key, String value) {
    values.put(key, value);
  }

  @Implementation
  protected void putNativeArray(String key, ReadableNativeArray value) {
    values.put(key, value);
  }

  @Implementation
  protected void mergeNativeMap(ReadableNativeMap source) {
    values.putAll(((ShadowReadableNativeMap) Shadow.extract(source)).values);
  }
}
