/*
 * After a key press is seen during binding, waits six seconds for a matching release record in
 * settings, then binds the key as hold-to-transmit or reports failure. It reposts itself every 300
 * ms on the UI handler until the window ends, and it checks the log only once, after the window
 * has passed.
 */
package cn.pelredex.nrl;

import android.app.AlertDialog;

/** 按键按下、等待松开信号期间的固定回调。 */
public final class KeyReleaseWaiter implements Runnable {
    public final MainActivity activity;
    /**
     * Shared with whoever created this task; a true first element stops the wait without
     * dismissing the dialog.
     */
    public final boolean[] flags;
    public final AlertDialog dialog; public final long startTime;
    public final int code; public final String text;
    public KeyReleaseWaiter(MainActivity activity, boolean[] flags, AlertDialog dialog, long startTime, int code, String text) {
        this.activity = activity; this.flags = flags; this.dialog = dialog; this.startTime = startTime;
        this.code = code; this.text = text;
    }
    @Override public final void run() {
        if (flags[0] || !dialog.isShowing()) return;
        if (System.currentTimeMillis() - startTime < 6000L) {
            MainActivity.getUiHandler(activity).postDelayed(this, 300L);
            return;
        }
        try {
            String t = MainActivity.getSettings(activity).prefs.getString("extKeyLog", "");
            int c = MainActivity.getSettings(activity).getIntPref(0, "extKeyLogCode");
            long at = 0; try { at = Long.parseLong(MainActivity.getSettings(activity).prefs.getString("extKeyLogAt", "0")); } catch (Throwable x) {}
            // For code 24, the stored code must be 24, its timestamp must be later than startTime
            // and the log text must contain "24|UP".
            if (c == code && at > startTime && t != null && t.contains(code + "|UP")) {
                dialog.dismiss();
                MainActivity.bindPttKey(code, activity, text);
                MainActivity.showToast(activity, "检测到松开信号，已按“按住发射”绑定");
                return;
            }
        } catch (Throwable ignore) {}
        // Any mismatch or exception ends here: the dialog is dismissed and the failure is
        // reported.
        dialog.dismiss();
        MainActivity.showKeyBindFailed(code, activity, text);
    }
}
