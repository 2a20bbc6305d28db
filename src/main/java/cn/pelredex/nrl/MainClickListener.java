package cn.pelredex.nrl;

import android.view.View;

/** 主界面按钮固定点击回调，不同 action 对应不同处理。 */
public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final ButtonAction item;

    public MainClickListener(MainActivity activity, ButtonAction item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onClick(View view) {
        // 0 calls handleButtonPress, 1 overlayPttUp, any other value handleButtonClick.
        // Each receives the stored item and the clicked view.
        switch (action) {
            case 0:
                MainActivity.handleButtonPress(activity, item, view);
                break;
            case 1:
                MainActivity.overlayPttUp(activity);
                break;
            default:
                MainActivity.handleButtonClick(activity, item, view);
                break;
        }
    }
}
