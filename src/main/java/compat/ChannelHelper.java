package compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Starts a service that must enter the foreground (API 26+). */
public final class ChannelHelper {
  private ChannelHelper() {}

  public static ComponentName startForegroundService(Context context, Intent intent) {
    return context.startForegroundService(intent);
  }
}
