package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.VoiceRoomServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The voice room (网络对讲) from MainActivity's Network card against the stand-in room server. */
@RunWith(RobolectricTestRunner.class)
public class DuplexVoiceSessionTest {
  /**
   * Static so it is shared with the class-wide server; accounts put in startServer stay for all
   * tests.
   */
  private static final AccountApi accounts = new AccountApi();
  private static VoiceRoomServer server;
  private final List<ActivityController<MainActivity>> started = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    // The accounts are added after the server is built, but every login happens later, against
    // this same store.
    server = new VoiceRoomServer(accounts);
    for (int i = 1; i <= 3; i++) {
      // i == 3 gets a password other than the pw that start() always saves, which is what
      // aRefusedLoginIsNotRetried relies on.
      accounts.accounts.put("BG0AA" + i, new JSONObject().put("callsign", "BG0AA" + i).put("password", i == 3 ? "other" : "pw"));
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  @After
  public void leave() {
    // Destroys every activity the test started, so its members do not stay in the shared room
    // during the next test.
    for (ActivityController<MainActivity> c : started) c.destroy();
  }

  /** Starts the app as callsign; auto-connect joins the room. */
  private MainActivity start(int n) {
    // All activities share one prefs file, so the callsign, DMR id and password must be committed
    // just before each setup; a later start overwrites them for the next activity.
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString("callsign", "BG0AA" + n)
        .putString("dmrid", "460000" + n).putString("password", "pw").commit();
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(c);
    return c.get();
  }

  /**
   * Reads the text of a sibling of the status label by index: the tests read 1 as the link line, 2
   * as the room line and 4 as the line ending in the transport.
   */
  private static String line(MainActivity a, int child) {
    return ((TextView) ((ViewGroup) MainActivity.getStatusLabel(a).getParent()).getChildAt(child)).getText().toString();
  }

  private static String status(MainActivity a) {
    return MainActivity.getStatusLabel(a).getText().toString();
  }

  @Test
  public void membersJoinOverUdpAndTheFloorGoesToOneTalker() {
    MainActivity a = start(1);
    // Auto-connect joins the room without a tap, and the status line names the callsign.
    await(() -> status(a).equals("状态: 已连接 · BG0AA1 · 点击断开"));
    MainActivity b = start(2);
    // Both sides must count two members before anyone keys, so the floor check below has a far
    // member who can see it.
    await(() -> line(a, 2).equals("room1 · 在线 2 人") && line(b, 2).equals("room1 · 在线 2 人"));
    await(() -> line(a, 4).endsWith("· UDP") && line(a, 1).equals("已连接 · UDP"));

    assertTrue(MainActivity.voicePtt(a, true));
    await(() -> line(b, 2).equals("对方正在发射: BG0AA1") && line(a, 1).equals("发射中"));
    // voicePtt still returns true while the floor is taken; the refusal only shows as a toast.
    assertTrue(MainActivity.voicePtt(b, true));
    await(() -> "对方正在发射，请稍后".equals(ShadowToast.getTextOfLatestToast()));

    MainActivity.voicePtt(a, false);
    // Releasing a's PTT frees the floor: b's room line goes back to the member count and a's link
    // line back to connected.
    await(() -> line(b, 2).equals("room1 · 在线 2 人") && line(a, 1).startsWith("已连接"));
  }

  /** With the busy lock on (the default) a PTT press while a far member talks leaves the microphone off and says why; off, PTT keys. */
  @Test
  public void theBusyLockHoldsPttWhileAFarMemberTalks() {
    final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA), up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
    // Makes the camera key the PTT key, so dispatchKeyEvent drives PTT the way a hardware button
    // would.
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString("pttKeyCode", "" + KeyEvent.KEYCODE_CAMERA).commit();
    MainActivity a = start(1);
    await(() -> status(a).startsWith("状态: 已连接"));
    MainActivity b = start(2);
    await(() -> line(a, 2).equals("room1 · 在线 2 人") && line(b, 2).equals("room1 · 在线 2 人"));
    b.dispatchKeyEvent(down);
    await(() -> line(a, 2).equals("对方正在发射: BG0AA2"));

    // With pttBusyLock at its default, a's press while BG0AA2 holds the floor must neither
    // transmit nor start the microphone.
    a.dispatchKeyEvent(down);
    assertFalse(MainActivity.isTransmitting(a));
    assertFalse(MainActivity.getAudioPlayer(a).micStarted);
    await(() -> DigitalTests.shows(a, "忙时锁定: BG0AA2 正在发射，暂不能发射"));
    a.dispatchKeyEvent(up);

    // Turning the lock off through the settings takes effect on the next press, with no restart.
    MainActivity.getSettings(a).putPref("pttBusyLock", "0");
    a.dispatchKeyEvent(down);
    assertTrue(MainActivity.getAudioPlayer(a).micStarted);
    a.dispatchKeyEvent(up);
    b.dispatchKeyEvent(up);
  }

  @Test
  public void aMemberRingsAnotherForADuplexCall() {
    MainActivity a = start(1);
    await(() -> status(a).startsWith("状态: 已连接"));
    MainActivity b = start(2);
    // Child 5 of the status label's parent is the member list; the test waits until b lists both
    // members.
    await(() -> ((ViewGroup) ((ViewGroup) MainActivity.getStatusLabel(b).getParent()).getChildAt(5)).getChildCount() == 2);
    ViewGroup members = (ViewGroup) ((ViewGroup) MainActivity.getStatusLabel(b).getParent()).getChildAt(5);
    members.getChildAt(0).performClick();
    // Clicking the first entry rings BG0AA1: b shows the outgoing call and a dialog opens for the
    // incoming ring.
    await(() -> status(b).equals("状态: 正在呼叫 · BG0AA1 · 点击取消") && ShadowAlertDialog.getLatestAlertDialog() != null);

    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Accepting the dialog puts both in a duplex call, and each status names the other side.
    await(() -> status(a).equals("状态: 双工通话中 · BG0AA2 · 点击结束") && status(b).equals("状态: 双工通话中 · BG0AA1 · 点击结束"));
    assertTrue(MainActivity.isDuplexCall(a));
  }

  @Test
  public void aRefusedLoginIsNotRetried() {
    // BG0AA3 logs in with pw against a different stored password.
    MainActivity a = start(3);
    await(() -> "账号或密码错误，请到「设置」重新保存".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("状态: account/password", status(a));
    // A refused login counts as stopped by the user and leaves no retry task, so bad credentials
    // are not tried again.
    assertTrue(MainActivity.isUserStopped(a));
    assertEquals(null, MainActivity.getRetryTask(a));
  }
}
