package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The D-STAR card, receive panel and call log, as the D-STAR link reports to RadioActions. */
@RunWith(RobolectricTestRunner.class)
public class RadioActionsTest {
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String text(TextView view) {
    return view.getText().toString();
  }

  private static boolean shows(View view, String part) {
    if (view instanceof TextView && text((TextView) view).contains(part)) return true;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), part)) return true;
    }
    return false;
  }

  @Test
  public void dstarLinkStateAndVoiceEndAfterSilence() {
    final RadioActions dstar = new RadioActions(activity, 0);
    dstar.setState(2);
    idle(0);
    assertEquals("未连接", text(MainActivity.getLoginStateView(activity)));
    assertEquals("未登录", text(MainActivity.getLoginHintView(activity)));
    dstar.setState(1);
    dstar.playAudio("BG2ABC", new short[160]);
    idle(0);
    assertEquals("接收中", text(MainActivity.getRxLabel(activity)));
    assertEquals("BG2ABC", text(MainActivity.getLoginHintView(activity)));
    idle(1600);
    assertEquals("空闲", text(MainActivity.getRxLabel(activity)));
    assertEquals("等待呼叫", text(MainActivity.getLoginHintView(activity)));
    assertTrue(shows(activity.getWindow().getDecorView(), "D-STAR 通话结束: BG2ABC"));
  }
}
