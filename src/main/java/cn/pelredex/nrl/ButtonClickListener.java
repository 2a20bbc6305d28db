/*
 * Routes a click by action: 0 passes the task and the clicked view to
 * MainActivity.handleDispatchClick, and any other value hands the task to MainActivity.postToUi.
 */
package cn.pelredex.nrl;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final EffectReleaseTask task;

    public ButtonClickListener(MainActivity activity, EffectReleaseTask task, int action) {
        this.action = action;
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                MainActivity.handleDispatchClick(activity, task, view);
                return;
            }
            default: {
                MainActivity.postToUi(activity, task);
                return;
            }
        }
    }
}
