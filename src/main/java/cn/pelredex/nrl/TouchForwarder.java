/*
 * Stateless touch listener that hands every event to MainActivity.handleTouch, whose result
 * decides whether the event is consumed.
 */
package cn.pelredex.nrl;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwarder implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return MainActivity.handleTouch(v, event);
    }
}
