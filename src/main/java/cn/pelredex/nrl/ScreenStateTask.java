/*
 * Wraps one MainActivity state update and its boolean argument as a Runnable. Actions 0 to 3 pick
 * specific updaters, and any other value falls back to updateControlsState.
 */
package cn.pelredex.nrl;

public final class ScreenStateTask implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int action;

    public ScreenStateTask(MainActivity activity, boolean flag, int action) {
        this.action = action;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: MainActivity.updateStatusFlag(activity, flag); break;
            case 1: MainActivity.updateButtonState(activity, flag); break;
            case 2: MainActivity.updatePanelState(activity, flag); break;
            case 3: MainActivity.updateIndicatorState(activity, flag); break;
            default: MainActivity.updateControlsState(activity, flag); break;
        }
    }
}
