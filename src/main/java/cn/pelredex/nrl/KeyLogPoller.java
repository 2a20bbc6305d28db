/*
 * Polls settings every 400 ms on MainActivity's UI handler while a key-binding dialog is open. It
 * hands the first fresh key code recorded by the accessibility source to
 * MainActivity.onKeyCaptured and then stops.
 */
package cn.pelredex.nrl;

import android.app.AlertDialog;

/** 按键绑定等待轮询的固定回调。 */
public final class KeyLogPoller implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final long startTime;
    /**
     * Starts at -1 so that any positive code can match on the first poll.
     */
    public int lastCode;
    public KeyLogPoller(MainActivity activity, AlertDialog dialog, long startTime) {
        this.activity = activity; this.dialog = dialog; this.startTime = startTime; this.lastCode = -1;
    }
    @Override public final void run() {
        if (!dialog.isShowing()) return;
        try {
            MainActivity a = activity;
            int code = MainActivity.getSettings(a).getIntPref(0, "extKeyLogCode");
            String src = MainActivity.getSettings(a).prefs.getString("extKeyLogSource", "");
            // A missing or unparsable timestamp leaves t at 0, which fails the later-than-start
            // test whenever startTime is positive.
            long t = 0; try { t = Long.parseLong(MainActivity.getSettings(a).prefs.getString("extKeyLogAt", "0")); } catch (Throwable x) {}
            // Needs a positive code, a timestamp later than the dialog's start and the "a11y"
            // source, so records written before the dialog opened are ignored.
            if (code > 0 && t > startTime && code != lastCode && "a11y".equals(src)) {
                this.lastCode = code;
                dialog.dismiss();
                MainActivity.showToast(a, "已从无障碍服务捕获按键");
                MainActivity.onKeyCaptured(a, code);
                return;
            }
        } catch (Throwable ignore) {}
        // Reached on no match or on any exception; polling stops only once the dialog is no longer
        // showing.
        MainActivity.getUiHandler(activity).postDelayed(this, 400L);
    }
}
