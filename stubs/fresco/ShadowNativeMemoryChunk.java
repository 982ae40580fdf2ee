/*
 * Stand-in for Fresco's native library "imagepipeline", which can't load on the JVM: the six
 * natives of NativeMemoryChunk, written in Java. Each allocation is a byte array at an address of
 * its own, and an address inside it reaches the byte at that offset, as a pointer would.
 */
package fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
  private static final TreeMap<Long, byte[]> memory = new TreeMap<>();
  private static long nextAddress = 4096;

  /** Replaces the static initializer, which loads the native library. */
  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static synchronized long nativeAllocate(int size) {
    long address = nextAddress;
    nextAddress += size + 4096;
    memory.put(address, new byte[size]);
    return address;
  }

  @Implementation
  protected static synchronized void nativeFree(long address) {
    memory.remove(address);
  }

  @Implementation
  protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
    Map.Entry<Long, byte[]> chunk = chunkAt(address);
    System.arraycopy(chunk.getValue(), (int) (address - chunk.getKey()), array, offset, count);
  }

  @Implementation
  protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
    Map.Entry<Long, byte[]> chunk = chunkAt(address);
    System.arraycopy(array, offset, chunk.getValue(), (int) (address - chunk.getKey()), count);
  }

  @Implementation
  protected static void nativeMemcpy(long destination, long source, int count) {
    byte[] bytes = new byte[count];
    nativeCopyToByteArray(source, bytes, 0, count);
    nativeCopyFromByteArray(destination, bytes, 0, count);
  }

  @Implementation
  protected static byte nativeReadByte(long address) {
    Map.Entry<Long, byte[]> chunk = chunkAt(address);
    return chunk.getValue()[(int) (address - chunk.getKey())];
  }

  private static synchronized Map.Entry<Long, byte[]> chunkAt(long address) {
    return memory.floorEntry(address);
  }
}
