package cn.pelredex.nrl;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Passes each dialog key event, together with the requestCode and tag fixed at construction, to
 * onBindingDialogKey. Its result tells the dialog whether the key was consumed.
 */
public final class BindingDialogKeyListener
implements DialogInterface.OnKeyListener {
    public final MainActivity activity;
    public final int requestCode;

    public final String tag;

    public BindingDialogKeyListener(int requestCode, MainActivity activity, String tag) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MainActivity.onBindingDialogKey(this.activity, this.requestCode, this.tag, dialog, keyCode, event);
    }
}
