package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The notification channel of the floating PTT button's service (API 26+). */
public final class ChannelHelper {
  private static final String CHANNEL = "arch-overlay-ptt";

  private ChannelHelper() {}

  public static NotificationChannel createChannel() {
    return new NotificationChannel(CHANNEL, "悬浮 PTT", NotificationManager.IMPORTANCE_LOW);
  }

  public static void registerChannel(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static Notification.Builder newBuilder(Context context) {
    return new Notification.Builder(context, CHANNEL);
  }
}
