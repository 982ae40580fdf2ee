/*
 * Keeps a foreground media-playback service, a MediaSession and a one-button notification in step
 * with the state JS sends in, and turns every play or pause request from the user into a local
 * broadcast instead of acting on it. Actions arrive through onStartCommand: playing and paused set
 * the shared flag, activate or tear down the session and redraw the notification, while
 * setNowPlaying stores title, subtitle and art. Session callbacks, media buttons, notification
 * buttons and audio focus changes all broadcast play-command or pause-command, which
 * MediaControlModule relays to JS. The flag changes only when JS answers with a new state. While
 * playing, the service holds headset, noisy-audio and proximity handling plus audio focus, and it
 * releases them on pause or termination.
 */
package io.talverex.mediacontrol;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * MediaSession and Android Notification management.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackMonitor.PlaybackStateListener {
    private static final String NotificationChannelId = "talverex:NtrMediaService";
    /**
     * One ID is shared by startForeground, notify and cancel, so all three address the same
     * notification.
     */
    private static final int NotificationId = 777;

    /**
     * Static so MediaButtonReceiver can read it through isPlaying; only onStartCommand changes it.
     */
    private static boolean playing = false;

    private String title;
    private String subtitle;
    private String language;
    /**
     * artworkBitmap feeds the session's album art and coverBitmap feeds the notification's large
     * icon; each is null while its image is loading or missing.
     */
    private Bitmap artworkBitmap;
    private Bitmap coverBitmap;
    private boolean headsetPlugged;
    private String lastArtUrl;
    private String lastCoverUrl;
    private int artworkWidth;
    private int artworkHeight;
    private int coverSize;
    /**
     * Last state reported by PlaybackMonitor. HeadsetPlugReceiver compares it with portrait, the
     * same value that acquires the wake lock in onPlaybackStateChanged.
     */
    private int playbackMonitorState;

    private AudioManager audioManager;
    private LocalBroadcastManager localBroadcastManager;
    private MediaButtonReceiver mediaButtonReceiver;
    private MediaSessionCompat mediaSession;
    private PowerManager.WakeLock wakeLock;
    private NoisyAudioReceiver noisyReceiver;
    private HeadsetPlugReceiver headsetReceiver;
    private PlaybackMonitor playbackMonitor;
    private Class activityClass;
    /**
     * The held references keep the decoded bitmaps alive, and each one is closed when a newer load
     * replaces it.
     */
    private CloseableReference artwork;
    private CloseableReference coverArtwork;

    /**
     * The whole update is ignored, art included, unless a non-empty title is given. Images are
     * fetched asynchronously. The notification is redrawn once at the end without any image that
     * is being reloaded, then again as each image arrives.
     */
    private void updateMetadata(Bundle data) {
        if (data == null) {
            return;
        }
        String data_title = data.getString("title");
        if (TextUtils.isEmpty(data_title)) {
            return;
        }
        title = data_title;
        subtitle = data.getString("subtitle");
        language = data.getString("language");
        final String coverUrl = data.getString("coverUrl");
        // This reads as (URL given and different) or (no bitmap). Example: the same coverUrl as
        // the last successful load with a bitmap present skips the fetch, while a null bitmap
        // triggers an attempt even for the same URL, so a failed load is retried on the next
        // update.
        if (coverUrl != null && !coverUrl.equals(lastCoverUrl) || coverBitmap == null) {
            coverBitmap = null;
            loadArtwork(coverUrl, coverSize, coverSize, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(CloseableReference artworkRef) {
                    CloseableReference.closeSafely(MediaService.this.coverArtwork);
                    MediaService.this.coverArtwork = artworkRef;
                    Bitmap bitmap = MediaService.this.extractBitmap(MediaService.this.coverArtwork);
                    if (bitmap != null) {
                        // The URL is recorded only after a bitmap is extracted. On failure the
                        // callback receives null, so the old reference is closed and nothing is
                        // redrawn.
                        MediaService.this.lastCoverUrl = coverUrl;
                        MediaService.this.coverBitmap = bitmap;
                        updateNotification();
                    }
                }
            });
        }
        final String artUrl = data.getString("artUrl");
        // This check tests the held reference rather than the bitmap; a failed load leaves the
        // reference null, so the next call tries again.
        if (artUrl != null && !artUrl.equals(lastArtUrl) || artwork == null) {
            artworkBitmap = null;
            loadArtwork(artUrl, artworkWidth, artworkHeight, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(CloseableReference artworkRef) {
                    CloseableReference.closeSafely(MediaService.this.artwork);
                    MediaService.this.artwork = artworkRef;
                    Bitmap bitmap = MediaService.this.extractBitmap(MediaService.this.artwork);
                    if (bitmap != null) {
                        MediaService.this.lastArtUrl = artUrl;
                        MediaService.this.artworkBitmap = bitmap;
                        updateNotification();
                    }
                }
            });
        }
        updateNotification();
    }

    private void updatePlaybackState() {
        // Each state offers only the opposite action, so a playing session advertises pause and a
        // paused one advertises play.
        final int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        final long actions = playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
        final float speed = playing ? 1f : 0f;
        // The session becomes active on the first playing update and is not deactivated here; it
        // is released in onDestroy.
        if (!mediaSession.isActive() && playing) {
            mediaSession.setActive(true);
        }
        // A position of -1 marks the position as unknown, and a speed of 1 or 0 tells controllers
        // whether time is advancing.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, -1L, speed)
                .setActions(actions)
                .build());
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artworkBitmap)
                .build());
    }

    /**
     * Refreshes the session state first, then builds a notification whose single action is the
     * opposite of the current state and sends that action back to this service through
     * createActionIntent.
     */
    private void updateNotification() {
        updatePlaybackState();
        try {
            int icon = playing ? R.drawable.pause_icon : R.drawable.play_icon;
            int titleId = playing ? R.string.pause_label : R.string.play_label;
            String actionTitle = getString(titleId);
            String action = playing ? "pause-command" : "play-command";
            PendingIntent pendingIntent = createActionIntent(action);
            NotificationCompat.Action controlAction = new NotificationCompat.Action.Builder(icon, actionTitle, pendingIntent).build();
            // Index 0 in the compact view is that single control action.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowCancelButton(false)
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0);
            PendingIntent contentIntent = null;
            // Stays null until MediaControlModule has passed an activity through setActivity, and
            // until then tapping the notification opens nothing.
            if (activityClass != null) {
                Intent contentIntentIntent = new Intent(this, activityClass);
                contentIntentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // From API 31 a PendingIntent must declare its mutability; older versions get
                // FLAG_UPDATE_CURRENT instead.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                contentIntent = PendingIntent.getActivity(this, 0, contentIntentIntent, flags);
            }

            // Creating a channel whose ID already exists does not add a second one, so this runs
            // on every update; low importance, no sound and no vibration keep each redraw silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.channel_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(NotificationChannelId, name, importance);
                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                mChannel.setDescription(getString(R.string.channel_description));
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            // The delete intent sends clear to this service when the user dismisses the
            // notification, which terminates the service.
            final Notification notification = new NotificationCompat.Builder(this, NotificationChannelId)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setShowWhen(false)
                    .addAction(controlAction)
                    .setLargeIcon(coverBitmap)
                    .setStyle(mediaStyle)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(createActionIntent("clear"))
                    .build();
            // While playing, the service stays in the foreground, and on API 34 and above it must
            // name the media playback type.
            if (playing) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NotificationId, notification);
                }
            } else {
                // Below API 31 the service leaves the foreground but keeps the notification, which
                // notify then replaces with the paused version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    stopForeground(false);
                }
                NotificationManagerCompat.from(getApplicationContext()).notify(NotificationId, notification);
            }
        } catch (IllegalArgumentException e) {
            // A failure while building or posting is logged, and the session state set above stays
            // in place.
            Log.e("MediaControl", "Notification creation failed", e);
        }
    }

    /**
     * Registers the receivers, the proximity monitor and audio focus once per playing period. The
     * null checks skip a second registration while already playing, and a paused state tears
     * everything down.
     */
    private void activateSession() {
        if (playing && noisyReceiver == null && headsetReceiver == null) {
            Context context = getApplicationContext();
            IntentFilter noisyAudioFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            noisyReceiver = new NoisyAudioReceiver();
            context.registerReceiver(noisyReceiver, noisyAudioFilter);
            IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            headsetReceiver = new HeadsetPlugReceiver();
            context.registerReceiver(headsetReceiver, headsetFilter);
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Without proximity support neither the wake lock nor PlaybackMonitor is created, so
            // every later wake-lock call does nothing.
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, NotificationChannelId);
                playbackMonitor = new PlaybackMonitor(context, this);
                playbackMonitor.setEnabled(true);
            }
            // Focus is requested for the voice-call stream; if it is refused, JS is asked to pause
            // and the flag is not changed here.
            int focus = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                localBroadcastManager.sendBroadcast(new Intent("pause-command"));
            }
        } else if (!playing) {
            deactivateSession();
        }
    }

    static boolean isPlaying() {
        return playing;
    }

    private void acquireWakeLock() {
        // Never taken while a headset is plugged, and a lock already held is not taken twice; no
        // timeout is given, so it stays until releaseWakeLock.
        if (wakeLock != null && !wakeLock.isHeld() && !headsetPlugged) {
            wakeLock.acquire();
        }
    }

    /**
     * Receivers, the wake lock and focus are released before the service leaves the foreground and
     * stops, and the notification is also cancelled by ID.
     */
    private void terminate() {
        deactivateSession();
        stopForeground(true);
        stopSelf();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotificationId);
        coverArtwork = null;
        artwork = null;
    }

    /**
     * A null or empty URL fetches nothing and never calls back, which leaves the caller's bitmap
     * null. With CallerThreadExecutor the subscriber methods run on whichever thread delivers the
     * result.
     */
    private void loadArtwork(String url, int width, int height, final BitmapCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            Fresco.getImagePipeline().fetchDecodedImage(request, getApplicationContext()).subscribe(new BaseDataSubscriber() {
                @Override
                protected void onFailureImpl(DataSource dataSource) {
                    // Failure reports null so the caller can close its previous reference.
                    callback.onBitmapLoaded(null);
                }

                @Override
                protected void onNewResultImpl(DataSource dataSource) {
                    CloseableReference ref = (CloseableReference) dataSource.getResult();
                    if (ref != null) {
                        // The callback gets its own clone, and the data source's reference is
                        // closed right after, so the image stays alive only through the callback's
                        // copy.
                        callback.onBitmapLoaded(ref.clone());
                        ref.close();
                    }
                }
            }, CallerThreadExecutor.getInstance());
        }
    }

    private Bitmap extractBitmap(CloseableReference artworkRef) {
        if (artworkRef != null) {
            // The cast assumes the pipeline decoded a bitmap image.
            CloseableBitmap imageResult = (CloseableBitmap) artworkRef.get();
            if (imageResult != null) {
                return imageResult.getUnderlyingBitmap();
            }
        }
        return null;
    }

    /**
     * Every action shares request code 0; the different action strings keep their PendingIntents
     * apart.
     */
    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), MediaService.class);
        intent.setAction(action);
        // Mutable on API 31 and above, where a mutability flag is required.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getService(this, 0, intent, flags);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            // With this flag the screen stays off until the proximity sensor no longer reports an
            // object nearby.
            wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }

    /**
     * Each receiver is unregistered only if it was registered and is then nulled, so repeated
     * calls skip it; the wake lock is released only when a monitor exists, and audio focus is
     * abandoned on every call.
     */
    private void deactivateSession() {
        Context context = getApplicationContext();
        if (noisyReceiver != null) {
            context.unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (playbackMonitor != null) {
            playbackMonitor.setEnabled(false);
            releaseWakeLock();
        }
        audioManager.abandonAudioFocus(this);
    }

    public void setActivity(Activity activity) {
        // Only the class is kept, so the notification's content intent can relaunch that activity.
        activityClass = activity.getClass();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        playbackMonitorState = playbackState;
        // Portrait takes the wake lock and any other state releases it.
        if (playbackState == Configuration.ORIENTATION_PORTRAIT) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full loss and full regain act, while transient losses and ducking are ignored;
        // either way JS is asked and the flag is left alone.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            localBroadcastManager.sendBroadcast(new Intent("pause-command"));
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            localBroadcastManager.sendBroadcast(new Intent("play-command"));
        }
    }

    private interface BitmapCallback {
        void onBitmapLoaded(CloseableReference artwork);
    }

    /**
     * Only onBind creates it, which gives clients in the same process direct access to this
     * service instance.
     */
    public static class LocalBinder extends Binder {
        private final MediaService service;

        private LocalBinder(MediaService service) {
            this.service = service;
        }

        public MediaService getService() {
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialized before loadArtwork uses its image pipeline.
        Fresco.initialize(getApplicationContext());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            // Artwork is requested at the full screen size in pixels, while the cover uses the
            // platform's large-icon height as a square.
            artworkWidth = size.x;
            artworkHeight = size.y;
        }
        coverSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        ComponentName me = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        // The ComponentName directs media-button intents to MediaButtonReceiver, and the flags let
        // the session take both buttons and transport controls.
        mediaSession = new MediaSessionCompat(this, "talverex:NtrMediaService", me, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Play and pause from controllers become local broadcasts, like every other command
        // source.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                MediaService.this.localBroadcastManager.sendBroadcast(new Intent("play-command"));
            }

            @Override
            public void onPause() {
                MediaService.this.localBroadcastManager.sendBroadcast(new Intent("pause-command"));
            }
        });
        mediaButtonReceiver = new MediaButtonReceiver();
        // On API 34 and above the registration is given an explicit export flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        Log.w("MediaService", "Service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: first the receiver, then the notification, then the session.
        unregisterReceiver(mediaButtonReceiver);
        NotificationManagerCompat.from(getApplicationContext()).cancel(NotificationId);
        mediaSession.release();
    }

    /**
     * Handles actions from MediaControlModule (playing, paused, setNowPlaying) and from this
     * service's own PendingIntents (clear, play-command, pause-command); a null or unknown action
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.w("MediaService", "Setting service action");
                switch (action) {
                    case "clear":
                        terminate();
                        break;
                    case "paused":
                        // Example: when JS reports paused, playing becomes false, activateSession
                        // tears down the receivers and focus, and the notification switches to a
                        // play button and leaves the foreground.
                        playing = false;
                        activateSession();
                        updateNotification();
                        break;
                    case "playing":
                        playing = true;
                        activateSession();
                        updateNotification();
                        break;
                    case "setNowPlaying":
                        updateMetadata(intent.getExtras());
                        break;
                    case "pause-command":
                    case "play-command":
                        // Notification button presses arrive here and are forwarded locally to
                        // MediaControlModule.
                        localBroadcastManager.sendBroadcast(new Intent(action));
                }
            }
        }

        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends all playback handling and then kills the whole process.
        terminate();
        Process.killProcess(Process.myPid());
    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The state extra is 1 when a headset is plugged in; a missing extra counts as
                // unplugged.
                headsetPlugged = intent.getIntExtra("state", 0) == 1;
                if (headsetPlugged) {
                    releaseWakeLock();
                } else if (playbackMonitorState == Configuration.ORIENTATION_PORTRAIT) {
                    acquireWakeLock();
                }
            }
        }
    }

    private class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Sets the voice-call volume index to 1 with no flags, so no volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
            }
        }
    }

    private class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events count, so one press sends one command.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String action = null;
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The toggle key is resolved using the shared playing flag.
                            if (isPlaying()) {
                                action = "pause-command";
                            } else {
                                action = "play-command";
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            action = "pause-command";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            action = "play-command";
                            break;
                    }
                    if (action != null) {
                        localBroadcastManager.sendBroadcast(new Intent(action));
                    }
                }
            }
        }
    }
}
