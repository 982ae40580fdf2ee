package io.talverex.mediacontrol;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public final class MediaControlPackage extends BaseReactPackage {

  /**
   * Registers the single module under NAME. The last flag marks it as a TurboModule, matching
   * NativeMediaControlSpec.
   */
  private static final Map<String, ReactModuleInfo> buildModuleInfos() {
    Map<String, ReactModuleInfo> infoMap = new HashMap<>();

    infoMap.put(MediaControlModule.NAME, new ReactModuleInfo(
      MediaControlModule.NAME,
      MediaControlModule.NAME,
      false,
      false,
      false,
      true
    ));

    return infoMap;
  }

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (MediaControlModule.NAME.equals(name)) {
      return new MediaControlModule(reactContext);
    }
    // Any other name returns null, so this package supplies only MediaControl.
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      return buildModuleInfos();
    };
  }
}
