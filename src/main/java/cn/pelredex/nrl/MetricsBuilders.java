/*
 * Static one-call wrappers around setters on the platform media metrics builders and notification
 * builders. Each method applies one value to the builder it is given. The PlaybackMetrics methods
 * return the builder for chaining, and the caller creates, fills and builds the objects. The
 * android.media.metrics classes and these notification setters were added in API 31, so calls must
 * be guarded by an SDK level check.
 */
package cn.pelredex.nrl;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

public abstract class MetricsBuilders {
    public static void applyTrackWidth(TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
    }

    public static void applyCodecName(TrackChangeEvent.Builder builder, String codecName) {
        builder.setCodecName(codecName);
    }

    public static void applyTrackHeight(TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
    }

    public static void applyChannelCount(TrackChangeEvent.Builder builder, int channelCount) {
        builder.setChannelCount(channelCount);
    }

    public static PlaybackMetrics.Builder applyPlayerName(PlaybackMetrics.Builder builder) {
        // The player name is a fixed string rather than a value from the caller.
        return builder.setPlayerName("AndroidXMedia3");
    }

    public static PlaybackStateEvent.Builder newPlaybackStateEventBuilder() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * Lets the notification action run without the user unlocking the device.
     */
    public static void disableAuthenticationRequired(android.app.Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }

    /**
     * behavior is expected to be one of the Notification FOREGROUND_SERVICE_* constants and is
     * passed through unchecked.
     */
    public static void applyForegroundServiceBehavior(android.app.Notification.Builder builder, int behavior) {
        builder.setForegroundServiceBehavior(behavior);
    }

    public static void applyDrmType(PlaybackMetrics.Builder builder, int drmType) {
        builder.setDrmType(drmType);
    }

    public static void applyTrackStateActive(TrackChangeEvent.Builder builder) {
        // No method here sets the track to off.
        builder.setTrackState(TrackChangeEvent.TRACK_STATE_ON);
    }

    public static void applyTrackChangeReason(TrackChangeEvent.Builder builder, int reason) {
        builder.setTrackChangeReason(reason);
    }

    public static void applyContainerMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setContainerMimeType(mimeType);
    }

    public static PlaybackMetrics.Builder applyPlayerVersion(PlaybackMetrics.Builder builder) {
        // The version is also fixed here, not taken from the caller.
        return builder.setPlayerVersion("1.4.1");
    }

    public static void applyBitrate(TrackChangeEvent.Builder builder, int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setSampleMimeType(mimeType);
    }
}
