/*
 * Stand-in for the native library "ntr-player", a streaming and WebRTC engine that can't be had
 * here: the twelve natives of RNStreamPlayerModule. It plays nothing; it keeps what the module
 * hands it and answers the promises from that.
 */
package ntrplayer;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.reactlibrary.streamplayer.RNStreamPlayerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(RNStreamPlayerModule.class)
public class ShadowNtrPlayer {
  public Map<String, Object> audioParameters;
  public String url;
  public boolean playing;
  public int timeout;
  public boolean loudspeaker;
  public Map<String, Object> localDescription;
  public Map<String, Object> remoteDescription;
  public final List<Map<String, Object>> candidates = new ArrayList<>();
  public boolean terminated;

  @Implementation
  protected void initNative(WritableNativeMap map) {
    audioParameters = map.toHashMap();
  }

  @Implementation
  protected void playNative(String url) {
    this.url = url;
    playing = true;
  }

  @Implementation
  protected void stopNative() {
    playing = false;
  }

  @Implementation
  protected void setTimeoutNative(int timeout) {
    this.timeout = timeout;
  }

  @Implementation
  protected void setLoudspeakerEnabledNative(boolean enable) {
    loudspeaker = enable;
  }

  @Implementation
  protected void terminateNative() {
    playing = false;
    terminated = true;
  }

  @Implementation
  protected void addIceCandidateNative(WritableNativeMap map) {
    candidates.add(map.toHashMap());
  }

  @Implementation
  protected void setLocalDescriptionNative(ReadableMap map) {
    localDescription = map.toHashMap();
  }

  @Implementation
  protected void setRemoteDescriptionNative(ReadableMap map) {
    remoteDescription = map.toHashMap();
  }

  /** An offer for one audio stream at the output's sample rate, with the candidates held. */
  @Implementation
  protected void createOfferNative(Promise promise) {
    int sampleRate = ((Double) audioParameters.get("audioSampleRate")).intValue();
    promise.resolve(description("offer", "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/" + sampleRate + "/2"));
  }

  /** Answers the remote description's media, which it needs. */
  @Implementation
  protected void createAnswerNative(Promise promise) {
    if (remoteDescription == null) {
      promise.reject("no_remote_description", "createAnswer needs a remote description");
    } else {
      String sdp = (String) remoteDescription.get("sdp");
      promise.resolve(description("answer", sdp.substring(Math.max(0, sdp.indexOf("m="))).trim()));
    }
  }

  @Implementation
  protected void getStatsNative(Promise promise) {
    WritableNativeMap stats = new WritableNativeMap();
    stats.putString("url", url);
    stats.putBoolean("playing", playing);
    stats.putInt("timeout", timeout);
    stats.putBoolean("loudspeaker", loudspeaker);
    stats.putInt("candidates", candidates.size());
    stats.putBoolean("localDescription", localDescription != null);
    stats.putBoolean("remoteDescription", remoteDescription != null);
    promise.resolve(stats);
  }

  private WritableNativeMap description(String type, String media) {
    StringBuilder sdp = new StringBuilder("v=0\r\ns=ntr-player\r\n").append(media).append("\r\n");
    for (Map<String, Object> candidate : candidates) {
      sdp.append("a=").append(candidate.get("candidate")).append("\r\n");
    }
    WritableNativeMap description = new WritableNativeMap();
    description.putString("type", type);
    description.putString("sdp", sdp.toString());
    return description;
  }
}
