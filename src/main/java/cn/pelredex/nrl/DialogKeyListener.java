/*
 * Routes a dialog's key events to one of two static MainActivity handlers, chosen by a kind value
 * that each constructor fixes. The two constructors put their text and array arguments into
 * different fields, so onKey casts extra back to the type the matching constructor stored.
 */
package cn.pelredex.nrl;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.Serializable;

/**
 * Dialog key listener shared by two dialog kinds; {@code kind} selects the MainActivity handler:
 *   kind=0: extra=boolean[] state, message=String
 *   kind=1: message=String, extra=String
 */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final int kind;
    public final MainActivity activity;
    public final int code;
    public final String message;
    public final Serializable extra;

    public DialogKeyListener(MainActivity activity, int code, String message, String name) {
        this.kind = 1;
        this.activity = activity;
        this.code = code;
        this.message = message;
        this.extra = name;
    }

    /**
     * The boolean array goes into extra and the name into message, which is the reverse of how the
     * other constructor fills those slots.
     */
    public DialogKeyListener(MainActivity activity, int code, boolean[] consumed, String name) {
        this.kind = 0;
        this.activity = activity;
        this.code = code;
        this.extra = consumed;
        this.message = name;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (kind == 0) {
            return MainActivity.handleFlagDialogKey(activity, code, (boolean[]) extra, message, dialog, keyCode, event);
        }
        return MainActivity.handleTextDialogKey(activity, code, message, (String) extra, dialog, keyCode, event);
    }
}
