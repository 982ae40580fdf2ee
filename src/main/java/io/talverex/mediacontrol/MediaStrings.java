package io.talverex.mediacontrol;

/**
 * String resources of the media notification and its channel.
 */
final class MediaStrings {
    static final int pauseLabel = R.string.pause_label;
    static final int playLabel = R.string.play_label;
    static final int channelName = R.string.channel_name;
    static final int channelDescription = R.string.channel_description;
}
