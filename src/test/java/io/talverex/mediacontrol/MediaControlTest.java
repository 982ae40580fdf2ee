/*
 * Exercises MediaControlModule and its MediaService under Robolectric, from the React Native side
 * down to Android's notification, media session, audio focus, receivers, service binding and wake
 * lock. Each test drives the module as JS would (setNowPlaying, setPlaybackState) or as the system
 * would (broadcasts, focus changes, host lifecycle), then reads the outcome from Robolectric
 * shadows. It also reads JS-bound events from the string that advance(0) returns. The state a test
 * sees only changes after deliver(service), so the helpers pair each module call with it.
 */
package io.talverex.mediacontrol;

import static example.Example.advance;
import static example.Example.awaitImages;
import static example.Example.deliver;
import static example.Example.host;
import static example.Example.load;
import static example.Example.mediaService;
import static example.Example.metadata;
import static example.Example.notification;
import static example.Example.session;
import static example.Example.sessionCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the app's AudioManager: it records the last focus request and abandoned listener,
   * and lets a test choose the answer to the next request.
   */
  private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
  private ReactApplicationContext context;
  private MediaControlModule media;
  private MediaService service;
  private Activity activity;

  /**
   * Order matters: the module is loaded by its name through the package before the service is
   * fetched, and the activity is resumed last so the module has a host activity. The lifecycle
   * test relies on this being the activity that the notification opens.
   */
  @Before
  public void setUp() {
    context = host();
    media = load(new MediaControlPackage(), "MediaControl", context);
    service = mediaService();
    activity = Robolectric.setupActivity(Activity.class);
    context.onHostResume(activity);
  }

  /**
   * Every playback change in these tests goes through here, so the notification, session,
   * receivers and focus are checked only after deliver(service) has run.
   */
  private void set(String state) {
    media.setPlaybackState(state);
    deliver(service);
  }

  private String title() {
    return metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE);
  }

  /**
   * Counts registered receivers whose filter has the action. A value of 1 means registered exactly
   * once, and 0 means unregistered.
   */
  private int registered(String action) {
    return (int) shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(action)).count();
  }

  @Test
  public void packageHandsOnlyMediaControlAsTurboModule() {
    MediaControlPackage mediaPackage = new MediaControlPackage();
    assertTrue(mediaPackage.getModule("MediaControl", context) instanceof MediaControlModule);
    // Any name other than "MediaControl", such as "BgTimer", gives null.
    assertNull(mediaPackage.getModule("BgTimer", context));
    assertTrue(mediaPackage.getReactModuleInfoProvider().getReactModuleInfos().get("MediaControl").isTurboModule());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void nowPlayingReachesNotificationAndSessionAndAMapWithoutTitleChangesNothing() throws Exception {
    // A file URI to the module's own drawables, so the cover and art load from real PNG files.
    // NATIVE graphics mode lets Robolectric decode their actual pixels for the width check below.
    String images = new File("src/main/res/drawable").toURI().toString();
    media.setNowPlaying(JavaOnlyMap.of("title", "News", "subtitle", "Radio", "coverUrl", images + "play_icon.png",
        "artUrl", images + "pause_icon.png"));
    deliver(service);
    // The large icon and album art are asserted only after awaitImages(service).
    awaitImages(service);
    assertEquals("News", notification().extras.getCharSequence("android.title").toString());
    assertEquals("Radio", notification().extras.getCharSequence("android.text").toString());
    assertEquals("Radio", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    assertEquals(24, notification().getLargeIcon().getBitmap().getWidth());
    assertNotNull(metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

    // A map with no title is ignored as a whole: the title stays "News" and the artist stays
    // "Radio", not "Other".
    media.setNowPlaying(JavaOnlyMap.of("subtitle", "Other"));
    deliver(service);
    assertEquals("News", title());
    assertEquals("Radio", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
  }

  @Test
  public void playingPausedAndClearDriveNotificationSessionReceiversAndFocus() {
    // A title is set first, so that the playing state has metadata to show.
    media.setNowPlaying(JavaOnlyMap.of("title", "News"));
    set("playing");
    // The first action toggles: it reads "Pause" while playing and "Play" when paused or stopped.
    assertEquals("Pause", notification().actions[0].title);
    assertEquals(notification(), shadowOf(service).getLastForegroundNotification());
    assertTrue(session(service).isActive());
    assertEquals(PlaybackStateCompat.STATE_PLAYING, session(service).getController().getPlaybackState().getState());
    assertEquals(1, registered(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    assertEquals(1, registered(Intent.ACTION_HEADSET_PLUG));
    // Focus is requested on the voice-call stream, not on music.
    assertEquals(AudioManager.STREAM_VOICE_CALL, audio.getLastAudioFocusRequest().streamType);

    set("paused");
    assertEquals("Play", notification().actions[0].title);
    assertEquals(PlaybackStateCompat.STATE_PAUSED, session(service).getController().getPlaybackState().getState());
    // Pausing unregisters both receivers, so their counts sum to 0.
    assertEquals(0, registered(AudioManager.ACTION_AUDIO_BECOMING_NOISY) + registered(Intent.ACTION_HEADSET_PLUG));
    // The service itself is the focus listener that gets abandoned.
    assertEquals(service, audio.getLastAbandonedAudioFocusListener());

    set("stopped");
    assertEquals("Play", notification().actions[0].title);
    // "stopped" keeps the service running; only "clear" below removes the notification and calls
    // stopSelf.
    assertFalse(shadowOf(service).isStoppedBySelf());

    set("clear");
    assertNull(notification());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void refusedFocusAsksJsToPause() {
    // With focus refused, playing sends an onPauseCommand to JS instead of starting.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    set("playing");
    assertEquals("[[onPauseCommand]]", advance(0));
  }

  @Test
  public void remoteCommandsReachJs() throws Exception {
    set("playing");
    // The state stays "playing" throughout, since JS never answers. So PLAY_PAUSE maps to pause,
    // while PLAY and PAUSE map directly, giving pause, play, pause.
    for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
      app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }
    assertEquals("[[onPauseCommand], [onPlayCommand], [onPauseCommand]]", advance(0));
    // While playing, action 0 is "Pause", so the notification, onPlay and onPause again give
    // pause, play, pause.
    notification().actions[0].actionIntent.send();
    deliver(service);
    sessionCallback(service).onPlay();
    sessionCallback(service).onPause();
    assertEquals("[[onPauseCommand], [onPlayCommand], [onPauseCommand]]", advance(0));
    // Three focus changes give only two events, play then pause.
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertEquals("[[onPlayCommand], [onPauseCommand]]", advance(0));
  }

  @Test
  public void hostLifecycleBindsUnbindsOnlyTheBindingActivityAndStopsTheService() {
    advance(0);
    set("paused");
    // The notification's content intent opens the activity resumed in setUp.
    assertEquals(activity.getClass().getName(),
        shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    // Pausing after resuming a different activity unbinds nothing. Only the activity that bound
    // the service triggers an unbind.
    context.onHostResume(Robolectric.setupActivity(OtherActivity.class));
    context.onHostPause();
    assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    context.onHostResume(activity);
    context.onHostPause();
    // The module itself is the ServiceConnection that gets unbound.
    assertEquals(media, shadowOf(app).getUnboundServiceConnections().get(0));
    // Host destroy and invalidate each stop the service, so two stop records are expected.
    context.onHostDestroy();
    media.invalidate();
    assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /**
   * A separate class, so that its resume counts as a different host activity.
   */
  public static class OtherActivity extends Activity {
  }

  @Test
  public void proximityWakeLockFollowsMonitorAndHeadsetAndNoisyAudioLowersVoiceVolume() {
    // The accelerometer is the only sensor added. The proximity wake-lock level is marked
    // supported, so the module can create such a lock.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    sensors.addSensor(accelerometer);
    shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    set("playing");
    PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
    // Gravity on y with the phone upright (0, 9.8, 1) holds the proximity lock. Gravity on x (9.8,
    // 0, 1) releases it.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 1}).build());
    assertTrue(proximity.isHeld());
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 1}).build());
    assertFalse(proximity.isHeld());
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 1}).build());
    // A plugged headset (state 1) releases the lock even when upright. Unplugging (state 0) holds
    // it again.
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    advance(0);
    assertFalse(proximity.isHeld());
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    advance(0);
    assertTrue(proximity.isHeld());

    // Voice-call volume starts at 5, and the noisy broadcast drops it to 1.
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    advance(0);
    assertEquals(1, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
  }
}
