/*
 * Drives IdentityActivity's register and restore actions against the AccountApi handler mounted at
 * /api/account/ on the shared web server, then checks the activity result, the handler's accounts
 * map and the "arch" preferences. The class setup seeds one account with a known password, which
 * the restore tests read back. The teardown unmounts the handler. Each test builds a fresh
 * activity, fills its inputs and fires an IdentityClickListener with action 1 (register) or 2
 * (restore). Because that work finishes later, each test then polls with DigitalTests.await.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.WebServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The identity screen against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class IdentityActivityTest {
  /**
   * Static so the tests can seed and inspect the same accounts map that the mounted handler reads
   * and writes.
   */
  private static final AccountApi api = new AccountApi();

  @BeforeClass
  public static void startServer() throws Exception {
    WebServer.start().handle("/api/account/", api);
    api.accounts.put("BG0XYZ", new JSONObject().put("callsign", "BG0XYZ").put("dmrId", 4601234).put("essid", 5)
        .put("password", "right").put("bmPassword", "bm-pass").put("nxdnId", 777));
  }

  @AfterClass
  public static void stopServer() throws Exception {
    WebServer.start().server.removeContext("/api/account/");
  }

  private static SharedPreferences prefs() {
    // Every setting these tests check lives in the preferences file "arch"; mode 0 is
    // Context.MODE_PRIVATE.
    return RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
  }

  @Test
  public void registerSavesTheIdentityEverywhereAndReturnsOk() {
    IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
    // Typed in lower case, yet the map key and both callsign preferences are expected upper-cased.
    a.callsignInput.setText("bg0abc");
    a.dmrIdInput.setText("4600123");
    a.essidInput.setText("150");
    a.nxdnIdInput.setText("321");
    a.serverPasswordInput.setText("secret");
    // The status text is asserted right after the click, so the listener sets it before the
    // network work completes.
    new IdentityClickListener(a, 1).onClick(null);
    assertEquals("状态: 正在注册 / 保存…", a.statusView.getText().toString());
    DigitalTests.await(a::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("secret", api.accounts.get("BG0ABC").optString("password"));
    assertEquals("BG0ABC", prefs().getString("callsign", ""));
    assertEquals("BG0ABC", prefs().getString("nxdnCallsign", ""));
    assertEquals("4600123", prefs().getString("bmId", ""));
    // The essid typed is 150 but 99 is expected, so the screen does not keep an essid above 99 as
    // entered.
    assertEquals("99", prefs().getString("essid", ""));
    assertEquals("321", prefs().getString("nxdnId", ""));
  }

  @Test
  public void restoreTakesTheAccountFromTheServer() {
    IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
    a.callsignInput.setText("BG0XYZ");
    a.serverPasswordInput.setText("right");
    new IdentityClickListener(a, 2).onClick(null);
    DigitalTests.await(a::isFinishing);

    assertEquals("已恢复注册身份", ShadowToast.getTextOfLatestToast());
    // Restore writes the DMR id under "dmrid", while the register test reads the id from "bmId";
    // the two paths use different keys.
    assertEquals("4601234", prefs().getString("dmrid", ""));
    assertEquals("bm-pass", prefs().getString("bmPassword", ""));
    assertEquals("777", prefs().getString("nxdnId", ""));
  }

  @Test
  public void aWrongPasswordFailsTheRestoreAndKeepsTheScreen() {
    IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
    a.callsignInput.setText("BG0XYZ");
    a.serverPasswordInput.setText("wrong");
    new IdentityClickListener(a, 2).onClick(null);
    // Polls the status text rather than isFinishing, because a failed restore must leave the
    // activity open, as the last assert checks.
    DigitalTests.await(() -> a.statusView.getText().toString().contains("恢复失败"));

    assertEquals("状态: 恢复失败 · 呼号或密码错误", a.statusView.getText().toString());
    assertFalse(a.isFinishing());
  }
}
