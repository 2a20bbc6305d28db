package tasks;

import cn.pelredex.nrl.SignalMeterView;

/** The level meter's frame (kind 5): clears the pending flag, redraws and posts the next frame while audio runs. */
public final class MeterFrameTask implements Runnable {
    public final int kind;
    public final Object target;

    public MeterFrameTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        final SignalMeterView meter = (SignalMeterView) target;
        meter.running = false;
        meter.invalidate();
        meter.scheduleFrame();
    }
}
