/*
 * Exposes to JavaScript two calls that open the system location or Wi-Fi settings screen, and a
 * synchronous query of the bottom window inset in density-independent pixels. Both open calls go
 * through openSettings, which switches to the general settings screen when no activity resolves
 * the requested action and swallows any launch failure.
 */
package com.reactlibrary.settingsnavigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.PixelUtil;

public class RNSettingsNavigationModule extends ReactContextBaseJavaModule {

  RNSettingsNavigationModule(ReactApplicationContext context) {
    super(context);
  }

  /**
   * Launches from the application context rather than the activity, so the new-task flag is
   * required; without a current activity the intent is treated as unresolvable.
   */
  private void openSettings(final String name) {
    Intent intent = new Intent(name);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Activity activity = getCurrentActivity();
    boolean canResolveIntent = activity != null && intent.resolveActivity(activity.getPackageManager()) != null;
    try {
      // Fall back to the general settings screen when the specific one is unavailable
      if (!canResolveIntent) {
        // The replacement intent needs the new-task flag again because the flags were set on the
        // discarded one.
        intent = new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      getReactApplicationContext().startActivity(intent);
    } catch (Exception ignore) {
    }
  }

  @Override
  public String getName() {
    return "RNSettingsNavigation";
  }

  @ReactMethod
  public void openLocationSettings() {
    openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  }

  @ReactMethod
  public void openWifiSettings() {
    openSettings(Settings.ACTION_WIFI_SETTINGS);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public Integer getBottomInset() {
    Activity activity = getCurrentActivity();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
      // Stable insets need API 23; the pixel value becomes dp, so 126 px at density 3 gives 42.
      return (int) PixelUtil.toDIPFromPixel(activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom());
    } else {
      return 0;
    }
  }

}
