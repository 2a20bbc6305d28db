package cn.pelredex.nrl;

import android.content.DialogInterface;

/**
 * Routes ten dialogs through one class. which 0 to 8 picks the first through ninth handler, and
 * any other value, including negatives, goes to the tenth. i is passed on unchanged.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;

    public DialogClickListener3(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (which) {
            case 0:
                MainActivity.onFirstDialogClick(activity, dialogInterface, i);
                return;
            case 1:
                MainActivity.onSecondDialogClick(activity, dialogInterface, i);
                return;
            case 2:
                MainActivity.onThirdDialogClick(activity, dialogInterface, i);
                return;
            case 3:
                MainActivity.onFourthDialogClick(activity, dialogInterface, i);
                return;
            case 4:
                MainActivity.onFifthDialogClick(activity, dialogInterface, i);
                return;
            case 5:
                MainActivity.onSixthDialogClick(activity, dialogInterface, i);
                return;
            case 6:
                MainActivity.onSeventhDialogClick(activity, dialogInterface, i);
                return;
            case 7:
                MainActivity.onEighthDialogClick(activity, dialogInterface, i);
                return;
            case 8:
                MainActivity.onNinthDialogClick(activity, dialogInterface, i);
                return;
            default:
                MainActivity.onTenthDialogClick(this.activity, dialogInterface, i);
                return;
        }
    }
}
