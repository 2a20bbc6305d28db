/*
 * Builds the app's three notification channels and a Notification.Builder bound to each channel
 * ID. The connection and overlay PTT channels are low importance and the incoming-call channel is
 * high importance. It also wraps two Context calls that need newer API levels. For the call
 * channel, prepareCallChannel fills the static sound fields that configureChannelAlerts later
 * copies onto a channel, so it has to run first. None of these methods register a channel with
 * NotificationManager; the caller does that.
 */
package cn.pelredex.nrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

/** API 26+ notification channels, builders and receiver registration (callers check the SDK level). */
public final class OreoCompat {
    private OreoCompat() {}

    /**
     * Holds only static members and string channel IDs; each builder uses the same ID constant as
     * its create method, so its notifications land in that channel.
     */
    public static final class ChannelHelper {
        /** The keep-alive service's channel (ArchKeepAliveService.CHANNEL). */
        private static final String CONNECTION = "arch-connection";
        /** SipRuntime's incoming-call channel. */
        private static final String CALLS = "arch_sip_calls";
        /** The floating PTT button's service channel. */
        private static final String OVERLAY = "arch-overlay-ptt";
        /**
         * Set by prepareCallChannel and read by configureChannelAlerts; until the first prepare
         * call both are null, and setSound with nulls gives a silent channel.
         */
        private static Uri callSound;
        private static AudioAttributes callAudio;

        private ChannelHelper() {}

        public static NotificationChannel createChannel() {
            // The system keeps a channel's importance once it exists under this ID, so changing
            // the level here does not affect installs that already created the channel.
            return new NotificationChannel(CONNECTION, "ARCH 后台连接", NotificationManager.IMPORTANCE_LOW);
        }

        /** Ongoing-state channels show no badge. */
        public static void configureChannel(NotificationChannel channel) {
            channel.setShowBadge(false);
        }

        public static Notification.Builder newBuilder(Context context) {
            return new Notification.Builder(context, CONNECTION);
        }

        public static NotificationChannel createOverlayChannel() {
            return new NotificationChannel(OVERLAY, "悬浮 PTT", NotificationManager.IMPORTANCE_LOW);
        }

        public static Notification.Builder newOverlayBuilder(Context context) {
            return new Notification.Builder(context, OVERLAY);
        }

        /** Starts a service that must enter the foreground. */
        public static ComponentName startForegroundService(Context context, Intent intent) {
            // Unlike startService, the started service has to call startForeground soon after, or
            // the system stops it with an error.
            return context.startForegroundService(intent);
        }

        /** Exported: the PTT broadcasts come from system and vendor apps (API 33+). */
        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }

        /** Picks the call channel's sound: the default ringtone, played as a ringtone. */
        public static void prepareCallChannel() {
            callSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            callAudio = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        }

        public static NotificationChannel createCallChannel() {
            return new NotificationChannel(CALLS, "SIP 来电", NotificationManager.IMPORTANCE_HIGH);
        }

        public static void configureChannelAlerts(NotificationChannel channel) {
            channel.setSound(callSound, callAudio);
            channel.enableVibration(true);
            // Starts at once, vibrates 700 ms, pauses 500 ms, then vibrates 700 ms again.
            channel.setVibrationPattern(new long[]{0L, 700L, 500L, 700L});
        }

        public static void configureChannelVisibility(NotificationChannel channel) {
            // VISIBILITY_PUBLIC lets the call notification show its full content on the lock
            // screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }

        public static Notification.Builder newCallNotificationBuilder(Context context) {
            return new Notification.Builder(context, CALLS);
        }
    }
}
