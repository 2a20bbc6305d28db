package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.pelredex.stubs.WebServer;

import java.util.ArrayList;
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

  /** Runs the main looper until a view under root shows text (10 s at most) and returns it. */
  private static View shows(Supplier<View> root, String text) throws Exception {
    final ArrayList<View> found = new ArrayList<>();
    for (long end = System.currentTimeMillis() + 10000; found.isEmpty(); Thread.sleep(20)) {
      assertTrue(text, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      root.get().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    }
    return found.get(0);
  }

  @Test
  public void aStationChosenFromTheListPlaysThroughTheAppsRenderersUntilStopped() throws Exception {
    WebServer.start();
    final AtomicInteger played = new AtomicInteger();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    synchronized (ReflectorList.barLevels) {
      Arrays.fill(ReflectorList.barLevels, 0f);
    }
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Supplier<View> screen = () -> a.getWindow().getDecorView();
    MainActivity.loadStations(a);
    final Supplier<View> dialog = () -> ShadowAlertDialog.getLatestAlertDialog() == null ? screen.get() : ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    final ListView stations = (ListView) shows(dialog, "哈尔滨新闻台").getParent();
    final AlertDialog radio = ShadowAlertDialog.getLatestAlertDialog();

    shadowOf(stations).performItemClick(1);
    shows(screen, "正在播放: 黑龙江交通台");
    assertTrue(played.get() > 0);
    Thread.sleep(300);
    float loudest = 0;
    synchronized (ReflectorList.barLevels) {
      for (float level : ReflectorList.barLevels) loudest = Math.max(loudest, level);
    }
    assertTrue(loudest > 0);

    radio.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shows(screen, "已停止播放: 黑龙江交通台");
    final int stopped = played.get();
    Thread.sleep(300);
    assertEquals(stopped, played.get());

    shadowOf(stations).performItemClick(2);
    shows(screen, "无法打开电台: 业余无线电之声 (404)");
    assertEquals("业余无线电之声\n黑龙江交通台", a.getSharedPreferences("arch", 0).getString("radioRecent", ""));
  }
}
