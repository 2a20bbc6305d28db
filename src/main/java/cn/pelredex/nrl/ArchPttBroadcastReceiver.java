/*
 * Turns PTT broadcasts into hardware transmit start and stop. onReceive records and logs each
 * action, checks the enable and background settings, and finds the action's type: first from the
 * custom map, then the built-in tables, then the name's suffix. For a toggle action it also reads
 * any explicit direction from the intent extras. startTx and stopTx use the static
 * ArchAppState.hwTx flag as the one transmit state. They pass each change to
 * MainActivity.dispatchHardwarePtt and fall back to a package-local overlay broadcast, while a
 * main-thread Handler runs the timeout stop that release can cancel.
 */
package cn.pelredex.nrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.Locale;

/**
 * Receives hardware PTT key broadcasts and starts or stops transmitting:
 * down starts, up stops, toggle switches. Transmission stops automatically after the PTT timeout.
 */
public class ArchPttBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fallback actions sent only to this app's own package when the activity does not report that
     * it handled the change.
     */
    private static final String ACT_OVERLAY_DOWN = "cn.pelredex.dmr.OVERLAY_PTT_DOWN";
    private static final String ACT_OVERLAY_UP = "cn.pelredex.dmr.OVERLAY_PTT_UP";

    private final Context appContext;
    /**
     * The handler runs on the main looper so the timeout stop runs on the main thread. autoStop is
     * one fixed instance so removeCallbacks can cancel exactly the pending timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoStop = () -> stopTx("TOT");

    /**
     * Does nothing when not transmitting, so repeated up events or a late timeout have no effect.
     * The flag is cleared before dispatch, so the state is already stopped even if dispatch
     * throws.
     */
    private void stopTx(String tag) {
        try { int state = TxLock.state; } catch (Throwable ignored) {}
        if (!ArchAppState.hwTx) return;
        boolean s = false;
        ArchAppState.hwTx = false;
        // Cancels the pending timeout so it cannot fire after a manual stop.
        try { handler.removeCallbacks(autoStop); } catch (Throwable ignored) {}
        try { s = MainActivity.dispatchHardwarePtt(false); } catch (Throwable ignored) {}
        // Fall back to a local broadcast when the activity did not handle it.
        if (!s) send(ACT_OVERLAY_UP);
    }

    /**
     * Stores the application context of the passed context; settings, package name and fallback
     * broadcasts all use it.
     */
    public ArchPttBroadcastReceiver(Context context) { this.appContext = context.getApplicationContext(); }
    public void release() { try { handler.removeCallbacks(autoStop); } catch (Throwable ignored) {} }

    /**
     * Every non-empty action is recorded and logged before the enable check, so the log shows
     * broadcasts even while external PTT is off. An unset extPttBackground counts as "1", which
     * allows background use.
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction(); if (action == null || action.length() == 0) return;
        RadioSettings settings = new RadioSettings(appContext);
        ArchAppState.lastBroadcastAction = action; ArchAppState.lastBroadcastAt = System.currentTimeMillis(); ArchAppState.lastKeySource = "bc";
        settings.logExtBroadcast(action + extraSummary(intent), "bc");
        if (!settings.isExtPttEnabled()) return;
        // Skip while in background unless background PTT is allowed.
        if (!"1".equals(settings.prefs.getString("extPttBackground", "1")) && !ArchAppState.visible) {
            settings.logExtBroadcast(action, "bc-bgskip");
            return;
        }
        // Custom mapping first, then built-in type, then suffix inference.
        String type = ArchPttBroadcast.customTypeOf(action, settings.prefs.getString("extBroadcastMap", ""));
        if (type == null) type = ArchPttBroadcast.typeOf(action);
        if (type == null) type = ArchPttBroadcast.inferType(action);
        // Actions no source can classify cause no change in transmit state.
        if (type == null) return;
        // A toggle action may still carry an explicit down/up in its extras.
        String act = intentEvent(intent);
        // Only toggle types look at the extras. For example, a toggle action carrying a KeyEvent
        // with ACTION_DOWN starts, ACTION_UP stops, and no direction flips the current state. D
        // and U types ignore the extras.
        if ("T".equals(type)) {
            if ("D".equals(act)) { startTx(settings, action); return; }
            if ("U".equals(act)) { stopTx("bc-up"); return; }
            toggleTx(settings, action);
            return;
        }
        if ("D".equals(type)) { startTx(settings, action); return; }
        if ("U".equals(type)) { stopTx("bc-up"); return; }
    }

    /**
     * Reads a down/up direction from the intent extras: a KeyEvent first, then action-like string,
     * integer and boolean extras. Returns "D" pressed / "U" released / null unknown.
     */
    private String intentEvent(Intent intent) {
        // Sources are tried in the order below, and the first one that yields a direction wins.
        // Each step catches its own exceptions, so a bad extra only skips that step.
        try {
            // 1) KeyEvent under the standard key-event extra.
            Parcelable ke = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? (Parcelable) KeyEventExtras.getKeyEvent(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Key actions other than down and up fall through to the next step.
            if (ke instanceof KeyEvent) {
                int a = ((KeyEvent) ke).getAction();
                if (a == KeyEvent.ACTION_DOWN) return "D";
                if (a == KeyEvent.ACTION_UP) return "U";
            }
        } catch (Throwable ignored) {}
        // 2) KeyEvent under any extra key.
        try {
            Bundle ex = intent.getExtras();
            // Reads every extra. If several hold a KeyEvent, the first one in the bundle's
            // iteration order decides.
            if (ex != null) for (String k : ex.keySet()) {
                Object v = ex.get(k);
                if (v instanceof KeyEvent) {
                    int a = ((KeyEvent) v).getAction();
                    if (a == KeyEvent.ACTION_DOWN) return "D";
                    if (a == KeyEvent.ACTION_UP) return "U";
                }
            }
        } catch (Throwable ignored) {}
        // 3) String-valued extras: action/keyAction/event/state=down/up.
        String[] strKeys = {"action", "keyAction", "key_action", "event", "keyEvent", "state", "android.intent.extra.KEY_ACTION"};
        for (String key : strKeys) {
            String v = null;
            try { v = intent.getStringExtra(key); } catch (Throwable ignored) {}
            if (v == null) continue;
            // Here "0" means down and "1" means up, the string forms of KeyEvent.ACTION_DOWN and
            // ACTION_UP. For example, state="released" gives "U".
            String x = v.trim().toLowerCase(Locale.US);
            if (x.equals("down") || x.equals("keydown") || x.equals("key_down") || x.equals("pressed") || x.equals("0")) return "D";
            if (x.equals("up") || x.equals("keyup") || x.equals("key_up") || x.equals("released") || x.equals("1")) return "U";
        }
        // 4) Integer-valued action/keyAction, using KeyEvent.ACTION_DOWN=0/ACTION_UP=1.
        String[] intKeys = {"action", "keyAction", "key_action", "keyCode", "keycode", "key_code", "android.intent.extra.KEY_ACTION"};
        for (String key : intKeys) {
            try {
                // The hasExtra check keeps an absent key from reaching the comparison with its
                // Integer.MIN_VALUE default.
                if (!intent.hasExtra(key)) continue;
                int v = intent.getIntExtra(key, Integer.MIN_VALUE);
                if (key.equals("action") || key.equals("keyAction") || key.equals("key_action") || key.equals("android.intent.extra.KEY_ACTION")) {
                    if (v == KeyEvent.ACTION_DOWN) return "D";
                    if (v == KeyEvent.ACTION_UP) return "U";
                }
            } catch (Throwable ignored) {}
        }
        // 5) Boolean extra.
        String[] boolKeys = {"down", "pressed", "isDown", "keyDown"};
        for (String key : boolKeys) {
            try {
                Bundle ex = intent.getExtras();
                if (ex != null && ex.containsKey(key)) {
                    Object v = ex.get(key);
                    // Only a real Boolean counts: true is down and false is up. Keys are tried in
                    // the order of boolKeys.
                    if (v instanceof Boolean) return ((Boolean) v) ? "D" : "U";
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Short summary of up to four extras for the broadcast log. */
    private String extraSummary(Intent intent) {
        try {
            // Returns "" when there are no extras or anything fails, so the log line holds just
            // the action.
            Bundle ex = intent.getExtras(); if (ex == null || ex.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(" {");
            Iterator<String> it = ex.keySet().iterator();
            // At most four keys are shown, and each value is cut to 80 characters plus an
            // ellipsis. For example, a single extra state=down gives " {state=down;}". A trailing
            // " …" means more keys were left out.
            for (int i = 0; i < 4 && it.hasNext(); i++) {
                String k = it.next(); Object v = ex.get(k); String vs = String.valueOf(v);
                if (vs.length() > 80) vs = vs.substring(0, 80) + "\u2026";
                sb.append(k).append('=').append(vs).append(';');
            }
            if (it.hasNext()) sb.append(" \u2026"); sb.append('}');
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    private void send(String action) {
        // setPackage limits delivery to this app's own receivers.
        try { Intent i = new Intent(action).setPackage(appContext.getPackageName()); appContext.sendBroadcast(i); } catch (Throwable ignored) {}
    }

    /**
     * The timeout is max(10, getPttTimeout()) seconds in milliseconds: a setting of 5 gives 10000
     * ms and 60 gives 60000 ms. Multiplying by 1000L does the math in long. A repeated down
     * returns early, so it does not restart the timer. Any earlier timer is removed before
     * posting, so only one is pending.
     */
    private void startTx(RadioSettings settings, String action) {
        if (ArchAppState.hwTx) return; // Ignore duplicate press.
        try { int state = TxLock.state; } catch (Throwable ignored) {}
        // The flag is set before dispatch and stays set even when neither the activity nor the
        // fallback broadcast confirms the start.
        ArchAppState.hwTx = true;
        boolean s = false;
        try { s = MainActivity.dispatchHardwarePtt(true); } catch (Throwable ignored) {}
        // Fall back to a local broadcast when the activity did not handle it.
        if (!s) send(ACT_OVERLAY_DOWN);
        // Stop automatically after the PTT timeout, at least 10 seconds.
        try { handler.removeCallbacks(autoStop); handler.postDelayed(autoStop, Math.max(10, settings.getPttTimeout()) * 1000L); } catch (Throwable ignored) {}
    }

    /**
     * The choice depends on hwTx alone, so a toggle after a timeout stop starts transmitting
     * again.
     */
    private void toggleTx(RadioSettings settings, String action) {
        if (ArchAppState.hwTx) stopTx("bc-toggle");
        else startTx(settings, action);
    }
}
