/*
 * Polls shared broadcast state in ArchAppState while a dialog is showing, waiting for an action
 * recorded after startedAt. It reposts itself on the activity's UI handler every 300 ms until it
 * captures the action, times out, or finds the dialog closed.
 */
package cn.pelredex.nrl;

public final class BroadcastWaitTask implements Runnable {
        public final MainActivity activity;
        public final android.app.AlertDialog dialog;
        public final long startedAt;

        public BroadcastWaitTask(MainActivity activity, android.app.AlertDialog dialog, long startedAt) {
            this.activity = activity;
            this.dialog = dialog;
            this.startedAt = startedAt;
        }

        @Override
        public final void run() {
            // Once the dialog is closed, polling stops with no toast and no capture.
            if (!dialog.isShowing()) return;
            String action = ArchAppState.lastBroadcastAction;
            long at = ArchAppState.lastBroadcastAt;
            // Only a non-blank action stamped at or after startedAt counts, so a broadcast
            // recorded before the wait began (at < startedAt) is ignored.
            if (action != null && !action.trim().isEmpty() && at >= startedAt) {
                dialog.dismiss();
                MainActivity.addCapturedAction(activity, action.trim());
                return;
            }
            // The wait gives up after more than 20000 ms (20 seconds) past startedAt.
            if (System.currentTimeMillis() - startedAt > 20000L) {
                dialog.dismiss();
                MainActivity.showToast(activity, "没有收到广播，请手动添加 action");
                return;
            }
            MainActivity.getUiHandler(activity).postDelayed(this, 300L);
        }
    }
