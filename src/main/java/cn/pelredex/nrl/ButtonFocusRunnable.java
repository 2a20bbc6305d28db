/*
 * Deferred button action: mode 0 runs MainActivity.prepareButton on the button, and any other mode
 * requests focus for it.
 */
package cn.pelredex.nrl;

import android.widget.Button;

public final class ButtonFocusRunnable implements Runnable {
    public final int mode;
    public final Button button;

    public ButtonFocusRunnable(Button button, int mode) {
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.prepareButton(button);
                return;
            default:
                button.requestFocus();
                return;
        }
    }
}
