/*
 * Plays internet radio stations from the list opened by MainActivity.loadStations, served by the
 * local web server. It checks that audio reaches AudioTrack and the level bars, that stopping
 * halts output, and that a station that fails to open is reported and still recorded in recents.
 * Bytes written to any shadow AudioTrack are counted by a listener. ReflectorList.barLevels is
 * zeroed, and later read, under its own lock.
 */
package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.find;
import static cn.pelredex.nrl.DigitalTests.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import cn.pelredex.stubs.WebServer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PhoneSessionTest {

  @Test
  public void aStationChosenFromTheListPlaysThroughTheAppsRenderersUntilStopped() throws Exception {
    WebServer.start();
    final AtomicInteger played = new AtomicInteger();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    synchronized (ReflectorList.barLevels) {
      Arrays.fill(ReflectorList.barLevels, 0f);
    }
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.loadStations(a);
    // Searches the latest dialog's window when one exists and the activity's window otherwise, so
    // the wait below works before the station dialog has appeared.
    final Supplier<View> dialog = () -> ShadowAlertDialog.getLatestAlertDialog() == null ? a.getWindow().getDecorView() : ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    await(() -> find(dialog.get(), "哈尔滨新闻台") != null);
    final ListView stations = (ListView) find(dialog.get(), "哈尔滨新闻台").getParent();
    final AlertDialog radio = ShadowAlertDialog.getLatestAlertDialog();

    shadowOf(stations).performItemClick(1);
    // Picking item 1 plays the traffic station named in the status text.
    await(() -> shows(a, "正在播放: 黑龙江交通台"));
    assertTrue(played.get() > 0);
    // Gives the player 300 ms to push levels into the bars before they are read.
    Thread.sleep(300);
    float loudest = 0;
    synchronized (ReflectorList.barLevels) {
      for (float level : ReflectorList.barLevels) loudest = Math.max(loudest, level);
    }
    assertTrue(loudest > 0);

    // The neutral button stops playback while the station list stays available for the next pick.
    radio.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    await(() -> shows(a, "已停止播放: 黑龙江交通台"));
    final int stopped = played.get();
    Thread.sleep(300);
    // No bytes are written to AudioTrack in the 300 ms after stopping.
    assertEquals(stopped, played.get());

    shadowOf(stations).performItemClick(2);
    await(() -> shows(a, "无法打开电台: 业余无线电之声 (404)"));
    // Recents are newline-separated with the newest first, and a station that failed to open is
    // still added.
    assertEquals("业余无线电之声\n黑龙江交通台", a.getSharedPreferences("arch", 0).getString("radioRecent", ""));
  }
}
