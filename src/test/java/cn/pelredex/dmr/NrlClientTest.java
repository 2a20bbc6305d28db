/*
 * Robolectric tests that drive the NRL mode through MainActivity's own views. Each test builds the
 * activity and fills the NRL connect dialog so it points at an NrlServer on loopback. A separate
 * UDP socket acts as a second station talking to that server. Assertions poll screen text through
 * the DigitalTests await and shows helpers, and settle() advances the main looper so delayed
 * post-connect requests fire.
 */
package cn.pelredex.dmr;

import static cn.pelredex.nrl.DigitalTests.all;
import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.labelled;
import static cn.pelredex.nrl.DigitalTests.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pelredex.nrl.FmoOpus;
import cn.pelredex.nrl.MainActivity;
import cn.pelredex.stubs.NrlServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The NRL mode from the screen against the NRL2 stand-in, with a second station on plain UDP. */
@RunWith(RobolectricTestRunner.class)
public class NrlClientTest {
  private NrlServer server;
  /**
   * Bound to an ephemeral loopback port; the 5 s timeout makes every receive in these tests fail
   * rather than hang.
   */
  private DatagramSocket station;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // LinkedHashMap keeps room 10 before room 20, and the row order asserted below depends on
    // that.
    final Map<Integer, String> rooms = new LinkedHashMap<>();
    rooms.put(10, "大厅");
    rooms.put(20, "技术");
    server = new NrlServer(rooms);
    station = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    station.setSoTimeout(5000);
    // commit() writes synchronously, so showNrl is already "1" in the arch preferences when the
    // activity is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString("showNrl", "1").commit();
  }

  @After
  public void stop() {
    // Resets the client only if a test built an activity, and does so before the sockets it talks
    // to are closed.
    if (activity != null) MainActivity.getNrlClient(activity).reset();
    station.close();
    server.close();
  }

  @Test
  public void connectShowsTheRoomsAndJoinsTheChosenOne() throws Exception {
    connect("127.0.0.1");
    // Connected means the status reads 空闲 and the join of the first room, 大厅, was shown.
    await(() -> "空闲".contentEquals(MainActivity.getNrlStatusView(activity).getText()) && shows(activity, "NRL 已切换: 大厅"));
    final ViewGroup rows = MainActivity.getChannelSelector(activity).view;
    assertEquals(2, rows.getChildCount());
    assertEquals("技术 · 20", ((TextView) rows.getChildAt(1)).getText().toString());
    assertEquals("当前房间: 大厅 · 10", MainActivity.getRoomLabel(activity).getText().toString());
    // Lets the post-connect follow-ups run and be answered before the room is switched.
    settle();
    rows.getChildAt(1).performClick();
    await(() -> shows(activity, "NRL 已切换: 技术"));
    assertEquals("群组: 技术 · 20", MainActivity.getNrlGroupView(activity).getText().toString());
    assertEquals("当前房间: 技术 · 20", MainActivity.getRoomLabel(activity).getText().toString());
    // The server name typed into the form is persisted under nrlServerName.
    assertEquals("Stand-in", activity.getSharedPreferences("arch", 0).getString("nrlServerName", ""));
    // A join the server refuses leaves the group as it was.
    MainActivity.getChannelSelector(activity).select(99);
    // Room 99 is not among the server's rooms, and the refusal text 无权限 is expected back.
    await(() -> shows(activity, "NRL 切换失败: 无权限"));
    // nrlGroup still holds 20 from the earlier successful switch.
    assertEquals("20", activity.getSharedPreferences("arch", 0).getString("nrlGroup", ""));
  }

  @Test
  public void roomVoiceInAlawAndOpusShowsItsTalker() throws Exception {
    joinedStation();
    final byte[] alaw = new byte[160];
    // 160 bytes of one fixed value, sent as the type-1 payload.
    Arrays.fill(alaw, (byte) 0xA5);
    send(NrlServer.packet(1, "BG2XYZ", 7, alaw));
    await(() -> "BG2XYZ-7".contentEquals(MainActivity.getFirstCallLabel(activity).getText()));
    assertEquals("接收中", MainActivity.getFirstStateLabel(activity).getText().toString());
    final short[] tone = new short[320];
    for (int i = 0; i < tone.length; i++) tone[i] = (short) (6000 * Math.sin(i * 0.3));
    // Type 8 carries 320 samples of a sine encoded by FmoOpus at 16000; the talker label must
    // switch to BG3OPS-1.
    send(NrlServer.packet(8, "BG3OPS", 1, new FmoOpus(16000).encode(tone)));
    await(() -> "BG3OPS-1".contentEquals(MainActivity.getFirstCallLabel(activity).getText()));
    assertTrue(shows(activity, "NRL 接收: BG2XYZ-7"));
    // Two idle seconds on the main looper let the talker display fall back to 等待呼叫.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("等待呼叫", MainActivity.getFirstCallLabel(activity).getText().toString());
  }

  @Test
  public void voiceSentStraightToOurPortByAnotherSenderIsIgnored() throws Exception {
    joinedStation();
    final byte[] other = NrlServer.packet(1, "BG4OTH", 3, new byte[160]);
    // Sent from the station straight to the client's local port, bypassing the server. Only the
    // packet relayed by the server afterwards may appear.
    station.send(new DatagramPacket(other, other.length, InetAddress.getLoopbackAddress(), MainActivity.getNrlClient(activity).socket.getLocalPort()));
    send(NrlServer.packet(1, "BG2XYZ", 7, new byte[160]));
    await(() -> shows(activity, "NRL 接收: BG2XYZ-7"));
    assertFalse(shows(activity, "BG4OTH"));
  }

  @Test
  public void pttSendsOurVoiceToTheRoom() throws Exception {
    joinedStation();
    // A touch-down on any view starts PTT through MainActivity.handleTouch.
    MainActivity.handleTouch(new View(activity), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    final DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
    // Receives until byte 20 equals 1, discarding relayed packets with another value there.
    do station.receive(in); while (in.getData()[20] != 1);
    MainActivity.handleTouch(new View(activity), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    // A 48-byte header plus 160 payload bytes. The callsign comes out as BA1NRL at 24-29 although
    // the form held ba1nrl, and byte 30 is 1.
    assertEquals(48 + 160, in.getLength());
    assertEquals("BA1NRL", new String(in.getData(), 24, 6, "US-ASCII"));
    assertEquals(1, in.getData()[30]);
  }

  @Test
  public void unreachableServerEndsInTheFailedState() {
    // .invalid is a reserved top-level domain, so this host name never resolves.
    connect("nrl.invalid");
    await(() -> "未连接".contentEquals(MainActivity.getNrlStatusView(activity).getText()) && shows(activity, "NRL 连接失败: "));
    assertEquals("未登录", MainActivity.getNrlHintView(activity).getText().toString());
  }

  /** The menu's NRL entry, then the form: a custom server at host (the stand-in's port), our NRL callsign. */
  private void connect(String host) {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    labelled(activity.getWindow().getDecorView(), "NRL").performClick();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    final View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // The fields in layout order are server name, host, port and callsign.
    final List<EditText> fields = all(form, EditText.class);
    fields.get(0).setText("Stand-in");
    fields.get(1).setText(host);
    fields.get(2).setText(String.valueOf(server.port()));
    fields.get(3).setText("ba1nrl");
    // Sets the second spinner on the form to its first entry.
    all(form, Spinner.class).get(1).setSelection(0);
    labelled(form, "连接").performClick();
  }

  /** The app connected and in room 10; the second station joins room 10 too. */
  private void joinedStation() throws Exception {
    connect("127.0.0.1");
    await(() -> shows(activity, "NRL 已切换: 大厅"));
    settle();
    // A type-7 packet whose payload is byte 1 followed by room 10 as a big-endian int,
    // ByteBuffer's default order. The server's reply must carry 1 at byte 48, right after the
    // 48-byte header.
    send(NrlServer.packet(7, "BG2XYZ", 7, ByteBuffer.allocate(5).put((byte) 1).putInt(10).array()));
    final DatagramPacket ack = new DatagramPacket(new byte[512], 512);
    station.receive(ack);
    assertEquals(1, ack.getData()[48]);
  }

  private void send(byte[] packet) throws Exception {
    station.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), server.port()));
  }

  /** Lets the follow-ups 0.7 s and 2.6 s after connecting (list request, rejoin) run and answer. */
  private void settle() throws InterruptedException {
    // Three virtual seconds cover both follow-ups. The real 300 ms sleep lets the server's UDP
    // replies arrive, and the final idle runs whatever they posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
