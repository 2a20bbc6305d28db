/*
 * Turns the overlay PTT down and up broadcasts into MainActivity calls on the target given at
 * construction. The kind picks the behaviour, and only kind 0 is handled, so a receiver of any
 * other kind ignores every broadcast.
 */
package cn.pelredex.nrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 0 handles overlay PTT for its MainActivity target.
 */
public final class OverlayPttReceiver extends BroadcastReceiver {

    public final int kind;

    public final Object target;

    public OverlayPttReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 0: {
                // With a null intent the action is empty and matches neither action.
                String action = intent == null ? "" : intent.getAction();
                if("cn.pelredex.dmr.OVERLAY_PTT_DOWN".equals(action)) {
                    // The target is cast on each broadcast, so a kind-0 receiver must be built
                    // with a MainActivity.
                    MainActivity.overlayPttDown(((MainActivity)this.target));
                }
                else if("cn.pelredex.dmr.OVERLAY_PTT_UP".equals(action)) {
                    MainActivity.overlayPttUp(((MainActivity)this.target));
                }
                return;
            }
        }
    }
}
