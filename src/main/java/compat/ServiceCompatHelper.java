package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start of the floating PTT button's service (notification 1002) on API 34+. */
public final class ServiceCompatHelper {
  private ServiceCompatHelper() {}

  public static void startForegroundCompat(Service service, Notification notification) {
    service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
  }
}
