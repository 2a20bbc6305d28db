/*
 * Checks MainActivity's first start with empty preferences: the digital card reads idle and
 * waiting for a call, the NRL card is hidden, the voice room label shows, and default values are
 * written into "arch". Robolectric resets preferences between tests, so this is a fresh install.
 * The second test checks that building RadioSettings replaces one exact saved BM talkgroup list
 * and keeps any other list.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startShowsIdleCardsAndMigratesFreshPrefs() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    TextView digital = MainActivity.getPrimaryStateView(activity);
    assertEquals("空闲", digital.getText().toString());
    assertEquals("等待呼叫", MainActivity.getPrimaryHintView(activity).getText().toString());
    assertTrue(digital.isShown());
    // NRL is off on a fresh install, so its card is hidden; the voice room's card shows.
    assertEquals(View.GONE, ((View) MainActivity.getNrlStatusView(activity).getParent().getParent()).getVisibility());
    assertTrue(MainActivity.getStatusLabel(activity).isShown());

    SharedPreferences prefs = activity.getSharedPreferences("arch", Context.MODE_PRIVATE);
    assertEquals("1", prefs.getString("autoNetwork", ""));
    assertEquals("0", prefs.getString("autoDigital", ""));
    assertEquals("1", prefs.getString("showDstar", ""));
    assertEquals("0", prefs.getString("showNrl", ""));
    assertEquals("NXDN-46002", prefs.getString("nxdnServer", ""));
    assertEquals("0", prefs.getString("sipEnabled", ""));
    assertEquals("1", prefs.getString("bmEssid", ""));
    assertEquals("0", prefs.getString("userExited", ""));
    // setup() runs create, start and resume, so this flag reflects the activity after it has been
    // resumed.
    assertTrue(ArchAppState.visible);
  }

  @Test
  public void oldTalkgroupListIsReplacedButAnEditedOneIsKept() {
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
    // This exact list is rewritten on construction, and the selected talkgroup "bmTg" becomes
    // "460451".
    prefs.edit().putString("bmTalkgroups", "91:Worldwide,460:China,46001:National,46045:Heilongjiang").commit();
    new RadioSettings(RuntimeEnvironment.getApplication());
    assertEquals("460451", prefs.getString("bmTg", ""));
    // A list the user edited, with its own talkgroup, must come through a second construction
    // unchanged.
    prefs.edit().putString("bmTalkgroups", "91:Worldwide").putString("bmTg", "91").commit();
    new RadioSettings(RuntimeEnvironment.getApplication());
    assertEquals("91", prefs.getString("bmTg", ""));
  }
}
