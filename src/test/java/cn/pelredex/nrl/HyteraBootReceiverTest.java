/*
 * Calls HyteraBootReceiver.onReceive directly with a bare intent and reads Robolectric's record of
 * the services and activities started. On boot completed with default prefs, it must start
 * ArchKeepAliveService and then MainActivity flagged as a boot start, and leave sipEnabled stored
 * as "0". With bootAutoStart off, with userExited set, or on any other broadcast, it must start
 * nothing.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HyteraBootReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("arch", 0);

  private void boot(String action) { new HyteraBootReceiver().onReceive(app, new Intent(action)); }

  @Test
  public void bootStartsTheKeepAliveServiceAndTheScreen() {
    boot(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(ArchKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
    assertTrue(screen.getBooleanExtra("arch_hytera_boot_start", false));
    // After the boot, sipEnabled is stored as "0" rather than left missing.
    assertEquals("0", prefs.getString("sipEnabled", ""));
  }

  @Test
  public void nothingStartsWhenSwitchedOffAfterExitOrOnOtherBroadcasts() {
    prefs.edit().putString("bootAutoStart", "0").commit();
    boot(Intent.ACTION_BOOT_COMPLETED);
    prefs.edit().putString("bootAutoStart", "1").putString("userExited", "1").commit();
    boot(Intent.ACTION_BOOT_COMPLETED);
    prefs.edit().putString("userExited", "0").commit();
    boot(Intent.ACTION_TIME_CHANGED);
    // Three broadcasts ran above and none started anything, so both queues are empty.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
