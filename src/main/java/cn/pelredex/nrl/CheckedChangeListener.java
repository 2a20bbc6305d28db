/*
 * Adapts a checked-change callback to one of two static MainActivity handlers, chosen by which
 * constructor was used.
 */
package cn.pelredex.nrl;

public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        // kind 0: 转给 MainActivity 与 AgcSliderRefreshTask；kind 1: 包装另一个监听器
        public final int kind;
        /**
         * Holds a MainActivity for kind 0 and an inner OnCheckedChangeListener for kind 1, and
         * owner is paired to match. The casts in onCheckedChanged depend on that pairing.
         */
        public final Object target;
        public final Runnable owner;

        public CheckedChangeListener(CheckedStateTask wrapper, android.widget.CompoundButton.OnCheckedChangeListener inner) {
            kind = 1;
            owner = wrapper;
            target = inner;
        }

        public CheckedChangeListener(MainActivity activity, AgcSliderRefreshTask task) {
            kind = 0;
            target = activity;
            owner = task;
        }

        @Override
        public final void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
            switch (kind) {
                case 0:
                    MainActivity.onBrowseCheckedChanged((MainActivity) target, (AgcSliderRefreshTask) owner, button, checked);
                    return;
                // Handles kind 1 and any other value, passing the wrapper task first and the
                // wrapped listener second.
                default:
                    MainActivity.onWrappedCheckedChanged((CheckedStateTask) owner, (android.widget.CompoundButton.OnCheckedChangeListener) target, button, checked);
                    return;
            }
        }
    }
