/*
 * Routes a dialog button press to one of three static form handlers on MainActivity, chosen by the
 * mode fixed at construction. One instance binds a dialog's four input fields to the handler that
 * reads them, and it keeps no other state.
 */
package cn.pelredex.dmr;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.pelredex.nrl.MainActivity;

/**
 * Shared dialog button listener. Modes 0 and 1 pick their own handlers, and any other mode uses
 * onAprsFormClick. The four fields, dialog and which are passed through unchanged.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Final, so a listener cannot change forms after it is built; negative values and values above
     * 1 reach the default branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final EditText first;
    public final EditText second;
    public final EditText third;
    public final EditText fourth;

    public DialogClickListener(MainActivity activity, EditText first, EditText second, EditText third, EditText fourth, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity.onBmFormClick(activity, first, second, third, fourth, dialog, which);
                return;
            case 1:
                MainActivity.onDStarFormClick(activity, first, second, third, fourth, dialog, which);
                return;
            default:
                MainActivity.onAprsFormClick(activity, first, second, third, fourth, dialog, which);
        }
    }
}
