/*
 * Expires one indexed slot held by MainActivity: once the slot's deadline has passed, it clears
 * that slot's flag and value under the slot lock and refreshes the slots; a later deadline
 * re-posts the same task instead.
 */
package cn.pelredex.nrl;

public final class SlotTimeoutTask implements Runnable {
    public final MainActivity activity;

    public final int index;

    public SlotTimeoutTask(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        synchronized (MainActivity.getSlotLock(activity)) {
            // 截止时间被延后时重新排期
            long extended = MainActivity.getSlotDeadlines(activity)[index] - System.currentTimeMillis();
            // Example: a deadline 500 ms ahead gives extended = 500, so the task runs again in 500
            // ms and the slot stays untouched.
            if (extended > 0) {
                MainActivity.getUiHandler(activity).postDelayed(this, extended);
                return;
            }
            MainActivity.getSlotFlags(activity)[index] = false;
            MainActivity.getSlotValues(activity)[index] = null;
        }
        // The refresh runs outside the lock, only after the slot was cleared.
        MainActivity.refreshSlots(activity);
    }
}
