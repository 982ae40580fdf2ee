/*
 * Runs the app's native modules outside a device and holds the helpers the module tests share.
 * host makes a fresh context, and load gets a module from its package, gives a TurboModule its
 * event emitter and initializes it. Events emitted meanwhile gather in
 * ShadowCxxCallbackImpl.received until advance runs the main looper and drains them. deliver and
 * mediaService play Android's part in starting and binding MediaService, and other helpers read
 * private fields through reflection. Each of the four tests walks one module through its calls and
 * prints the results instead of asserting.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.jni.HybridData;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.soloader.SoLoader;
import com.reactlibrary.settingsnavigation.RNSettingsNavigationModule;
import com.reactlibrary.settingsnavigation.RNSettingsNavigationPackage;
import com.reactlibrary.streamplayer.RNStreamPlayerModule;
import com.reactlibrary.streamplayer.RNStreamPlayerPackage;

import io.talverex.bgtimer.BgTimerPackage;
import io.talverex.bgtimer.NativeBgTimerSpec;
import io.talverex.mediacontrol.MediaControlModule;
import io.talverex.mediacontrol.MediaControlPackage;
import io.talverex.mediacontrol.MediaService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ntrplayer.ShadowNtrPlayer;
import reactnative.ShadowCxxCallbackImpl;

/**
 * The start: does the React Native host's part for each module under Robolectric, calls the
 * modules as JS would and prints what reaches JS. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Example {

  /**
   * A React context over the application, as the host makes one. Each test stands for a new app
   * process, so the process-wide LocalBroadcastManager and display metrics start anew too.
   */
  public static ReactApplicationContext host() {
    // Nulling the singleton makes the next LocalBroadcastManager.getInstance build a new one, so
    // receivers a previous test registered can't hear this test's broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Puts SoLoader in test mode, where it doesn't load native libraries, since none exist on the
    // JVM.
    SoLoader.setInTestMode();
    // Takes the metrics from the application's current configuration, so a test's @Config
    // qualifiers such as xhdpi apply.
    DisplayMetricsHolder.initDisplayMetrics(RuntimeEnvironment.getApplication());
    return new BridgeReactContext(RuntimeEnvironment.getApplication());
  }

  /**
   * Gets a module from its package as the host does, hands a TurboModule its event emitter
   * callback, and initializes it.
   */
  @SuppressWarnings("unchecked")
  public static <T extends NativeModule> T load(ReactPackage reactPackage, String name, ReactApplicationContext context) {
    // A BaseReactPackage is asked by name and, like MediaControlPackage, returns null for names it
    // lacks. Any other ReactPackage hands over its first module, and name goes unused.
    NativeModule module = reactPackage instanceof BaseReactPackage
        ? reactPackage.getModule(name, context)
        : reactPackage.createNativeModules(context).get(0);
    if (module instanceof TurboModule) {
      // A CxxCallbackImpl with no native peer; ShadowCxxCallbackImpl records each invoke into
      // received, which advance reads.
      CxxCallbackImpl callback = ReflectionHelpers.callConstructor(CxxCallbackImpl.class, ClassParameter.from(HybridData.class, null));
      // The emit helpers of a spec class, such as emitOnPlayCommand, invoke this callback, so it
      // must be set before any call that emits.
      ReflectionHelpers.callInstanceMethod(BaseJavaModule.class, module, "setEventEmitterCallback",
          ClassParameter.from(CxxCallbackImpl.class, callback));
    }
    // Callers get a module already initialized: for one, the stream player's volume, locks and
    // audio parameters are set by the time load returns.
    module.initialize();
    return (T) module;
  }

  /** Runs the main looper for ms and returns the events that reached JS meanwhile. */
  public static String advance(long ms) {
    // Advances the paused main looper's clock by ms and runs everything due, delayed posts
    // included; with 0, only work already due runs. A timeout set for 1000 ms, for example, is
    // silent after idleFor(999) and fires on the next 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    String events = ShadowCxxCallbackImpl.received.toString();
    // received is static and shared by every module and test, so clearing it makes each call
    // report only the events since the previous one. Numbers show as doubles, as in [[onTimeout,
    // 7.0]].
    ShadowCxxCallbackImpl.received.clear();
    return events;
  }

  @Test
  public void bgTimer() {
    NativeBgTimerSpec timer = load(new BgTimerPackage(), "BgTimer", host());
    timer.setTimeout(1, 500);
    timer.setTimeout(2, 1500);
    timer.setInterval(3, 400);
    // Interval 3 ticks at 400 and 800 ms and timeout 1 fires at 500, so three events print in time
    // order; timeout 2, due at 1500, is still pending.
    System.out.println("BgTimer, first 1000 ms: " + advance(1000));
    timer.clearInterval(3);
    timer.clearTimeout(2);
    // Both remaining timers are cleared before they fire, so nothing more arrives.
    System.out.println("BgTimer, after clearInterval(3) and clearTimeout(2): " + advance(2000));
    timer.setTimeout(4, 100);
    timer.invalidate();
    timer.setTimeout(5, 100);
    // Timeout 4, pending at invalidate, and timeout 5, set after it, both stay silent, as
    // BgTimerTest checks.
    System.out.println("BgTimer, after invalidate: " + advance(1000));
  }

  /** Runs each start of the service that the app asked for through it, as Android would. */
  public static void deliver(Service service) {
    Intent intent;
    // Robolectric records each startService but runs no onStartCommand. This loop pops the
    // recorded intents in order and hands each one over, with flags 0 and start id 1 every time.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      service.onStartCommand(intent, 0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The MediaService that Android creates for the app, bound to whoever binds it. */
  public static MediaService mediaService() {
    MediaService service = Robolectric.buildService(MediaService.class).create().get();
    // Binding to MediaService now yields this instance's binder, so the module connects to the
    // same service the test reads.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(service, MediaService.class), service.onBind(null));
    return service;
  }

  /** The service's session, which no controller can reach under Robolectric. */
  public static MediaSessionCompat session(MediaService service) {
    return ReflectionHelpers.getField(service, "mediaSession");
  }

  /** The callback through which the system hands the session's transport controls on. */
  public static MediaSession.Callback sessionCallback(MediaService service) {
    // Reads two nested fields named mCallback: first on the framework session, then on the object
    // found there.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(session(service).getMediaSession(), "mCallback"), "mCallback");
  }

  /**
   * The metadata the compat session holds, read from its implementation's private mMetadata field.
   */
  public static MediaMetadataCompat metadata(MediaService service) {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(session(service), "mImpl"), "mMetadata");
  }

  /** The notification that MediaService last posted or made foreground. */
  public static Notification notification() {
    // Found by id 777, so only a notification posted under that id is seen; null when none is
    // showing.
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(777);
  }

  /** Waits for Fresco's threads to load both images. */
  public static void awaitImages(MediaService service) throws InterruptedException {
    // Polls every 50 ms at most 200 times, about 10 s, and returns without failing if the images
    // never arrive.
    for (int i = 0; i < 200 && (notification().getLargeIcon() == null
        || metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null); i++) {
      Thread.sleep(50);
    }
  }

  private static String show(MediaService service) {
    Notification notification = notification();
    MediaMetadataCompat metadata = metadata(service);
    // With no notification, reports whether the service stopped itself. Otherwise the notification
    // needs an action and a large icon, and the metadata needs album art, or the string can't be
    // built.
    return notification == null ? "no notification, stopped " + shadowOf(service).isStoppedBySelf()
        : "notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", action " + notification.actions[0].title
        + ", large icon " + notification.getLargeIcon().getBitmap().getWidth() + " px"
        + ", by startForeground " + (shadowOf(service).getLastForegroundNotification() == notification)
        + "; session state " + session(service).getController().getPlaybackState().getState()
        + ", title " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        + ", artist " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        + ", album art " + metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth() + " px";
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void mediaControl() throws Exception {
    ReactApplicationContext context = host();
    MediaControlModule media = load(new MediaControlPackage(), "MediaControl", context);
    MediaService service = mediaService();
    context.onHostResume(Robolectric.setupActivity(Activity.class));
    // Cover and art are file URIs of the module's own drawables, which Fresco loads on its
    // threads.
    String images = new File("src/main/res/drawable").toURI().toString();
    media.setNowPlaying(JavaOnlyMap.of("title", "Morning news", "subtitle", "Radio One", "language", "en",
        "coverUrl", images + "notification_icon.png", "artUrl", images + "play_icon.png"));
    // Runs the starts setNowPlaying asked for, then waits for both images before printing.
    deliver(service);
    awaitImages(service);
    System.out.println("MediaControl, setNowPlaying: " + show(service));
    media.setPlaybackState("playing");
    deliver(service);
    System.out.println("MediaControl, playing: " + show(service));
    // A play-pause key press sent as a media button broadcast; advance(0) then prints whichever
    // command events reached JS.
    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    context.sendBroadcast(button);
    System.out.println("MediaControl, play-pause media button reaches JS as: " + advance(0));
    // The action's PendingIntent is sent, and any starts it causes are run before the events are
    // read.
    notification().actions[0].actionIntent.send();
    deliver(service);
    System.out.println("MediaControl, the notification's action reaches JS as: " + advance(0));
    sessionCallback(service).onPlay();
    System.out.println("MediaControl, the session's play reaches JS as: " + advance(0));
    media.setPlaybackState("paused");
    deliver(service);
    System.out.println("MediaControl, paused: " + show(service));
    media.setPlaybackState("clear");
    deliver(service);
    System.out.println("MediaControl, clear: " + show(service));
    // Pauses, then destroys the host; getNextStoppedService then prints the intent of a service
    // stop, or null if there was none.
    context.onHostPause();
    context.onHostDestroy();
    System.out.println("MediaControl, host destroyed, service stopped: "
        + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
  }

  /** A promise as JS passes one, printing what it settles with. */
  public static Promise promise(String name, List<String> settled) {
    // Resolve prints the result map on one line, with an SDP's CRLFs turned into spaces; reject
    // prints the error map's code and message. Both expect a ReadableMap as the first argument.
    return new PromiseImpl(
        result -> settled.add(name + " resolved " + ((ReadableMap) result[0]).toHashMap().toString().replace("\r\n", " ")),
        error -> settled.add(name + " rejected " + ((ReadableMap) error[0]).getString("code")
            + ": " + ((ReadableMap) error[0]).getString("message")));
  }

  public static String locks(RNStreamPlayerModule player) {
    // Reads the module's private wakeLock and wifiLock fields and prints whether each is held;
    // RNStreamPlayerTest compares the text with HELD and RELEASED.
    return "wake lock held " + ((PowerManager.WakeLock) ReflectionHelpers.getField(player, "wakeLock")).isHeld()
        + ", Wi-Fi lock held " + ((WifiManager.WifiLock) ReflectionHelpers.getField(player, "wifiLock")).isHeld();
  }

  @Test
  public void streamPlayer() {
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    RNStreamPlayerModule player = load(new RNStreamPlayerPackage(), "RNStreamPlayer", host());
    ShadowNtrPlayer engine = Shadow.extract(player);
    System.out.println("RNStreamPlayer, initialize: native player got " + engine.audioParameters + ", loudspeaker "
        + engine.loudspeaker + "; music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "; " + locks(player));
    player.play("https://radio.example/live");
    System.out.println("RNStreamPlayer, play: native player plays " + engine.url + " " + engine.playing + "; " + locks(player));
    player.setTimeout(30);
    player.setLoudspeaker(false);
    player.addIceCandidate(Arguments.makeNativeMap(Map.of("candidate", "candidate:1 1 udp 2122260223 f3c1.local 54321 typ host",
        "sdpMid", "0", "sdpMLineIndex", 0)));
    player.setLocalDescription(Arguments.makeNativeMap(Map.of("type", "offer", "sdp", "v=0\r\nm=audio 9 RTP/AVP 0\r\n")));
    List<String> settled = new ArrayList<>();
    // Comes before any remote description; RNStreamPlayerTest shows this first createAnswer is
    // rejected.
    player.createAnswer(promise("createAnswer", settled));
    player.setRemoteDescription(Arguments.makeNativeMap(Map.of("type", "offer", "sdp", "v=0\r\nm=audio 9 RTP/AVP 8\r\n")));
    player.createOffer(promise("createOffer", settled));
    player.createAnswer(promise("createAnswer", settled));
    player.getStats(promise("getStats", settled));
    System.out.println("RNStreamPlayer, native player got timeout " + engine.timeout + ", loudspeaker " + engine.loudspeaker
        + ", candidates " + engine.candidates + ", local " + engine.localDescription.get("type")
        + ", remote " + engine.remoteDescription.get("type"));
    settled.forEach(line -> System.out.println("RNStreamPlayer, " + line));
    player.stop();
    System.out.println("RNStreamPlayer, stop: native player plays " + engine.playing + "; " + locks(player));
    player.play("");
    System.out.println("RNStreamPlayer, play(\"\"): native player plays " + engine.url + " " + engine.playing + "; " + locks(player));
    player.invalidate();
    System.out.println("RNStreamPlayer, teardown: native player plays " + engine.playing + ", terminated " + engine.terminated
        + "; " + locks(player));
  }

  /**
   * Gives the display a three-button navigation bar, as a phone has; Robolectric's display has
   * none, and its SystemUi, which sets one, isn't public in 4.18.1.
   */
  public static void navigationBar() {
    ClassLoader loader = Example.class.getClassLoader();
    // The class and its nested NavigationBarBehavior enum are reached only by name, and the method
    // calls go through reflection.
    Class<?> systemUi = ReflectionHelpers.loadClass(loader, "org.robolectric.shadows.SystemUi");
    // Sets THREE_BUTTON_NAVIGATION on the default display's SystemUi; both callers do this before
    // setting up the activity whose insets they read.
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setNavigationBarBehavior",
        ClassParameter.from(ReflectionHelpers.loadClass(loader, "org.robolectric.shadows.SystemUi$NavigationBarBehavior"),
            ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
  }

  /** The device's settings app with a screen for action. */
  public static void settingsScreen(String action) throws Exception {
    // Only an activity in com.android.settings named after the action, enough for the package
    // manager to resolve the action to it.
    ComponentName screen = new ComponentName("com.android.settings", action);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
    IntentFilter filter = new IntentFilter(action);
    // Without CATEGORY_DEFAULT the filter wouldn't match an implicit startActivity intent, which
    // carries that category when resolved.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
  }

  public static String started() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Pops the next started activity. Its flags must equal FLAG_ACTIVITY_NEW_TASK exactly, so any
    // extra flag prints the number instead.
    return intent.getAction() + (intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK ? " with FLAG_ACTIVITY_NEW_TASK" : " flags " + intent.getFlags());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void settingsNavigation() throws Exception {
    ReactApplicationContext context = host();
    RNSettingsNavigationModule settings = load(new RNSettingsNavigationPackage(), "RNSettingsNavigation", context);
    // No activity is resumed yet, so general settings opens and the inset is 0, as
    // RNSettingsNavigationTest checks.
    settings.openWifiSettings();
    System.out.println("RNSettingsNavigation, no current activity: openWifiSettings starts " + started()
        + "; getBottomInset " + settings.getBottomInset());
    navigationBar();
    Activity activity = Robolectric.setupActivity(Activity.class);
    context.onHostResume(activity);
    // The location screen now resolves and an activity is resumed, so it opens itself; Wi-Fi has
    // no screen and falls back to ACTION_SETTINGS.
    settingsScreen(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    settings.openLocationSettings();
    System.out.println("RNSettingsNavigation, an activity that resolves the location screen: openLocationSettings starts " + started());
    settings.openWifiSettings();
    System.out.println("RNSettingsNavigation, and not the Wi-Fi screen: openWifiSettings starts " + started());
    System.out.println("RNSettingsNavigation, an activity on screen over a navigation bar of "
        + activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom() + " px: getBottomInset "
        + settings.getBottomInset() + " dp");
  }
}
