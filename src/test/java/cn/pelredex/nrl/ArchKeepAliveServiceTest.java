/*
 * Runs ArchKeepAliveService at both ends of its life. The first test switches on external PTT
 * through the menu dialog, finds the reload intent among the started services and runs the service
 * with it. It then checks the foreground notification and passes a headset key through the media
 * session's binder stub using reflection. The second test exits through the menu and checks that
 * the service is stopped and refuses a later start.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ArchKeepAliveServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** 外部PTT广播 switched on in the menu; the headset key reaches the service's media session as the system hands it one. */
  @Test
  public void itRunsInTheForegroundAndTheHeadsetKeyTransmits() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Menu entry 4 opens a list dialog, and item 0 in that list switches the external PTT
    // broadcast on.
    new MenuClickListener(activity, 4).onClick(new Button(activity));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent reload;
    // Other services may have been started first, so the loop skips ahead to the reload intent; if
    // there is none, getNextStartedService yields null and getAction throws, which fails the test.
    do reload = shadowOf(app).getNextStartedService(); while (!ArchKeepAliveService.ACTION_RELOAD_PTT.equals(reload.getAction()));
    ArchKeepAliveService service = Robolectric.buildService(ArchKeepAliveService.class, reload).create().startCommand(0, 1).get();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("ARCH 正在后台运行", shown.extras.getString(Notification.EXTRA_TITLE));
    // 3 | 128 is 131: the framework's data-sync (1), media-playback (2) and microphone (128)
    // foreground-service type bits.
    assertEquals(3 | 128, service.getForegroundServiceType());

    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    // mCbStub is the MediaSession's private binder callback; calling onMediaButton on it takes the
    // same path as a key sent by the system, so the session's callback runs on the main looper.
    Object sessionStub = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mCbStub");
    // The arguments are package "android", pid 0, uid 1000 (the system uid), the key intent,
    // sequence 0 and no result receiver.
    ReflectionHelpers.callInstanceMethod(sessionStub, "onMediaButton", ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 0),
        ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, button), ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(MainActivity.isTransmitting(activity));
    // Ends the transmission started by the key.
    MainActivity.setTransmitting(activity, false);
  }

  @Test
  public void afterTheUserExitsTheServicesStopAndStayStopped() {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    // Menu entry 8 exits the app, so the activity is finishing before destroy runs.
    new MenuClickListener(screen.get(), 8).onClick(new Button(screen.get()));
    assertTrue(screen.get().isFinishing());
    screen.destroy();
    Intent stopped;
    // Skips stop records for other services until the one for ArchKeepAliveService appears.
    do stopped = shadowOf(app).getNextStoppedService(); while (!stopped.getComponent().getClassName().equals(ArchKeepAliveService.class.getName()));

    ArchKeepAliveService service = Robolectric.buildService(ArchKeepAliveService.class).create().get();
    // A fresh instance started with a null intent after the exit returns START_NOT_STICKY and
    // stops itself.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
