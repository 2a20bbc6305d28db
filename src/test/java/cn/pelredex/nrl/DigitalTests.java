package cn.pelredex.nrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tests' one set of shared steps: start the screen with prefs, wait on the main looper, find views and texts. */
public final class DigitalTests {
    private DigitalTests() {
    }

    /**
     * Launches MainActivity after writing the given key/value pairs into the migrated "arch" prefs. The
     * voice room does not connect at start: its connecting would disconnect the other modes.
     */
    public static MainActivity start(String... prefs) {
        new RadioSettings(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0).edit().putString("autoNetwork", "0");
        for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        e.commit();
        // The lists the test chose stand in for the ones the start loads and refreshes.
        String[][] dmr = ServerRegistry.servers, dstar = ReflectorList.servers, nxdn = NxdnConfig.servers;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("server-lists")) {
                try {
                    t.join(20000);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            }
        }
        ServerRegistry.servers = dmr;
        ReflectorList.servers = dstar;
        NxdnConfig.servers = nxdn;
        return a;
    }

    /**
     * Runs the main looper, its clock moving on 20 ms a round, until ok holds (20 s at most), and returns as soon as
     * it held: nothing runs between that check and the caller's next step.
     */
    public static void await(BooleanSupplier ok) {
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ok.getAsBoolean()) return;
            assertTrue("still not so after 20 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the activity's screen shows part anywhere (cards, panels or log). */
    public static boolean shows(Activity a, String part) {
        return find(a.getWindow().getDecorView(), part) != null;
    }

    public static String text(TextView view) {
        return view.getText().toString();
    }

    /** The views of the type under root, in the order they are laid out. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first TextView under root whose text contains part, or null. */
    public static TextView find(View root, String part) {
        for (TextView v : all(root, TextView.class)) if (text(v).contains(part)) return v;
        return null;
    }

    /** The first TextView (a button, a label) under root whose text is exactly label, or null. */
    public static TextView labelled(View root, String label) {
        for (TextView v : all(root, TextView.class)) if (text(v).equals(label)) return v;
        return null;
    }

    /** n samples of a 1 kHz tone at 8 kHz. */
    public static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
        return s;
    }
}
