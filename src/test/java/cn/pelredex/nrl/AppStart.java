/*
 * Brings up local servers for each protocol the app speaks, all created before the activity is
 * built, then launches MainActivity and lets it run in real time. A single AccountApi is shared by
 * the web, voice-room and HBP servers. The wait loop steps Robolectric's main looper and the wall
 * clock together, so the app's main-thread tasks and the servers' socket threads both make
 * progress. Afterwards the decor view is rendered to a PNG, and a walk of the view tree writes
 * every visible text to a file and to stdout.
 */
package cn.pelredex.nrl;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.AprsServer;
import cn.pelredex.stubs.DcsReflector;
import cn.pelredex.stubs.FmoServer;
import cn.pelredex.stubs.HbpMaster;
import cn.pelredex.stubs.NrlRegistration;
import cn.pelredex.stubs.NrlServer;
import cn.pelredex.stubs.NxdnReflector;
import cn.pelredex.stubs.OtaUpdates;
import cn.pelredex.stubs.SipServer;
import cn.pelredex.stubs.VoiceRoomServer;
import cn.pelredex.stubs.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (not part of the test run): starts the stand-in servers, launches
 * MainActivity under Robolectric the way the launcher does, keeps it running for -Dstart.seconds (default 10), then writes what the
 * screen shows to target/screen.png and target/screen.txt.
 * Run: mvn -B -ntp test -Dtest=AppStart -Dstart.seconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {

  @Test
  public void start() throws Exception {
    AccountApi accounts = new AccountApi();
    WebServer web = WebServer.start();
    // Every path under /api/account/ goes to this one AccountApi instance, the same object later
    // handed to the voice-room server and to both HBP masters.
    web.handle("/api/account/", accounts);
    web.handle("/user/reg/create", new NrlRegistration());
    web.handle("/ota/", new OtaUpdates(Paths.get("target", "ota-update.apk"), 3, "1.0.2"));
    new VoiceRoomServer(accounts);
    new FmoServer(web, 18831);
    // Two HBP masters, on ports 62030 and 62130, check logins against the same account map.
    new HbpMaster(62030, accounts);
    new HbpMaster(62130, accounts);
    new DcsReflector(30051, "DCS901", "ABC");
    new NxdnReflector(41400, 46002);
    new AprsServer(14580);
    SipServer sip = SipServer.start();
    sip.addUser("1001", "secret");
    sip.addPhone("2000");
    System.out.println("SIP stand-in on 127.0.0.1:" + sip.port + " (user 1001, password secret; far-end phone 2000)");
    // A LinkedHashMap keeps insertion order, so the NRL server receives room 1004 before room
    // 46002.
    Map<Integer, String> rooms = new LinkedHashMap<>();
    rooms.put(1004, "本机测试");
    rooms.put(46002, "二区");
    System.out.println("NRL2 stand-in on 127.0.0.1:" + new NrlServer(rooms).port());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // This is a wall-clock deadline: with the default of 10 seconds, end is now plus 10000 ms.
    long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
    while (System.currentTimeMillis() < end) {
      // Each pass moves the looper's virtual clock forward 100 ms and runs whatever fell due, then
      // sleeps 100 ms of real time; without the idle, work posted to the main thread would never
      // run, and without the sleep the server threads would get no time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's size after layout; NATIVE graphics mode is what makes draw
    // produce real pixels rather than a blank image.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    StringBuilder texts = new StringBuilder();
    collectTexts(root, texts);
    Files.write(new File("target/screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
    System.out.print(texts);
  }

  /**
   * Pre-order, depth-first walk: a view that is INVISIBLE or GONE is skipped together with all its
   * children. Every non-empty TextView, including buttons, adds one line, in child order.
   */
  private static void collectTexts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
  }
}
