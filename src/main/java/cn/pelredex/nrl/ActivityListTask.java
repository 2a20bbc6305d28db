/*
 * Runnable that passes a list to MainActivity: mode 0 calls showItems and any other mode calls
 * updateItems. The mode is fixed at construction, so an instance always takes the same branch.
 */
package cn.pelredex.nrl;

import java.util.List;

public final class ActivityListTask implements java.lang.Runnable {
    public final int mode;
    public final MainActivity activity;
    public final List items;
    public ActivityListTask(final MainActivity activity, final List items, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.showItems(this.activity, this.items);
                return;
            default:
                MainActivity.updateItems(this.activity, this.items);
                return;
        }
    }
}
