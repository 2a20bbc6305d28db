/*
 * A dialog button listener whose dialog is identified only by the integer given at construction.
 * onClick does no work itself: it hands the stored activity, the dialog and the clicked button to
 * one static MainActivity handler.
 */
package cn.pelredex.nrl;

import android.content.DialogInterface;

/**
 * Routes ten dialogs through one class. which 0 to 8 picks its own handler, and
 * any other value, including negatives, goes to onExitConfirmed. The clicked button is passed on unchanged.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Nothing checks this at construction. Adding a dialog means adding a case below, because an
     * unmatched value reaches the exit handler.
     */
    public final int which;
    public final MainActivity activity;

    public ConfirmClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        // Each case returns at once, so exactly one handler runs per click. For example, which 3
        // calls onResetTalkersConfirmed for whichever button was pressed, leaving any test of the
        // button to that handler.
        switch (which) {
            case 0:
                MainActivity.onDisconnectAllConfirmed(activity, dialogInterface, button);
                return;
            case 1:
                MainActivity.onReconnectVoiceConfirmed(activity, dialogInterface, button);
                return;
            case 2:
                MainActivity.onClearLogConfirmed(activity, dialogInterface, button);
                return;
            case 3:
                MainActivity.onResetTalkersConfirmed(activity, dialogInterface, button);
                return;
            case 4:
                MainActivity.onShowAllModesConfirmed(activity, dialogInterface, button);
                return;
            case 5:
                MainActivity.onDefaultLookConfirmed(activity, dialogInterface, button);
                return;
            case 6:
                MainActivity.onAutoConnectOffConfirmed(activity, dialogInterface, button);
                return;
            case 7:
                MainActivity.onStopTransmitConfirmed(activity, dialogInterface, button);
                return;
            case 8:
                MainActivity.onUpdateContactsConfirmed(activity, dialogInterface, button);
                return;
            default:
                MainActivity.onExitConfirmed(this.activity, dialogInterface, button);
                return;
        }
    }
}
