/*
 * Tests AudioPlayer's microphone and playback paths under Robolectric. The shadow TrackTap keeps
 * every block of samples the app writes to an AudioTrack. setUp installs a microphone that returns
 * a steady 1000 at real-time pace. The tests set gain preferences before the activity is built,
 * then measure the level meter, the peak of played samples and the engine's gain fields. tearDown
 * clears both the microphone source and the written samples so that no test sees another's audio.
 */
package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.all;
import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.labelled;
import static cn.pelredex.nrl.DigitalTests.shows;
import static cn.pelredex.nrl.DigitalTests.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.HbpMaster;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.TrackTap.class)
public class AudioPlayerTest {

  /** AudioTrack.write(short[]) reaches no shadow of its own; this one keeps what was written. */
  @Implements(AudioTrack.class)
  public static class TrackTap extends ShadowAudioTrack {
    /**
     * The list is static and shared: the audio thread appends while the test thread reads it in
     * peak(), so both sides lock on it.
     */
    static final List<short[]> written = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      synchronized (written) {
        written.add(Arrays.copyOfRange(data, offset, offset + size));
      }
      return size;
    }

    /**
     * Gives the largest absolute sample written so far, or 0 if nothing has been written; shorts
     * widen to int, so -32768 becomes 32768 without overflow.
     */
    static int peak() {
      int peak = 0;
      synchronized (written) {
        for (short[] w : written) for (short v : w) peak = Math.max(peak, Math.abs(v));
      }
      return peak;
    }
  }

  /** The microphone: a steady 1000 in real time (160 samples per 20 ms). */
  @Before
  public void setUp() {
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        Arrays.fill(data, offset, offset + size, (short) 1000);
        try {
          // Sleeping size / 8 ms gives 8 samples per millisecond, so 160 samples take 20 ms; if
          // interrupted, the read reports 0 samples.
          Thread.sleep(size / 8);
        } catch (InterruptedException e) {
          return 0;
        }
        return size;
      }
    });
  }

  @After
  public void tearDown() {
    ShadowAudioRecord.clearSource();
    TrackTap.written.clear();
  }

  /**
   * The preference is committed before setup so that the activity reads it when it is created.
   */
  private static MainActivity start(String key, String value) {
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString(key, value).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void touch(View ptt, int action) {
    ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  /** A far station's call on the talkgroup: one burst of a 1 kHz tone peaking at 8000. */
  private static void call(HbpClient station) {
    station.startTransmit();
    station.sendVoiceFrame(new Md380Vocoder(null).encode(tone(480), 9));
    station.endTransmit();
  }

  @Test
  public void heldPttSendsTheMicrophoneAtTheSavedGainToTheCaptureHandler() throws Exception {
    MainActivity a = start("txDb", "6");
    // The touchable PTT control is the parent of the view whose text is "PTT".
    View ptt = (View) labelled(a.getWindow().getDecorView(), "PTT").getParent();

    touch(ptt, MotionEvent.ACTION_DOWN);
    AudioPlayer engine = MainActivity.getAudioPlayer(a);
    assertTrue(MainActivity.isTransmitting(a));
    // The engine's microphone callback has to be a MainActivityCallbacks aimed at this activity,
    // with kind 4.
    MainActivityCallbacks route = (MainActivityCallbacks) engine.micCallback;
    assertSame(a, route.activity);
    assertEquals(4, route.kind);
    // 1000 at +6 dB is 1995: -24.3 dBFS on the level meter.
    double expected = 20 * Math.log10(1995 / 32768.0);
    await(() -> Math.abs(AudioUtil.levelDb - expected) < 0.05);
    assertTrue(AudioUtil.isCapturing());

    touch(ptt, MotionEvent.ACTION_UP);
    assertFalse(MainActivity.isTransmitting(a));
    assertFalse(engine.micStarted);
  }

  @Test
  public void aStationHeardOnTheDigitalLinkPlaysAtTheSavedVolumeButNotWhileWeTransmit() throws Exception {
    // The server list is replaced with a single entry that points at the local master on port
    // 62235.
    ServerRegistry.servers = new String[][] {{"ARCH", "ARCH", "127.0.0.1", "62235"}};
    AccountApi accounts = new AccountApi();
    // Two accounts, BG4600001 and BG4600002, each with an empty password.
    for (int id : new int[] {4600001, 4600002}) accounts.accounts.put("BG" + id, new JSONObject().put("dmrId", id).put("password", ""));
    try (HbpMaster master = new HbpMaster(62235, accounts)) {
      MainActivity a = DigitalTests.start("rxDb", "-6", "callsign", "BG0ABC", "dmrid", "4600001", "tg", "46001");
      MainActivity.connectMode(a, "Digital", true);
      // A second HBP client with id 4600002 joins talkgroup 46001 and plays the far station.
      HbpClient station = new HbpClient("localhost", 62235, 460000201, 4600002, 46001, 9, 2, 1, "BD7XYZ", "", "", false, null);
      station.connect();
      await(() -> shows(a, "数字中继 已连接") && station.isConnected());
      View ptt = (View) labelled(a.getWindow().getDecorView(), "PTT").getParent();

      touch(ptt, MotionEvent.ACTION_DOWN);
      call(station);
      // The test waits for the end-of-call status so the whole call is heard while PTT is still
      // held; nothing may reach the track during it.
      await(() -> shows(a, "数字中继 通话结束: "));
      touch(ptt, MotionEvent.ACTION_UP);
      assertEquals(0, TrackTap.peak());

      // With PTT released, the same call must now reach the AudioTrack.
      call(station);
      // -6 dB halves the tone's peak (8191 as the vocoder gives it back).
      await(() -> TrackTap.peak() > 0);
      // 10^(−6/20) ≈ 0.501, so 8191 drops to about 4095, within a tolerance of 100.
      assertEquals(8191 / 2, TrackTap.peak(), 100);
      station.shutdown();
      MainActivity.disconnectDigital(a);
    }
  }

  @Test
  public void audioSettingsSaveAndApplyGainVolumeAndAgc() {
    // AGC starts off, so both sliders begin enabled.
    MainActivity a = start("agc", "0");
    labelled(a.getWindow().getDecorView(), "音频").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View box = dialog.getWindow().getDecorView();
    List<SeekBar> bars = all(box, SeekBar.class);
    Switch agc = all(box, Switch.class).get(0);

    // Both readings fit dB = progress − 30: 36 gives +6 and 20 gives −10.
    bars.get(0).setProgress(36);
    bars.get(1).setProgress(20);
    shadowOf(Looper.getMainLooper()).idle();
    RadioSettings settings = MainActivity.getSettings(a);
    assertEquals(6, settings.getTxDb());
    assertEquals(-10, settings.getRxDb());
    assertNotNull(labelled(box, "+6 dB"));
    AudioPlayer engine = MainActivity.getAudioPlayer(a);
    // The engine gets linear factors: 10^(6/20) ≈ 1.995 for the microphone and 10^(−10/20) ≈ 0.316
    // for playback.
    assertEquals(1.995f, engine.micGain, 0.001f);
    assertEquals(0.316f, engine.playbackGain, 0.001f);

    agc.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(settings.isAgc());
    assertTrue(engine.agcEnabled && engine.filterEnabled);
    // With AGC on, both sliders are disabled and the notice text appears twice.
    assertFalse(bars.get(0).isEnabled() || bars.get(1).isEnabled());
    assertEquals(2, all(box, TextView.class).stream().filter(v -> "AGC 接管中".contentEquals(v.getText())).count());
  }
}
