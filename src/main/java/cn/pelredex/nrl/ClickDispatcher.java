/*
 * Routes a view click by mode to one of four static MainActivity handlers: 0 item, 1 entry, 2
 * option. Any other mode, including the 3 set by the Runnable[] constructor, goes to onActionClick
 * with the action array, and index is passed through unchanged.
 */
package cn.pelredex.nrl;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode, index; public final Object target;
    public ClickDispatcher(int index, Runnable[] actions) { mode = 3; this.index = index; target = actions; }
    public ClickDispatcher(MainActivity activity, int index, int mode) { this.mode = mode; target = activity; this.index = index; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: MainActivity.onItemClick((MainActivity) target, index, view); break;
            case 1: MainActivity.onEntryClick((MainActivity) target, index, view); break;
            case 2: MainActivity.onOptionClick((MainActivity) target, index, view); break;
            default: MainActivity.onActionClick(index, (Runnable[]) target, view);
        }
    }
}
