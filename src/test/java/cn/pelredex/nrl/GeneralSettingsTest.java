/*
 * Before each test, opens the general settings dialog from menu entry 1 on a fresh MainActivity
 * and keeps its decor view, so views can be found by tag. Each test clicks a tagged view and
 * checks that the change is saved in the arch prefs and applied to the running screen at once. The
 * show switch hides and shows a mode card, the theme choice recolours text, card boxes and
 * background, and the multi-listen switch lets audio from a second mode through.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The general settings from menu entry 1, applied to the running screen. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
  private MainActivity activity;
  private View settings;

  @Before
  public void openSettings() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The new Button only stands as the clicked view.
    new MenuClickListener(activity, 1).onClick(new Button(activity));
    settings = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
  }

  /**
   * Clicks by tag, then idles the main looper so that posted screen updates land before the
   * asserts.
   */
  private void click(String tag) {
    settings.findViewWithTag(tag).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aModeCardFollowsItsShowSwitch() {
    // The primary state view's grandparent is the card that the showDigital switch controls.
    final View card = (View) MainActivity.getPrimaryStateView(activity).getParent().getParent();
    click("showDigital");
    assertEquals(View.GONE, card.getVisibility());
    // The switch is stored as the string "0"; a second click shows the card again.
    assertEquals("0", activity.getSharedPreferences("arch", 0).getString("showDigital", ""));
    click("showDigital");
    assertEquals(View.VISIBLE, card.getVisibility());
  }

  @Test
  public void theDarkThemeRecoloursCardsAndBackground() {
    final TextView state = MainActivity.getPrimaryStateView(activity);
    final int light = state.getCurrentTextColor();
    // option0 opens a choice list, and choosing item 1 stores "dark".
    settings.findViewWithTag("option0").performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("dark", activity.getSharedPreferences("arch", 0).getString("theme", ""));
    assertNotEquals(light, state.getCurrentTextColor());
    assertEquals(MainActivity.getIdleColor(), state.getCurrentTextColor());
    final View box = (View) state.getParent();
    // In the dark theme the state view's box is filled with 0xCC121C26 (alpha 0xCC).
    assertEquals(0xCC121C26, ((GradientDrawable) box.getBackground()).getColor().getDefaultColor());
    assertTrue(activity.getWindow().getDecorView().getBackground() instanceof GridBackgroundDrawable);
  }

  @Test
  public void withoutMultiListenASecondModeIsNotHeard() {
    final RadioActions dstar = new RadioActions(activity, 0);
    // Marks another mode (7) as active first, so this audio comes from a second mode and is
    // dropped while multi-listen is off.
    MainActivity.markModeActive(activity, 7);
    dstar.playAudio("BG2ABC", new short[160]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("等待呼叫", MainActivity.getRxCallLabel(activity).getText().toString());
    // With multi-listen on, the same 160 silent samples now put the caller on the receive panel.
    click("multiListen");
    dstar.playAudio("BG2ABC", new short[160]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("BG2ABC", MainActivity.getRxCallLabel(activity).getText().toString());
  }
}
