/*
 * Checks RNSettingsNavigationModule under Robolectric. A settings screen opens itself when an
 * activity is resumed and the screen resolves; in the other tested cases general settings opens.
 * The bottom inset is reported in dp.
 */
package com.reactlibrary.settingsnavigation;

import static example.Example.host;
import static example.Example.load;
import static example.Example.navigationBar;
import static example.Example.settingsScreen;
import static example.Example.started;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RNSettingsNavigationTest {
  private ReactApplicationContext context;
  private RNSettingsNavigationModule settings;

  @Before
  public void setUp() {
    context = host();
    // Loaded through the package as the host does, so initialize has run and the test calls the
    // module's methods directly.
    settings = load(new RNSettingsNavigationPackage(), "RNSettingsNavigation", context);
  }

  @Test
  public void packageHandsTheModule() {
    assertEquals("RNSettingsNavigation", new RNSettingsNavigationPackage().createNativeModules(context).get(0).getName());
  }

  @Test
  public void aResolvableScreenIsStartedItselfAndOthersFallBackToGeneralSettings() throws Exception {
    context.onHostResume(Robolectric.setupActivity(Activity.class));
    // Only the Wi-Fi screen gets a resolvable activity, so openLocationSettings below falls back
    // to ACTION_SETTINGS.
    settingsScreen(Settings.ACTION_WIFI_SETTINGS);
    settings.openWifiSettings();
    assertEquals(Settings.ACTION_WIFI_SETTINGS + " with FLAG_ACTIVITY_NEW_TASK", started());
    settings.openLocationSettings();
    assertEquals(Settings.ACTION_SETTINGS + " with FLAG_ACTIVITY_NEW_TASK", started());
  }

  @Test
  public void withNoCurrentActivityTheGeneralScreenOpens() throws Exception {
    // The location screen resolves here, yet with no resumed activity the general screen still
    // opens.
    settingsScreen(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    settings.openLocationSettings();
    assertEquals(Settings.ACTION_SETTINGS + " with FLAG_ACTIVITY_NEW_TASK", started());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void bottomInsetIsInDpAndZeroWithNoActivity() {
    assertEquals(0, (int) settings.getBottomInset());
    navigationBar();
    Activity activity = Robolectric.setupActivity(Activity.class);
    context.onHostResume(activity);
    int pixels = activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom();
    // xhdpi means a density of 2, so the stable bottom inset in pixels halves to dp: the 96 px
    // three-button bar gives 48 dp.
    assertEquals(pixels / 2, (int) settings.getBottomInset());
    assertEquals(48, pixels / 2);
  }
}
