/*
 * Runnable that refreshes the two level sliders and their labels from the current settings; only
 * kind 0 does anything, and any other kind returns without effect.
 */
package cn.pelredex.nrl;

import android.widget.SeekBar;
import android.widget.TextView;

public final class AgcSliderRefreshTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public AgcSliderRefreshTask(Object target, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // With AGC on, both sliders are disabled so the TX and RX levels can't be changed
                // by hand, and both labels show the AGC text instead of a formatted level.
                boolean agcManaged = MainActivity.getSettings(activity).isAgc();
                ((SeekBar) first).setEnabled(!agcManaged);
                ((SeekBar) second).setEnabled(!agcManaged);
                // The third view shows the TX level and the fourth the RX level; settings are read
                // again for each label rather than cached.
                String gainText = agcManaged ? "AGC 接管中" : MainActivity.formatLevel(activity, MainActivity.getSettings(activity).getTxDb());
                ((TextView) third).setText(gainText);
                String volumeText = agcManaged ? "AGC 接管中" : MainActivity.formatLevel(activity, MainActivity.getSettings(activity).getRxDb());
                ((TextView) fourth).setText(volumeText);
                return;
            }
        }
    }
}
