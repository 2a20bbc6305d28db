/*
 * Runs RadioTask on the test thread to fetch the station catalogue from the local web server, then
 * checks the saved catalogue version, the cache file and the dialog listing stations. With one
 * favourite and one recent already saved, the list puts the starred favourite first, then the
 * recent one. Typing into the dialog's search field filters the list.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.pelredex.stubs.WebServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioTaskTest {

  @Test
  public void theStationCatalogueIsVerifiedCachedAndSearchableWithFavouritesAndRecentsFirst() throws Exception {
    WebServer.start();
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit()
        .putString("radioFavorites", "业余无线电之声").putString("radioRecent", "黑龙江交通台").commit();
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Called with run() on this thread, so the download completes here; idling the main looper
    // then runs the UI work it posted.
    new RadioTask(activity, new MainActivityCallbacks(activity, 6), 13).run();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1", activity.getSharedPreferences("arch", 0).getString("radioCatalogVersion", ""));
    assertTrue(new File(activity.getFilesDir(), "radio_stations_cache.json").isFile());

    final View list = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    final ListView stations = DigitalTests.all(list, ListView.class).get(0);
    // Three stations: the favourite prefixed with "★ ", then the recent one, then the rest.
    assertEquals(3, stations.getAdapter().getCount());
    assertEquals("★ 业余无线电之声", stations.getAdapter().getItem(0));
    assertEquals("黑龙江交通台", stations.getAdapter().getItem(1));
    // Setting the search text refilters at once, and "新闻" matches only one station.
    DigitalTests.all(list, EditText.class).get(0).setText("新闻");
    assertEquals(1, stations.getAdapter().getCount());
    assertEquals("哈尔滨新闻台", stations.getAdapter().getItem(0));
  }
}
