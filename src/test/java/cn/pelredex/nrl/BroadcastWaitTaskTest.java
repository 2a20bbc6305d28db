/*
 * Tests broadcast capture from the external PTT menu. The keep-alive service is created first, and
 * menu entry 4, item 8, starts waiting for a broadcast. Once the list of started services is
 * cleared, a key-down broadcast is sent and the virtual clock moves on one second. The captured
 * action must then be saved with a "D|" prefix, and the service restarted with ACTION_RELOAD_PTT.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Capturing a device's PTT broadcast from the external PTT menu. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastWaitTaskTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit makes a new instance for each test method, so every test gets its own activity from this
   * initializer.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  @Test
  public void aCapturedBroadcastJoinsTheCustomListAndReloadsTheFilter() {
    Robolectric.buildService(ArchKeepAliveService.class).create();
    new MenuClickListener(activity, 4).onClick(new Button(activity));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
    // Clearing the list here makes the next started service the one caused by the capture, not one
    // from earlier setup.
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(new Intent("com.runbo.ptt.key.down"));
    // One second of virtual time lets the waiting task's delayed work run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    assertEquals("D|com.runbo.ptt.key.down", app.getSharedPreferences("arch", 0).getString("extBroadcastMap", ""));
    assertEquals(ArchKeepAliveService.ACTION_RELOAD_PTT, shadowOf(app).getNextStartedService().getAction());
  }
}
