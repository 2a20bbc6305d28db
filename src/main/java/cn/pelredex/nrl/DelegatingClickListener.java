/*
 * Routes a view click to one of two static MainActivity handlers, passing along the stored
 * Runnable and the clicked view, so one listener class can serve both actions.
 */
package cn.pelredex.nrl;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    /** 0=MainActivity.onPrimaryActionClick; 其他=MainActivity.onSecondaryActionClick */
    public final int mode;
    public final Runnable action;
    public DelegatingClickListener(Runnable action, int mode) { this.mode = mode; this.action = action; }
    @Override public final void onClick(View v) {
        // Mode 0 goes to the primary handler; every other value, including negative ones, goes to
        // the secondary handler.
        switch (this.mode) {
            case 0: MainActivity.onPrimaryActionClick(this.action, v); return;
            default: MainActivity.onSecondaryActionClick(this.action, v); return;
        }
    }
}
