/*
 * Stand-in for a piece of React Native's JNI half: a ReadableNativeMap's values live in C++ and
 * reach Java through three natives. This shadow keeps the values in Java instead and hands them
 * out through those natives, so the map's own Java code reads them as usual.
 */
package reactnative;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  @Implementation
  protected String[] importKeys() {
    return values.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return values.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    return values.values().stream().map(value -> value == null ? ReadableType.Null
        : value instanceof Boolean ? ReadableType.Boolean
        : value instanceof Double ? ReadableType.Number
        : value instanceof String ? ReadableType.String
        : value instanceof ReadableNativeArray ? ReadableType.Array
        : ReadableType.Map).toArray();
  }
}
