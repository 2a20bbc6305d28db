/*
 * Captures one row's widgets and a text so that MainActivity.updateSwitchRow can run later as a
 * posted task. Every field is passed through unchanged, in constructor order.
 */
package cn.pelredex.dmr;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.pelredex.nrl.MainActivity;

public final class ViewUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final Switch toggle;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout container;
    /**
     * Passed as the last argument without any check, so a null value reaches updateSwitchRow as
     * is.
     */
    public final String text;

    public ViewUpdateRunnable(MainActivity activity, Switch toggle, TextView titleView, TextView subtitleView, LinearLayout container, String text) {
        this.activity = activity;
        this.toggle = toggle;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.container = container;
        this.text = text;
    }

    @Override
    public void run() {
        MainActivity.updateSwitchRow(activity, toggle, titleView, subtitleView, container, text);
    }
}
