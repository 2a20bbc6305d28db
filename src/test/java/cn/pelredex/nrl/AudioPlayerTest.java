package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    static final List<short[]> written = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      synchronized (written) {
        written.add(Arrays.copyOfRange(data, offset, offset + size));
      }
      return size;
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

  private static MainActivity start(String key, String value) {
    RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString(key, value).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
    }
    return out;
  }

  private static View viewWithText(View root, String text) {
    for (TextView v : find(root, TextView.class, new ArrayList<>())) if (text.contentEquals(v.getText())) return v;
    throw new AssertionError(text);
  }

  @Test
  public void heldPttSendsTheMicrophoneAtTheSavedGainToTheCaptureHandler() throws Exception {
    MainActivity a = start("txDb", "6");
    View ptt = (View) viewWithText(a.getWindow().getDecorView(), "PTT").getParent();

    ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    AudioPlayer engine = MainActivity.getAudioPlayer(a);
    assertTrue(MainActivity.isTransmitting(a));
    MainActivityCallbacks route = (MainActivityCallbacks) engine.micCallback;
    assertSame(a, route.activity);
    assertEquals(4, route.kind);
    // 1000 at +6 dB is 1995: -24.3 dBFS on the level meter.
    double expected = 20 * Math.log10(1995 / 32768.0);
    for (int i = 0; i < 100 && Math.abs(AudioUtil.levelDb - expected) > 0.05; i++) Thread.sleep(20);
    assertEquals(expected, AudioUtil.levelDb, 0.05);
    assertTrue(AudioUtil.isCapturing());

    ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    assertFalse(MainActivity.isTransmitting(a));
    assertFalse(engine.micStarted);
  }

  @Test
  public void receivedVoiceIsWrittenAtTheSavedVolumeButNotWhileTransmitting() {
    MainActivity a = start("rxDb", "-6");
    new MainActivityCallbacks(a, 5).accept(new short[] {2000, -2000, 0, 400});

    assertEquals(1, TrackTap.written.size());
    assertTrue(Arrays.equals(new short[] {1002, -1002, 0, 200}, TrackTap.written.get(0)));
    assertTrue(AudioUtil.isPlaying());
    assertEquals(20 * Math.log10(1002 / 32768.0), AudioUtil.peakDb, 0.05);

    MainActivity.setTransmitting(a, true);
    new MainActivityCallbacks(a, 5).accept(new short[] {2000});
    MainActivity.setTransmitting(a, false);
    assertEquals(1, TrackTap.written.size());
  }

  @Test
  public void audioSettingsSaveAndApplyGainVolumeAndAgc() {
    MainActivity a = start("agc", "0");
    viewWithText(a.getWindow().getDecorView(), "音频").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View box = dialog.getWindow().getDecorView();
    List<SeekBar> bars = find(box, SeekBar.class, new ArrayList<>());
    Switch agc = find(box, Switch.class, new ArrayList<>()).get(0);

    bars.get(0).setProgress(36);
    bars.get(1).setProgress(20);
    shadowOf(Looper.getMainLooper()).idle();
    RadioSettings settings = MainActivity.getSettings(a);
    assertEquals(6, settings.getTxDb());
    assertEquals(-10, settings.getRxDb());
    viewWithText(box, "+6 dB");
    AudioPlayer engine = MainActivity.getAudioPlayer(a);
    assertEquals(1.995f, engine.micGain, 0.001f);
    assertEquals(0.316f, engine.playbackGain, 0.001f);

    agc.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(settings.isAgc());
    assertTrue(engine.agcEnabled && engine.filterEnabled);
    assertFalse(bars.get(0).isEnabled() || bars.get(1).isEnabled());
    assertEquals(2, find(box, TextView.class, new ArrayList<>()).stream().filter(v -> "AGC 接管中".contentEquals(v.getText())).count());
  }
}
