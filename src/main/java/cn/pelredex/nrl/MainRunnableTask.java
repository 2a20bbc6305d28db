/*
 * Forwards the stored callback to MainActivity. Action 0 goes through postToUi and any other value
 * through runOnUi, each given the activity passed at construction.
 */
package cn.pelredex.nrl;

/** 把 Runnable 转交给 MainActivity 处理的固定任务。 */
public final class MainRunnableTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Runnable callback;

    public MainRunnableTask(MainActivity activity, Runnable callback, int action) {
        this.action = action;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                MainActivity.postToUi(activity, callback);
                break;
            default:
                MainActivity.runOnUi(activity, callback);
                break;
        }
    }
}
