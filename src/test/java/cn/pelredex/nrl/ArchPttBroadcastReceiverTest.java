/*
 * Tests the PTT broadcast receiver, which is registered by creating ArchKeepAliveService. The
 * "arch" preferences are written before the service is created, and they decide whether a
 * broadcast only gets recorded or actually transmits. If the screen is present, a broadcast drives
 * MainActivity directly. Without the screen, the receiver sets the hwTx flag, forwards overlay
 * ACTION_DOWN/ACTION_UP broadcasts and releases once the pttTimeout expires.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchPttBroadcastReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("arch", 0);

  /**
   * ArchAppState.hwTx is static and outlives each test, so every test starts with it cleared.
   */
  @Before
  public void reset() { ArchAppState.hwTx = false; }

  /**
   * Draining the looper after sending means the receiver's onReceive has run before any check.
   */
  private void send(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the action of the latest broadcast the app has sent, which after send is the one the
   * receiver forwarded.
   */
  private String lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1).getAction();
  }

  @Test
  public void vendorKeyBroadcastsTransmitOnTheScreen() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // commit is synchronous, so the preference is stored before the service is created and reads
    // it.
    prefs.edit().putString("extPttEnabled", "1").commit();
    Robolectric.buildService(ArchKeepAliveService.class).create();

    send(new Intent("com.zello.ptt.down"));
    assertTrue(MainActivity.isTransmitting(activity));
    send(new Intent("com.zello.ptt.up"));
    assertFalse(MainActivity.isTransmitting(activity));
    assertFalse(ArchAppState.hwTx);
  }

  @Test
  public void customToggleWithoutTheScreenFallsBackToTheOverlayBroadcastUntilTheTimeout() {
    Robolectric.buildActivity(MainActivity.class).setup().destroy();
    // The activity is destroyed first so that no screen exists. "T|acme.ptt" adds a custom action
    // to the map, and the timeout of 30 matches the 30 seconds idled below.
    prefs.edit().putString("extPttEnabled", "1").putString("pttTimeout", "30").putString("extBroadcastMap", "T|acme.ptt").commit();
    Robolectric.buildService(ArchKeepAliveService.class).create();

    send(new Intent("acme.ptt").putExtra("state", "down"));
    assertTrue(ArchAppState.hwTx);
    assertEquals(ArchOverlayPttService.ACTION_DOWN, lastBroadcast());
    // Moving the virtual clock forward 30 seconds fires the timeout, which clears hwTx and
    // forwards ACTION_UP.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertFalse(ArchAppState.hwTx);
    assertEquals(ArchOverlayPttService.ACTION_UP, lastBroadcast());
  }

  @Test
  public void switchedOffOrInTheBackgroundABroadcastIsOnlyRecorded() {
    Robolectric.buildService(ArchKeepAliveService.class).create();
    send(new Intent("com.zello.ptt.down"));
    assertEquals("com.zello.ptt.down", ArchAppState.lastBroadcastAction);

    // extPttBackground "0" together with visible=false is the background case, in which the
    // broadcast is skipped and only logged.
    prefs.edit().putString("extPttEnabled", "1").putString("extPttBackground", "0").commit();
    ArchAppState.visible = false;
    send(new Intent("com.zello.ptt.down"));
    assertFalse(ArchAppState.hwTx);
    String log = prefs.getString("extBroadcastLog", "");
    // The log is passed as the assertion message; it has to hold both the plain "bc" entry from
    // the first send and the "bc-bgskip" entry from the second.
    assertTrue(log, log.contains("com.zello.ptt.down|bc|") && log.contains("com.zello.ptt.down|bc-bgskip|"));
  }
}
