/*
 * Runs SipPhoneActivity and SipRuntime against a local SIP server, with the SIP settings in "arch"
 * pointing at it. setUp drops any runtime left by earlier tests, starts the server, adds users and
 * a phone, and writes the settings. tearDown closes the opened screen, drops the runtime and then
 * stops the server, so the client stops before its server goes away. The tests cover registering,
 * dialling from the keypad, hanging up, failure states, answered and cancelled incoming calls, and
 * the music volume around the ringtone. Others cover a background incoming call that notifies and
 * opens the phone, and menu entry index 6 opening the screen.
 */
package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelredex.stubs.SipServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private SipServer server;
  /**
   * Held so tearDown can pause, stop and destroy the screen that open() created; it stays null in
   * tests that never open it.
   */
  private ActivityController<SipPhoneActivity> screen;

  @Before
  public void setUp() throws Exception {
    // Clears any runtime left by earlier tests, so this test's runtime is built from the
    // preferences written below.
    dropRuntime();
    server = SipServer.start();
    // 1001 is the account the app registers as; 3000 is another user, and dialling it is expected
    // to end unanswered.
    server.addUser("1001", "secret");
    server.addUser("3000", "other");
    // 2000 answers calls placed to it and places the incoming calls in these tests.
    server.addPhone("2000");
    app.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("sipEnabled", "1").putString("sipServer", "127.0.0.1")
        .putString("sipPort", String.valueOf(server.port)).putString("sipNumber", "1001").putString("sipPassword", "secret").commit();
  }

  @After
  public void tearDown() throws Exception {
    if (screen != null) screen.pause().stop().destroy();
    dropRuntime();
    server.stop();
  }

  /** SipRuntime is process-wide (other tests' activities make it too): its client, holding the one pjsua2 endpoint, is stopped and the singleton dropped. */
  private static void dropRuntime() throws Exception {
    // The singleton and its client are private fields, so reflection is used to reach them.
    final Field instance = SipRuntime.class.getDeclaredField("instance");
    instance.setAccessible(true);
    final SipRuntime runtime = (SipRuntime) instance.get(null);
    final Field client = SipRuntime.class.getDeclaredField("client");
    client.setAccessible(true);
    // Stops the client only when both a runtime and its client exist, then nulls the singleton so
    // the next SipRuntime.get builds a new one.
    if (runtime != null && client.get(runtime) != null) ((SipClient) client.get(runtime)).stop();
    instance.set(null, null);
  }

  @Test
  public void registersDialsFromThePadAndHangsUp() throws Exception {
    final SipPhoneActivity phone = open();
    await(() -> shows(phone, "SIP 已注册"));
    assertTrue(server.isRegistered("1001"));

    // Keypad buttons enter 2000 before the dial button is pressed.
    for (String key : new String[] {"2", "0", "0", "0"}) button(phone, key).performClick();
    button(phone, "拨号").performClick();
    await(() -> shows(phone, "通话中"));
    // The server logged an INVITE to 2000 answered with 180.
    assertTrue(server.log.contains("INVITE 2000 180"));
    assertTrue(shows(phone, "2000@127.0.0.1:" + server.port));
    // The dialled number is saved in "sipHistory".
    assertEquals("2000", app.getSharedPreferences("arch", 0).getString("sipHistory", ""));

    button(phone, "挂断").performClick();
    await(() -> shows(phone, "已挂断") && server.log.contains("BYE 2000 200"));
  }

  @Test
  public void failedCallsAndRegistrationReadAsTheirStates() throws Exception {
    final SipPhoneActivity phone = open();
    await(() -> shows(phone, "SIP 已注册"));
    final EditText number = DigitalTests.all(phone.getWindow().getDecorView(), EditText.class).get(0);
    number.setText("9999");
    button(phone, "拨号").performClick();
    await(() -> shows(phone, "号码不存在"));
    // Hang-up pressed after the call ended leaves its state and the registration alone.
    number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
    // Advances the main looper 3 s so any delayed work the key scheduled has run before the state
    // is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shows(phone, "号码不存在") && SipRuntime.get(app).isRegistered());
    number.setText("3000");
    button(phone, "拨号").performClick();
    await(() -> shows(phone, "无人接听"));

    // With a wrong password, reloadConfig makes the runtime register again, and the server's 403
    // is shown in the status.
    app.getSharedPreferences("arch", 0).edit().putString("sipPassword", "wrong").commit();
    SipRuntime.get(app).reloadConfig();
    await(() -> shows(phone, "SIP 注册失败 code=403 Forbidden"));
  }

  @Test
  public void incomingCallIsAnsweredOrCancelledOnThePhone() throws Exception {
    final SipPhoneActivity phone = open();
    await(() -> shows(phone, "SIP 已注册"));
    server.call("2000", "1001");
    // An incoming call shows the incoming-call state together with a visible answer button.
    await(() -> shows(phone, "来电") && button(phone, "接听").isShown());
    button(phone, "接听").performClick();
    await(() -> shows(phone, "通话中") && server.log.contains("CALL INVITE 200"));
    server.hangup();
    await(() -> shows(phone, "通话结束"));

    server.call("2000", "1001");
    await(() -> shows(phone, "来电"));
    server.cancel();
    // The cancelled INVITE is answered 487, and the call notification 4701 must be gone.
    await(() -> shows(phone, "已挂断") && server.log.contains("CALL INVITE 487"));
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4701));
  }

  @Test
  public void ringtoneOfAnIncomingCallGivesTheMusicVolumeBack() throws Exception {
    // The ringtone's volume handling is checked with this device model set.
    ShadowBuild.setModel("PNC370");
    // Registers the raw ringtone with ShadowMediaPlayer so the player can load it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.incoming_ringtone)),
        new ShadowMediaPlayer.MediaInfo());
    final AudioManager audio = app.getSystemService(AudioManager.class);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
    final SipPhoneActivity phone = open();
    await(() -> shows(phone, "SIP 已注册"));
    server.call("2000", "1001");
    // While ringing, the music stream is raised to 7, and it returns to the 2 set above once the
    // call is cancelled.
    await(() -> shows(phone, "来电") && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
    server.cancel();
    await(() -> shows(phone, "已挂断"));
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void incomingCallInTheBackgroundNotifiesAndOpensThePhone() throws Exception {
    final SipRuntime runtime = SipRuntime.get(app);
    // No activity is opened: the runtime registers on its own, as in the background.
    runtime.ensureStarted();
    await(runtime::isRegistered);
    server.call("2000", "1001");
    await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4701) != null);
    // The phone is started from the application context with "sip_incoming_call" set to true.
    final Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(SipPhoneActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("sip_incoming_call", false));
  }

  @Test
  public void menuEntrySevenOpensThePhone() {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Index 6 is the seventh menu entry counting from zero.
    new MenuClickListener(main, 6).onClick(new Button(main));
    assertEquals(SipPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  private SipPhoneActivity open() {
    screen = Robolectric.buildActivity(SipPhoneActivity.class).setup();
    return screen.get();
  }

  private static TextView button(SipPhoneActivity phone, String label) {
    // Finds the view by its label text in the phone's window.
    return DigitalTests.labelled(phone.getWindow().getDecorView(), label);
  }
}
