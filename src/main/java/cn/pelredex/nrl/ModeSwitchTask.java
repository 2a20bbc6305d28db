/*
 * Runs one MainActivity mode call, chosen by which constructor built the task. The (int, boolean)
 * constructor sets mode to 1 and leads to applyMode; the (boolean, int) constructor sets mode to 0
 * and leads to switchMode. Both calls get value and enabled.
 */
package cn.pelredex.nrl;

/** 模式开关固定回调代替 lambda：切模式（Runnable） */
public final class ModeSwitchTask implements Runnable {
    /**
     * Selects the call to make and is not a mode number; the mode argument is kept in value.
     */
    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;
    public ModeSwitchTask(MainActivity activity, int mode, boolean enabled) {
        this.mode = 1; this.activity = activity; this.value = mode; this.enabled = enabled;
    }
    public final int value;
    public ModeSwitchTask(MainActivity activity, boolean enabled, int mode) {
        this.mode = 0; this.activity = activity; this.enabled = enabled; this.value = mode;
    }
    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity.switchMode(activity, value, enabled);
                break;
            default:
                MainActivity.applyMode(activity, value, enabled);
                break;
        }
    }
}
