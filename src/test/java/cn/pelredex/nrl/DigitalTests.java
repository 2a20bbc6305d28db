package cn.pelredex.nrl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the digital-mode tests: start the screen with prefs, wait on the main looper, find texts. */
final class DigitalTests {
    private DigitalTests() {
    }

    /**
     * Launches MainActivity after writing the given key/value pairs into the migrated "arch" prefs. The
     * voice room does not connect at start: its connecting would disconnect the other modes.
     */
    static MainActivity start(String... prefs) {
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

    /** Runs the main looper until ok holds right after a run (10 s at most), so a passing state is not run past. */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail();
    }

    /** Whether the screen shows part anywhere (cards, panels or log). */
    static boolean shows(MainActivity a, String part) {
        return find(a.getWindow().getDecorView(), part) != null;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** The first TextView under root whose text contains part, or null. */
    static TextView find(View root, String part) {
        if (root instanceof TextView && text((TextView) root).contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** n samples of a 1 kHz tone at 8 kHz. */
    static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
        return s;
    }
}
