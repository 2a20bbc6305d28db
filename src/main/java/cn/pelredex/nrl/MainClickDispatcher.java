/*
 * Routes a view click to one of four static MainActivity handlers, chosen by the kind given at
 * construction and passed the stored activity and target.
 */
package cn.pelredex.nrl;

import android.view.View;
import android.widget.Button;

public final class MainClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object target;

    public MainClickDispatcher(MainActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The target is cast to the type its kind expects, so a mismatched pair fails with
        // ClassCastException only when the click happens.
        switch (this.kind) {
            case 0:
                MainActivity.onButtonClick(this.activity, (Button) this.target, view);
                return;
            case 1:
                MainActivity.onPanelClick(this.activity, (ReceiverPreset) this.target, view);
                return;
            case 2:
                MainActivity.onGroupItemClick(this.activity, (GroupItem) this.target, view);
                return;
            // Any kind other than 0, 1 or 2 lands here.
            default:
                MainActivity.onTimedMessageClick(this.activity, (TimedMessage) this.target, view);
        }
    }
}
