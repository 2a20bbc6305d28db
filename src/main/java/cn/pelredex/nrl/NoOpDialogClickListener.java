/*
 * Dialog button listener that does nothing, so pressing the button only dismisses the dialog.
 */
package cn.pelredex.nrl;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener() {}
    @Override public final void onClick(DialogInterface dialog, int which) { }
}
