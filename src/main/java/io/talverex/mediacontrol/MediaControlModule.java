/*
 * Connects JS to MediaService. setNowPlaying and setPlaybackState start the service with an action
 * intent, while the play and pause commands that the service broadcasts locally come back to JS as
 * events. The current activity binds to the service on resume and unbinds on pause, and the
 * service is handed that activity so its notification can reopen it. reactContext is set only in
 * initialize, so every other method relies on initialize having run first.
 */
package io.talverex.mediacontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * React Native bridge for Android MediaSession
 */
public class MediaControlModule extends NativeMediaControlSpec implements LifecycleEventListener, ServiceConnection {
    public static String NAME = "MediaControl";
    static final String STATE_PLAYING = "Playing";
    static final String STATE_PAUSED = "Paused";

    private ReactApplicationContext reactContext;
    /**
     * Holds the local class name of the activity that owns the binding, or null when none does; it
     * gates both binding on resume and unbinding on pause.
     */
    private String boundActivityName;

    MediaControlModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The action string becomes the intent action that MediaService.onStartCommand switches on,
     * and actions it does not list are ignored there.
     */
    private void setServiceAction(String action, ReadableMap data) {
        try {
            Intent intent = new Intent(reactContext, MediaService.class);
            intent.setAction(action);
            Bundle bundle = Arguments.toBundle(data);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            reactContext.startService(intent);
            Log.w("MediaControl", "?Setting service action " + action);
        } catch (IllegalStateException e) {
            // startService throws IllegalStateException when the platform refuses to start a
            // service, such as from the background, so the request is logged and dropped.
            Log.e("MediaControl", "Failed to set action " + action, e);
        }
    }

    @Override
    public String getName() {
        return MediaControlModule.NAME;
    }

    @Override
    public void initialize() {
        reactContext = getReactApplicationContext();
        reactContext.addLifecycleEventListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("play-command");
        filter.addAction("pause-command");
        // MediaService sends these two actions with sendBroadcast on the LocalBroadcastManager
        // obtained the same way. Here they are relayed to JS as events.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("play-command".equals(action)) {
                    MediaControlModule.this.emitOnPlayCommand();
                } else if ("pause-command".equals(action)) {
                    MediaControlModule.this.emitOnPauseCommand();
                }
            }
        }, filter);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        reactContext.stopService(new Intent(reactContext, MediaService.class));
    }

    @Override
    public void onHostDestroy() {
        // stopService only asks the service to stop; it is not destroyed while an activity is
        // still bound to it.
        reactContext.stopService(new Intent(reactContext, MediaService.class));
    }

    @Override
    public void onHostPause() {
        try {
            Activity activity = reactContext.getCurrentActivity();
            // Unbinds only from the activity that made the binding; unbindService throws
            // IllegalArgumentException for a connection that is not registered, and that case is
            // caught below.
            if (activity != null && activity.getLocalClassName().equals(boundActivityName)) {
                activity.unbindService(this);
                boundActivityName = null;
            }
        } catch (IllegalArgumentException e) {
            Log.e("MediaControl", "Failed to unbind from service", e);
        }
    }

    @Override
    public void onHostResume() {
        Activity activity = reactContext.getCurrentActivity();
        if (activity != null && boundActivityName == null) {
            // Hardware volume keys then adjust the voice-call stream, the same stream MediaService
            // requests audio focus for.
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Intent serviceIntent = new Intent(reactContext, MediaService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, and boundActivityName
            // stays null until onServiceConnected runs.
            activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Activity activity = reactContext.getCurrentActivity();
        if (activity != null) {
            // The cast works because MediaService.onBind returns its LocalBinder within this same
            // process.
            MediaService mediaService = ((MediaService.LocalBinder) service).getService();
            mediaService.setActivity(reactContext.getCurrentActivity());
            boundActivityName = activity.getLocalClassName();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        boundActivityName = null;
    }

    @Override
    @ReactMethod
    public void setNowPlaying(ReadableMap data) {
        setServiceAction("setNowPlaying", data);
    }

    @ReactMethod
    public void setLanguageOptions(ReadableMap options) {
        // noop on Android
    }

    @Override
    @ReactMethod
    public void setPlaybackState(String playbackState) {
        // The state string itself is the action, such as playing or paused, and no extras are
        // sent.
        setServiceAction(playbackState, null);
    }
}
