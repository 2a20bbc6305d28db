/*
 * Routes a dialog click to one of four static MainActivity handlers chosen by mode. It passes the
 * stored activity and text, together with the dialog and the clicked index, through unchanged.
 */
package cn.pelredex.nrl;

import android.content.DialogInterface;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public DialogClickHandler(int mode, MainActivity activity, String text) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Modes 0–2 pick the list, input and confirm handlers; every other value, including
        // negatives, goes to the option handler.
        switch (this.mode) {
            case 0:
                MainActivity.onListDialogClick(this.activity, this.text, dialogInterface, which);
                return;
            case 1:
                MainActivity.onInputDialogClick(this.activity, this.text, dialogInterface, which);
                return;
            case 2:
                MainActivity.onConfirmDialogClick(this.activity, this.text, dialogInterface, which);
                return;
            default:
                MainActivity.onOptionDialogClick(this.activity, this.text, dialogInterface, which);
                return;
        }
    }
}
