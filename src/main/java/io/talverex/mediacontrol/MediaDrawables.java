package io.talverex.mediacontrol;

/**
 * Drawable resources of the media notification: its action icons and its small icon.
 */
final class MediaDrawables {
    static final int pauseIcon = R.drawable.pause_icon;
    static final int playIcon = R.drawable.play_icon;
    static final int notificationIcon = R.drawable.notification_icon;
}
