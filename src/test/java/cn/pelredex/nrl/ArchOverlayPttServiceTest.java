/*
 * Tests the floating PTT button that ArchOverlayPttService adds as a window overlay. Overlay
 * permission is set on ShadowSettings before the service starts, because the service checks it at
 * start. With permission granted, the menu starts the service with ACTION_START; the newest view
 * in its window manager is the button, and pressing and releasing it turns transmission on and
 * off. Without permission, the service stops before any foreground notification is posted.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ArchOverlayPttServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Sends a touch at (0, 0), then drains the main looper so that whatever the touch posted has run
   * before the next assertion.
   */
  private static void touch(View button, int action) {
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theFloatingButtonSwitchedOnInTheMenuTransmitsOnTheScreen() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    new MenuClickListener(activity, 4).onClick(new Button(activity));
    // Item 2 in the external PTT dialog switches the floating button on.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Intent start = null;
    // The last matching start is kept; if none matches, start stays null and the next line throws.
    for (Intent i : shadowOf(app).getAllStartedServices()) if (i.getComponent().getClassName().equals(ArchOverlayPttService.class.getName())) start = i;
    assertEquals(ArchOverlayPttService.ACTION_START, start.getAction());

    ArchOverlayPttService service = Robolectric.buildService(ArchOverlayPttService.class, start).create().startCommand(0, 1).get();
    assertEquals("ARCH 悬浮 PTT", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    // The button is taken to be the view most recently added through the service's window manager.
    TextView button = (TextView) views.get(views.size() - 1);
    touch(button, MotionEvent.ACTION_DOWN);
    assertTrue(MainActivity.isTransmitting(activity));
    // While the button is held its label is "发射".
    assertEquals("发射", button.getText().toString());
    touch(button, MotionEvent.ACTION_UP);
    assertFalse(MainActivity.isTransmitting(activity));
  }

  @Test
  public void withoutOverlayPermissionTheServiceStopsBeforeTheForeground() {
    ShadowSettings.setCanDrawOverlays(false);
    Intent start = new Intent(app, ArchOverlayPttService.class).setAction(ArchOverlayPttService.ACTION_START);
    ArchOverlayPttService service = Robolectric.buildService(ArchOverlayPttService.class, start).create().startCommand(0, 1).get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    // No notification was posted, so the service stopped before it ever went foreground.
    assertNull(shadowOf(service).getLastForegroundNotification());
  }
}
