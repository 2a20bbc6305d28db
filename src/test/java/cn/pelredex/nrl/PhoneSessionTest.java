package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhoneSessionTest {

  private static void shows(MainActivity a, String text) throws Exception {
    BackgroundExecutor.executor.submit(() -> null).get();
    shadowOf(Looper.getMainLooper()).idle();
    final ArrayList<View> found = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    assertFalse(text, found.isEmpty());
  }

  @Test
  public void aChosenStationPlaysInTheAppUntilStopped() throws Exception {
    final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.playStation(a, new String[] {"业余无线电之声", "https://updates.example/downloads/radio/none.mp3"});
    shows(a, "无法打开电台: 业余无线电之声");

    final String url = "https://updates.example/downloads/radio/hlj-traffic.mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    MainActivity.playStation(a, new String[] {"黑龙江交通台", url});
    shows(a, "正在播放: 黑龙江交通台");
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    assertEquals("黑龙江交通台\n业余无线电之声", a.getSharedPreferences("arch", 0).getString("radioRecent", ""));

    MainActivity.stopStation(a);
    shows(a, "已停止播放: 黑龙江交通台");
    assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
  }
}
