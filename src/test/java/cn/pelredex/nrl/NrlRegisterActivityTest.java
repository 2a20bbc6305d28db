package cn.pelredex.nrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.pelredex.stubs.NrlRegistration;
import cn.pelredex.stubs.WebServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** NRL registration with an NRL server entry on this machine, against the stand-in registration API. */
@RunWith(RobolectricTestRunner.class)
public class NrlRegisterActivityTest {
  private static final NrlRegistration registration = new NrlRegistration();

  @BeforeClass
  public static void startServer() throws Exception {
    WebServer.start().handle("/user/reg/create", registration);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    WebServer.start().server.removeContext("/user/reg/create");
  }

  private static NrlRegisterActivity form(String phone) {
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
    prefs.edit().putString("nrlCustomServers", "本机|127.0.0.1|60050").putString("nrlServerName", "本机").commit();
    NrlRegisterActivity a = Robolectric.buildActivity(NrlRegisterActivity.class).setup().get();
    // Lower case with a hyphen; the handler's pending map is keyed by the upper-cased callsign
    // without the hyphen, as the lookups below show.
    a.callsignInput.setText("bg0-nrl");
    a.nameInput.setText("张三");
    a.phoneInput.setText(phone);
    a.passwordInput.setText("pw");
    a.addressInput.setText("哈尔滨");
    a.emailInput.setText("bg0nrl@example.org");
    Uri photo = Uri.parse("content://photos/1");
    shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    new NrlRegisterClickListener(a, 1).onClick(null);
    // Action 1 started a picker; returning RESULT_OK with the registered URI simulates the user
    // choosing that photo.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
    return a;
  }

  @Test
  public void submitSendsTheFormAndSwitchesNrlToTheNewCallsign() {
    NrlRegisterActivity a = form("13800000000");
    assertEquals("127.0.0.1", a.server.host);
    new NrlRegisterClickListener(a, 2).onClick(null);
    DigitalTests.await(() -> a.statusView.getText().toString().equals("注册成功，请等待管理员审核"));

    // The "license" part carries the three picked bytes unchanged, and "name" is sent as UTF-8
    // text.
    assertArrayEquals(new byte[] {1, 2, 3}, registration.pending.get("BG0NRL").get("license"));
    assertEquals("张三", new String(registration.pending.get("BG0NRL").get("name"), StandardCharsets.UTF_8));
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
    // After a successful submit NRL leaves the global setting and uses the new callsign with the
    // form's password.
    assertEquals("0", prefs.getString("nrlUseGlobal", ""));
    assertEquals("BG0NRL", prefs.getString("nrlCallsign", ""));
    assertEquals("pw", prefs.getString("nrlServerPassword", ""));
  }

  @Test
  public void aCallsignAlreadyWaitingShowsTheServersError() {
    NrlRegisterActivity a = form("13800000000");
    // A different callsign, because the handler is static and keeps its pending map across tests,
    // so this test's first submit must still succeed.
    a.callsignInput.setText("bg1-nrl");
    new NrlRegisterClickListener(a, 2).onClick(null);
    DigitalTests.await(() -> a.statusView.getText().toString().equals("注册成功，请等待管理员审核"));
    // The first submit read the stream to its end, so a fresh three-byte stream is registered
    // under the same URI before sending again.
    shadowOf(a.getContentResolver()).registerInputStream(a.pickedUri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    new NrlRegisterClickListener(a, 2).onClick(null);
    // The second submit of the same callsign fails, and the reason shown is the server's refusal
    // of a callsign already pending.
    DigitalTests.await(() -> a.statusView.getText().toString().equals("注册失败：呼号已提交注册"));
  }

  @Test
  public void aShortPhoneNumberIsRefusedBeforeSending() {
    NrlRegisterActivity a = form("12345");
    new NrlRegisterClickListener(a, 2).onClick(null);
    // Numbers shorter than 11 digits are refused with a toast, and the empty status shows no
    // request was started.
    assertEquals("请输入 11 位以上手机号", ShadowToast.getTextOfLatestToast());
    assertTrue(a.statusView.getText().toString().isEmpty());
  }
}
