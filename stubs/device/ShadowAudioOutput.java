/*
 * Stand-in for the device's audio output: the primary output's sample rate and frames per
 * buffer, which AudioManager.getProperty reads from AudioSystem and Robolectric leaves at 0.
 * The values are those of a common phone.
 */
package device;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {

  @Implementation
  protected static int getPrimaryOutputSamplingRate() {
    return 48000;
  }

  @Implementation
  protected static int getPrimaryOutputFrameCount() {
    return 192;
  }
}
