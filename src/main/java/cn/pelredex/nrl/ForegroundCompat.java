/*
 * Starts the given service in the foreground through the three-argument startForeground, which
 * takes an explicit service type. Each helper hard-codes its notification id, so calling it again
 * with the same id updates that notification instead of adding a second one.
 */
package cn.pelredex.nrl;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Typed foreground starts (API 29+) for ArchKeepAliveService's notification 1001 and the floating PTT button's 1002. */
public final class ForegroundCompat {
  private ForegroundCompat() {}

  public static final class ServiceCompatHelper {
    private ServiceCompatHelper() {}

    public static void startForegroundTyped(Service service, Notification notification, int type) {
      // The type is passed through unchecked, and on newer platforms a type not declared for the
      // service in the manifest makes this call throw.
      service.startForeground(1001, notification, type);
    }

    public static void startForegroundMicrophone(Service service, Notification notification) {
      service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    public static void startForegroundSpecialUse(Service service, Notification notification) {
      service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
  }
}
