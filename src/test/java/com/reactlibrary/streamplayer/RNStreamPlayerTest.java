/*
 * Checks RNStreamPlayerModule against Robolectric's audio, power and Wi-Fi services and a
 * ShadowNtrPlayer that records what the module hands its native player. Each test loads a fresh
 * module through its package with Example.load, so initialize has already run. It then calls
 * methods as JS would and checks the shadow's fields, whether the two locks are held, the audio
 * focus requests and the registered noisy-audio receivers.
 */
package com.reactlibrary.streamplayer;

import static example.Example.advance;
import static example.Example.host;
import static example.Example.load;
import static example.Example.locks;
import static example.Example.promise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import com.facebook.react.bridge.Arguments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ntrplayer.ShadowNtrPlayer;

@RunWith(RobolectricTestRunner.class)
public class RNStreamPlayerTest {
  private static final String URL = "https://radio.example/live";
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audioManager = app.getSystemService(AudioManager.class);
  /**
   * Robolectric's shadow of the same AudioManager, used to force and inspect audio focus requests.
   */
  private final ShadowAudioManager audio = shadowOf(audioManager);
  private RNStreamPlayerModule player;
  private ShadowNtrPlayer engine;

  @Before
  public void setUp() {
    player = load(new RNStreamPlayerPackage(), "RNStreamPlayer", host());
    // The ShadowNtrPlayer attached to the module object; its fields record what the module passed
    // to the native player.
    engine = Shadow.extract(player);
  }

  /**
   * Both match the text Example.locks builds from the module's private wakeLock and wifiLock.
   */
  private static final String HELD = "wake lock held true, Wi-Fi lock held true";
  private static final String RELEASED = "wake lock held false, Wi-Fi lock held false";

  /**
   * Counts receivers registered for ACTION_AUDIO_BECOMING_NOISY: 1 while playing, 0 once stopped.
   */
  private long noisyReceivers() {
    return shadowOf(app).getRegisteredReceivers().stream()
        .filter(w -> w.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).count();
  }

  @Test
  public void packageHandsTheModule() {
    assertEquals("RNStreamPlayer", new RNStreamPlayerPackage().createNativeModules(host()).get(0).getName());
  }

  @Test
  public void initializeSetsVolumeMakesLocksAndHandsAudioParametersToNativePlayer() {
    // Integer division: a maximum of 15, for example, gives a volume of 3.
    assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    // The locks exist after initialize but are held only from play on.
    assertEquals(RELEASED, locks(player));
    assertEquals(Map.of("audioSampleRate", 48000.0, "audioLatencyTime", 4000.0), engine.audioParameters);
    assertTrue(engine.loudspeaker);
  }

  @Test
  public void playHoldsLocksOnlyWhilePlayingAndAnEmptyUrlReplaysTheLast() {
    player.play(URL);
    assertTrue(engine.playing);
    assertEquals(URL, engine.url);
    assertEquals(HELD, locks(player));
    assertEquals(1, noisyReceivers());
    assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);

    player.stop();
    assertFalse(engine.playing);
    assertEquals(RELEASED, locks(player));
    assertEquals(0, noisyReceivers());

    // Clearing the shadow's URL shows that play("") sends the last URL again, rather than relying
    // on the native player keeping it.
    engine.url = null;
    player.play("");
    assertEquals(URL, engine.url);
    assertTrue(engine.playing);
  }

  @Test
  public void refusedFocusClearsTheUrlAndStops() {
    // The next focus request is refused, so play neither starts the native player nor holds the
    // locks. The URL is not kept either: play("") afterwards still leaves engine.url null.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    player.play(URL);
    assertFalse(engine.playing);
    assertEquals(RELEASED, locks(player));
    player.play("");
    assertNull(engine.url);
  }

  @Test
  public void focusLossStops() {
    player.play(URL);
    // A transient loss leaves playback running; only AUDIOFOCUS_LOSS stops it and releases the
    // locks.
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(engine.playing);
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(engine.playing);
    assertEquals(RELEASED, locks(player));
  }

  @Test
  public void timeoutAndLoudspeakerReachNativePlayer() {
    player.setTimeout(30);
    player.setLoudspeaker(false);
    assertEquals(30, engine.timeout);
    assertFalse(engine.loudspeaker);
  }

  @Test
  public void signallingReachesNativePlayerAndPromisesSettle() {
    List<String> settled = new ArrayList<>();
    // The order matters: createAnswer comes before any remote description and is rejected, while
    // after setRemoteDescription both createOffer and createAnswer resolve.
    player.addIceCandidate(Arguments.makeNativeMap(Map.of("candidate", "candidate:1 1 udp 1 f3c1.local 5000 typ host")));
    player.setLocalDescription(Arguments.makeNativeMap(Map.of("type", "offer", "sdp", "v=0")));
    player.createAnswer(promise("answer", settled));
    player.setRemoteDescription(Arguments.makeNativeMap(Map.of("type", "offer", "sdp", "v=0\r\nm=audio 9 RTP/AVP 8")));
    player.createOffer(promise("offer", settled));
    player.createAnswer(promise("answer", settled));
    player.getStats(promise("stats", settled));
    // The promises have settled by these checks without the looper being run, and settled holds
    // them in call order.
    assertEquals("candidate:1 1 udp 1 f3c1.local 5000 typ host", engine.candidates.get(0).get("candidate"));
    assertEquals("v=0", engine.localDescription.get("sdp"));
    assertEquals("v=0\r\nm=audio 9 RTP/AVP 8", engine.remoteDescription.get("sdp"));
    assertTrue(settled.get(0).startsWith("answer rejected"));
    assertTrue(settled.get(1).startsWith("offer resolved"));
    assertTrue(settled.get(2).startsWith("answer resolved"));
    assertTrue(settled.get(3).startsWith("stats resolved"));
  }

  @Test
  public void noisyAudioLowersMusicVolumeAndTeardownStopsAndTerminates() {
    player.play(URL);
    // advance(0) runs the main looper so the noisy receiver handles the broadcast, which sets
    // music volume to 1.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    advance(0);
    assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    // invalidate is the teardown: it stops playback, terminates the native player and releases
    // both locks.
    player.invalidate();
    assertFalse(engine.playing);
    assertTrue(engine.terminated);
    assertEquals(RELEASED, locks(player));
  }
}
